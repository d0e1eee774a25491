/*
 * Collects location, GPS status and signal data while a test runs, but only when
 * Preferences.getOptInout returns false. The constructor starts Wi-Fi monitoring, signal
 * recording, passive location updates and GPS status listening, and stop undoes them. Each fix
 * that passes the filter becomes the latest location. Fixes and GPS status events are both
 * forwarded to a LocationMessage built around the Wi-Fi monitor.
 */
package com.tm.speedtest;

import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Location tracker for the SpeedTest module. Listens for passive location
 * updates and GPS status changes unless the user has opted out.
 */
public final class LocationTracker
        implements GpsStatus.Listener, LocationListener {

    boolean active;

    private com.tm.wifi.WifiMonitor phoneState;
    private com.tm.signal.SignalStrengthRecorder signalCollector;
    com.tm.cell.LocationMessage gpsRecorder;
    Location lastLocation;

    public LocationTracker() {
        Boolean optInOut = com.tm.d.prefs.Preferences.getOptInout();

        // A missing preference is treated like true, so nothing is registered.
        if (optInOut == null) {
            active = false;
        } else {
            active = !optInOut.booleanValue();
        }

        if (active) {
            // Any exception is only logged and leaves the later steps undone.
            try {
                phoneState = com.tm.wifi.WifiMonitor.getInstance();
                com.tm.monitoring.CoreMediator.registerWifiReceiver(phoneState);
                signalCollector = new com.tm.signal.SignalStrengthRecorder();
                gpsRecorder = new com.tm.cell.LocationMessage(phoneState);

                LocationManager lm = (LocationManager) com.tm.monitoring.CoreMediator
                        .getContext().getSystemService("location");
                // The passive provider delivers fixes that other requests produce. 60000 ms is the
                // minimum time between updates and 0 m the minimum distance.
                lm.requestLocationUpdates("passive", 60000, 0.0f, this);
                lm.addGpsStatusListener(this);

                signalCollector.startListening();
            } catch (Exception e) {
                com.tm.monitoring.CoreMediator.logError(e);
            }
        }
    }

    /**
     * Null until the first fix passes the filter.
     */
    public final Location getLocation() {
        return lastLocation;
    }

    @Override
    public final void onGpsStatusChanged(int event) {
        try {
            gpsRecorder.onGpsStatusChanged(event);
        } catch (Exception e) {
            com.tm.monitoring.CoreMediator.logError(e);
        }
    }

    public final void stop() {
        // Skipped when the constructor registered nothing.
        if (active) {
            try {
                signalCollector.stopListening();
                com.tm.monitoring.CoreMediator.unregisterWifiReceiver(phoneState);

                LocationManager lm = (LocationManager) com.tm.monitoring.CoreMediator
                        .getContext().getSystemService("location");
                lm.removeGpsStatusListener(this);
                lm.removeUpdates(this);
            } catch (Exception e) {
                com.tm.monitoring.CoreMediator.logError(e);
            }
        }
    }

    @Override
    public final void onLocationChanged(Location location) {
        try {
            // The filter may return null. Such fixes are dropped, and lastLocation keeps its
            // previous value.
            location = com.tm.util.NetworkUtils.filterLocationByProvider(location.getProvider(), location);
            if (location != null) {
                lastLocation = location;
                if (gpsRecorder != null) {
                    gpsRecorder.onLocation(location);
                }
            }
        } catch (Exception e) {
            com.tm.monitoring.CoreMediator.logError(e);
        }
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
        // no-op
    }

    @Override
    public final void onProviderEnabled(String provider) {
        // no-op
    }

    @Override
    public final void onProviderDisabled(String provider) {
        // no-op
    }
}
