package com.tm.monitoring;

final class GpsStopTask implements Runnable
{
	final ConnectionSetupReporter owner;

	GpsStopTask(ConnectionSetupReporter owner)
	{
		this.owner = owner;
	}

	public final void run()
	{
		if (owner.gpsListener != null)
			owner.gpsListener.stopUpdates();
	}
}
