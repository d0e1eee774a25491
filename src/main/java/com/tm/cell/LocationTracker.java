/*
 * Obtains one accepted location fix from a named provider and passes it on to the cell monitor.
 * startUpdates clears the stored fix and requests updates with zero time and distance thresholds.
 * onLocationChanged filters each fix, stores it, forwards it to the cell monitor reached through
 * CoreMediator's state listener, then unregisters the tracker.
 */
package com.tm.cell;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.NetworkMonitor;
import com.tm.util.NetworkUtils;

public final class LocationTracker implements android.location.LocationListener
{
	private final Context context;
	private Location lastLocation;

	public LocationTracker(final Context context)
	{
		this.context = context;
	}
	
	public final Location getLastLocation()
	{
		return this.lastLocation;
	}
	
	public final void startUpdates(final String provider)
	{
		// Clearing first means getLastLocation returns null until a new fix passes the filter,
		// even when the provider is disabled or the request throws.
		this.lastLocation = null;
		
		try
		{
			final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
			if (manager != null && manager.isProviderEnabled(provider))
			{
				// Minimizes delays
				manager.requestLocationUpdates(provider, 0, 0, this);
			}
		}
		catch(Exception e)
		{
			
		}
	}

	public final void stopUpdates()
	{
		try
		{
			final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

			if(manager != null)
			{
				manager.removeUpdates(this);
			}
		}
		catch(Exception e)
		{
			
		}
	}

	@Override
	public final void onLocationChanged(Location location)
	{
		try
		{
			// The filter may return null, in which case the fix is dropped and the tracker keeps
			// listening.
			location = NetworkUtils.filterLocationByProvider(location.getProvider(), location);

			if(location != null)
			{
				this.lastLocation = location;

				NetworkMonitor state = CoreMediator.getStateListener();

				if(state != null)
				{
					LocationMessage cellMonitor = state.getCellMonitor();

					if(cellMonitor != null)
					{
						cellMonitor.onLocation(this.lastLocation);
					}
				}

				// Unregistering here stops further updates once a fix has been accepted.
				this.stopUpdates();
			}
		}
		catch (Exception e)
		{
			CoreMediator.logError(e);
		}
	}

	/**
	 * Provider and status callbacks do nothing; a disabled provider simply means no fix arrives.
	 */
	@Override
	public final void onProviderDisabled(final String provider)
	{
		return;
	}

	@Override
	public final void onProviderEnabled(final String provider)
	{
		return;
	}

	@Override
	public final void onStatusChanged(final String provider, final int status, final Bundle extras)
	{
		return;
	}
}
