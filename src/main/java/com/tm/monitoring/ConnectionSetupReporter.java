package com.tm.monitoring;

import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.tm.android.IWifiManager;
import com.tm.cell.LocationTracker;
import com.tm.config.FeatureFlags;
import com.tm.d.prefs.Preferences;
import com.tm.speedtest.HttpTestTask;
import com.tm.speedtest.PingSample;
import com.tm.util.CodecUtils;
import com.tm.util.NetworkUtils;
import com.tm.util.StatsDatabase;

/**
 * Monitoring extension collecting connection setup information.
 */
public final class ConnectionSetupReporter implements TMMessage
{
	private final String header;
	private SignalStrength signalStrength = null;
	private int signalSampleTime = 0;

	LocationTracker gpsListener;
	String tag = null;

	private final PhoneStateListener signalListener = new PhoneStateListener()
	{
		@Override
        public final void onSignalStrengthsChanged(SignalStrength s)
		{
            try
			{
				signalStrength = s;
				signalSampleTime = NetworkUtils.getNetworkType();
			}
			catch (Exception e)
			{
				CoreMediator.logError(e);
			}
		}
	};

	long lastSentTime;

	int wifiActive;
	int mobileActive;
	int roamingFlag;
	int serviceState;

	int connectionType;

	int networkState;

	long elapsedSinceLast;
	long uptimeDelta;

	long lastTimestamp;
	long lastElapsedTime = SystemClock.elapsedRealtime() - 1800000L;
	long lastUptime = SystemClock.uptimeMillis() - 1800000L;

	public ConnectionSetupReporter()
	{
		header = "v{10}url{" + getTestUrl() + "}";
	}

    /** {@inheritDoc} */
    @Override
	public final String getText()
	{
		return "ConnSetups";
	}

    /** {@inheritDoc} */
    @Override
	public final String getTitle()
	{
		return header;
	}

    /** {@inheritDoc} */
    @Override
	public final CallBack getCallBack()
	{
		return null;
	}

	/**
	 * set values before starting test
	 * 
	 * @param nowElapsed elapsed time
	 * @param label for connection setup
	 */
	public final void startTest(long nowElapsed, String label)
	{
		tag = null;

		long elapsedDelta = nowElapsed - lastElapsedTime;
		long nowTime = System.currentTimeMillis();

		wifiActive = NetworkUtils.isWifiConnected() ? 1 : 0;
		mobileActive = NetworkUtils.isMobileNetwork() ? 1 : 0;
		roamingFlag = NetworkUtils.isRoaming() ? 1 : 0;

		TestConfig exec = selectTask(nowTime, mobileActive, wifiActive);

		long intervalHint;
		if ((exec != null) && (exec.hasConntestInterval))
			intervalHint = exec.conntestIntervalMs;
		else
			intervalHint = 3600000L;

		if (elapsedDelta < intervalHint)
		{
			tag = label;
			return;
		}

		final SharedPreferences prefs = Preferences.getPrefs();
		if (!prefs.getBoolean("KEY_CONNECT_TEST", true))
		{
			// connection tests are disabled
			tag = label;
			return;
		}

		boolean isAllowed = true;

		lastElapsedTime = nowElapsed;
		elapsedSinceLast = elapsedDelta;

		long uptimeMillis = SystemClock.uptimeMillis();
		uptimeDelta = uptimeMillis - lastUptime;
		lastUptime = uptimeMillis;

		lastTimestamp = nowTime;

		final ServiceState s = CoreMediator.instance.stateListener.getServiceState();
		serviceState = (s != null) ? s.getState() : 0;
		connectionType = 2;

		if (wifiActive > 0)
		{
			isAllowed &= FeatureFlags.isConntestWifiEnabled();
			connectionType = 0;
		}
		if (mobileActive > 0)
		{
			isAllowed &= FeatureFlags.isConntestMobileEnabled();
			connectionType = 1;
		}
		if (serviceState == ServiceState.STATE_OUT_OF_SERVICE)
			connectionType = -1;

		if (wifiActive == 0 && roamingFlag > 0)
			isAllowed &= FeatureFlags.isConntestRoamEnabled();

		if (isAllowed)
		{
			if (serviceState == ServiceState.STATE_IN_SERVICE && (mobileActive > 0 || wifiActive > 0))
			{
				CoreMediator.instance.stateListener.handler.removeMessages(322);
				final TelephonyManager t = CoreMediator.getTelephonyManager();
				if (t != null) t.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

				boolean gpsRequired = false;

				exec = selectTask(System.currentTimeMillis(), mobileActive, wifiActive);
				if (exec != null)
				{
					gpsRequired = exec.gpsRequired;
				}

				if (gpsRequired)
				{
					if (gpsListener == null)
						gpsListener = new LocationTracker(CoreMediator.getContext());
					gpsListener.startUpdates(LocationManager.GPS_PROVIDER);

					final GpsStopTask stopTask = new GpsStopTask(this);
					CoreMediator.instance.stateListener.handler.postDelayed(stopTask, 20000L);
				}

				// Trigger 1st test
				final HttpTestTask testTask = new HttpTestTask(CoreMediator.instance.stateListener.handler, getTestUrl());
				new Thread(testTask).start();
			}
			else
			{
				reportSetup(new PingSample());
			}
		}

		tag = label;
	}

	/**
	 * @param pingSample result of the connection test
	 */
	public final void reportSetup(PingSample pingSample)
	{
		try
		{
			// network state calculation
			networkState = 2;
			boolean wifiConnected = NetworkUtils.isWifiConnected();
			boolean mobileNetwork = NetworkUtils.isMobileNetwork();

			if (wifiConnected)
				networkState = 0;
			if (mobileNetwork)
				networkState = 1;

			if (serviceState == ServiceState.STATE_OUT_OF_SERVICE)
				networkState = -1;

			StringBuilder buffer = new StringBuilder();

			buffer.append("conn{");
			buffer.append("v{");
			buffer.append('1');
			buffer.append('}');
			buffer.append(pingSample.toMessage());

			final com.tm.util.CellInfo cell1 = new com.tm.util.CellInfo();

			long localCoordinates = 0;
			int localAccuracy = -1;
			String localProvider = "";
			int localSpeed = -1;
			int localBearing = -1;
			String operatorName = "";
			int signalStrength = 0;
			CellLocation cellLocation = null;

			// env{time#operator#network_type#signal_level#local_coordinates#local_accuracy#local_provider#connection_type#network_state#speed_bearing#mobile_data_state#data_state}

			TelephonyManager t = CoreMediator.getTelephonyManager();
			if (t != null)
			{
				operatorName = t.getNetworkOperator();

				if (FeatureFlags.isLocationCellEnabled())
				{
					cellLocation = CoreMediator.getCellLocation(t);
					cell1.update(cellLocation);
				}

				// Location
				Location l = null;
				boolean canAccessLocation = FeatureFlags.isLocationWifiEnabled() || FeatureFlags.isLocationGpsEnabled();
				if (canAccessLocation)
				{
					l = CoreMediator.getLastLocation();
				}
				if (l != null)
				{
					long locationAge = System.currentTimeMillis() - l.getTime();
					if (locationAge < 120000L)
					{
						double iLatitude = l.getLatitude();
						double iLongitude = l.getLongitude();
						float iAccuracy = l.getAccuracy();

						localCoordinates = CodecUtils.packCoordinates(iLatitude, iLongitude);
						if (l.hasAccuracy() && iAccuracy > 0)
							localAccuracy = (int) iAccuracy;
						localProvider = l.getProvider();
						if (l.hasSpeed())
							localSpeed = (int) l.getSpeed();
						if (l.hasBearing())
							localBearing = (int) l.getBearing();
					}
				}

				// SignalStrength
				if (this.signalStrength != null)
				{
					signalStrength = NetworkUtils.getSignalStrengthDbm(this.signalStrength, signalSampleTime);
				}
			}

			int networkType = 0;
			if (t != null)
			{
				networkType = t.getNetworkType();
			}

			long speedData = CodecUtils.packInts(localSpeed, localBearing);

			buffer.append("env{");
			buffer.append(CodecUtils.formatTimeWithOffset(lastTimestamp)).append('#');
			buffer.append(operatorName != null ? operatorName : "").append('#');
			buffer.append(networkType).append('#');
			buffer.append(signalStrength).append('#');
			buffer.append(localCoordinates).append('#');
			buffer.append(localAccuracy).append('#');
			buffer.append(localProvider != null ? localProvider : "").append('#');
			buffer.append(connectionType).append('#');
			buffer.append(networkState).append('#');
			buffer.append(speedData).append('#');

			String mobileDataStateString = String.valueOf(NetworkUtils.getMobileDataState());
			String dataStateString = String.valueOf(NetworkUtils.getDataState());

			buffer.append(mobileDataStateString).append('#');
			buffer.append(dataStateString);
			buffer.append('}');
						
			if (cellLocation != null)
			{
				// Cell location data
				buffer.append("cell{");
				buffer.append(cell1.toString());
				buffer.append('}');
			}

			// Signal strength
			if (this.signalStrength != null)
			{
				buffer.append(NetworkUtils.getSignalStrengthString(this.signalStrength, signalSampleTime));
			}

			StringBuilder qos = CoreMediator.instance.stateListener.qosMonitor.toStatsString();

			// QOS
			if (qos != null)
			{
				buffer.append(qos);
			}

			// wifi state
			IWifiManager mng = NetworkMonitor.getWifiManager();
			if (mng != null)
			{
				int state = mng.getWifiState();
				buffer.append(new StringBuilder().append("ws{").append(state).append("}").toString());
			}

			// display state
			buffer.append(new StringBuilder().append("dp{").append(Preferences.isDisplayOn() ? "1" : "0").append("}").toString());

			// manual battery tracking
			buffer.append(BatteryInfo.toVerboseString());

			// qos monitors
			buffer.append(CoreMediator.instance.stateListener.qosMonitors.getRecord());

			ServiceState serviceState = CoreMediator.getInstance().getServiceState();
			if (serviceState != null && serviceState.getState() != ServiceState.STATE_IN_SERVICE)
			{
				StringBuilder lCellString = null;
				
				NetworkMonitor networkMonitor = CoreMediator.getNetworkMonitor();
				if (networkMonitor.signalQos != null)
				{
					lCellString = networkMonitor.signalQos.buildCellString();
				}
				
				// lte cell information
				buffer.append(new StringBuilder().append("lcells{").append(lCellString).append("}").toString());
			}

			if (tag != null)
			{
				buffer.append("tg{" + tag + "}");
			}

			buffer.append("tt{").append(elapsedSinceLast).append("|").append(uptimeDelta).append("}");

			TestConfig exec = selectTask(lastTimestamp, mobileActive, wifiActive);
			if (exec != null)
			{
				int timeout = 3600000;
				buffer.append("tsk{").append(exec.testId).append("#").append(exec.conntestIntervalMs).append("#").append(timeout).append("#")
						.append(exec.gpsRequired ? 1 : 0).append("}");
			}

			buffer.append('}');

			// Send data message
			CoreMediator.instance.sendMetadata("ConnSetups", buffer.toString());

			final TelephonyManager t2 = CoreMediator.getTelephonyManager();
			if (t2 != null)
				t2.listen(signalListener, PhoneStateListener.LISTEN_NONE);

			com.tm.monitoring.CellInfo ci = new com.tm.monitoring.CellInfo();
			ci.timestamp = lastTimestamp;
			ci.operatorName = operatorName;
			ci.signalLevel = signalStrength;
			ci.counter.update(cellLocation);
			ci.networkType = networkType;
			ci.lastUpdate = localCoordinates;
			ci.txBytes = localAccuracy;
			ci.simOperator = localProvider;
			ci.cellId = pingSample.getSetupTime();
			ci.rssi = pingSample.getSetupTime();
			ci.mnc = pingSample.getResultCode();
			ci.lac = connectionType;
			ci.mcc = networkState;
			ci.dataState = pingSample.getDataState();
		    ci.roamingState = pingSample.getRoamingState();
		    ci.apn = pingSample.getApn();
			
			StatsDatabase statsDb = CoreMediator.getSpeedTestStore();
			if (statsDb != null)
			{
				statsDb.insertConnectTest(ci);
				statsDb.deleteOldConnectTests();

				lastSentTime = System.currentTimeMillis();
			}
			
			if (pingSample.getResultCode() != 0 || !NetworkUtils.isMobileNetwork())
			{
				return;
			}
			
			final NetworkMonitor cl = CoreMediator.getNetworkMonitor();
			if(cl != null && cl.incidentManager != null)
			{
				cl.incidentManager.resolveNearby(3);
			}
 		}
		catch (Exception e)
		{
			CoreMediator.logError(e);
		}
	}

	private static TestConfig selectTask(long nowTime, int actMobile, int actWifi)
	{
		// A mobile task takes precedence over a wifi task
		TestConfig exec = null;

		if (actWifi > 0)
		{
			exec = CoreMediator.instance.taskQueue.findSecondaryEntry(nowTime);
		}
		if (actMobile > 0)
		{
			exec = CoreMediator.instance.taskQueue.findMainEntry(nowTime);
		}
		return exec;
	}

	private static String getTestUrl()
	{
		CoreConfig settings = CoreMediator.getSettings();
		String url = settings.getString("core.conntest.url", "http://www.google.com/favicon.ico");
		return url;
	}

	/**
	 * Clears stored connection tests.
	 */
	public static void stopTest()
	{
		StatsDatabase statsDb = CoreMediator.getSpeedTestStore();
		if (statsDb != null)
			statsDb.clearConnectTests();
	}
}
