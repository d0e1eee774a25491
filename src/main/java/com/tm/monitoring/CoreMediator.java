package com.tm.monitoring;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.tm.android.Services;
import com.tm.cell.LocationMessage;
import com.tm.cell.LocationTrafficTracker;
import com.tm.config.FeatureFlags;
import com.tm.d.prefs.Preferences;
import com.tm.speedtest.SpeedTestHistoryEntry;
import com.tm.stlib.ROSTHistoryEntry;
import com.tm.traffic.TrafficHistory;
import com.tm.traffic.UsageTotals;
import com.tm.util.CodecUtils;
import com.tm.util.DeviceReport;
import com.tm.util.NetworkUtils;
import com.tm.util.ServerClient;
import com.tm.util.StatsDatabase;
import com.tm.wifi.WifiMonitor;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The process wide core of the monitoring library: configuration, statistics
 * database, the running {@link NetworkMonitor} and the services around them.
 */
public final class CoreMediator {

	static CoreMediator instance;

	private static final ExceptionCounter exceptionCounter = new ExceptionCounter();

	private static int storedVersionCode;

	private final Context context;
	private final CoreConfig settings;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/** metadata of the monitors waiting for the next report, by key */
	private final LinkedHashMap<String, StringBuilder> metadata = new LinkedHashMap<String, StringBuilder>();

	private StatsDatabase statsDb;
	private ChartDataProvider stateData;
	private com.tm.speedtest.LocationTracker locationTracker;
	private int wifiReceiverCount;
	/** date of the task definitions applied */
	private long taskDate;
	boolean logcatActive;

	NetworkMonitor stateListener;
	MonitoringCounters dataStats;
	RuleCache taskQueue;
	public TMServiceListener serviceListener;

	private CoreMediator(Context context, CoreConfig settings) {
		this.context = context;
		this.settings = settings;
	}

	public static CoreMediator create(Context context, CoreConfig settings) {
		final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		instance = new CoreMediator(appContext, settings);
		return instance;
	}

	/**
	 * Sets up the services, the database and the rules; the settings and the context are in place before.
	 */
	public void initialize() {
		new Services.Builder().build(context);
		dataStats = new MonitoringCounters();
		statsDb = new StatsDatabase();
		storedVersionCode = Preferences.getLastVersionCode();
		stateData = new ChartDataProvider();
		locationTracker = new com.tm.speedtest.LocationTracker();
		taskQueue = new RuleCache();
		taskQueue.refresh();
	}

	/**
	 * Keeps the running engine and lets it listen to the phone state.
	 */
	public void registerStateListener(NetworkMonitor engine) {
		stateListener = engine;
		final TelephonyManager tm = getTelephonyManager();
		if (tm != null) {
			int events = PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
					| PhoneStateListener.LISTEN_DATA_CONNECTION_STATE;
			if (FeatureFlags.isLocationCellEnabled()) {
				events |= PhoneStateListener.LISTEN_CELL_LOCATION;
			}
			tm.listen(engine, events);
		}
	}

	public static CoreMediator getInstance() {
		return instance;
	}

	public static CoreMediator getManager() {
		return instance;
	}

	public static void logError(Exception e) {
		exceptionCounter.recordException(e);
	}

	/**
	 * Appends the exceptions recorded since the last call.
	 */
	static void appendExceptions(StringBuilder sb) {
		exceptionCounter.appendExceptions(sb);
	}

	public static Context getContext() {
		return instance != null ? instance.context : null;
	}

	public static CoreConfig getSettings() {
		return instance != null ? instance.settings : null;
	}

	public static StatsDatabase getSpeedTestStore() {
		return instance != null ? instance.statsDb : null;
	}

	public static StatsDatabase getStatsStore() {
		return getSpeedTestStore();
	}

	public static TelephonyManager getTelephonyManager() {
		final Context ctx = getContext();
		return ctx != null ? (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE) : null;
	}

	public static NetworkMonitor getStateListener() {
		return instance != null ? instance.stateListener : null;
	}

	public static NetworkMonitor getNetworkMonitor() {
		return getStateListener();
	}

	public static MonitoringCounters getDataStats() {
		return instance != null ? instance.dataStats : null;
	}

	public static ChartDataProvider getStateData() {
		return instance != null ? instance.stateData : null;
	}

	public TrafficHistory getTrafficStats() {
		final NetworkMonitor monitor = stateListener;
		return monitor != null ? monitor.trafficHistory : null;
	}

	public LocationTrafficTracker getCellDataRecord() {
		final NetworkMonitor monitor = stateListener;
		return monitor != null ? monitor.cellDataRecord : null;
	}

	public List<UsageTotals> getCellInfoList() {
		final NetworkMonitor monitor = stateListener;
		return monitor != null && monitor.traceStore != null ? monitor.traceStore.getVisibleStats() : null;
	}

	public ServiceState getServiceState() {
		final NetworkMonitor monitor = stateListener;
		return monitor != null ? monitor.getServiceState() : null;
	}

	/**
	 * @return the metadata waiting for the next report
	 */
	public StringBuilder getTraceString() {
		final StringBuilder sb = new StringBuilder();
		synchronized (metadata) {
			for (Map.Entry<String, StringBuilder> e : metadata.entrySet()) {
				sb.append(e.getKey()).append('{').append(e.getValue()).append('}');
			}
		}
		return sb;
	}

	public static String getPackageName() {
		return getContext().getPackageName();
	}

	public static String getAppName() {
		final Context ctx = getContext();
		return ctx.getPackageManager().getApplicationLabel(ctx.getApplicationInfo()).toString();
	}

	public static int getVersionCode() {
		final PackageInfo info = getPackageInfo();
		return info != null ? info.versionCode : 0;
	}

	public static String getVersionName() {
		final PackageInfo info = getPackageInfo();
		return info != null ? info.versionName : "";
	}

	private static PackageInfo getPackageInfo() {
		try {
			return getContext().getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static int getStoredVersionCode() {
		return storedVersionCode;
	}

	public static void setStoredVersionCode(int versionCode) {
		storedVersionCode = versionCode;
	}

	/**
	 * Parses a server reply, with the quoting the servers add around nested objects removed.
	 */
	public static JSONObject parseJsonBytes(byte[] data) throws Exception {
		return new JSONObject(new String(data, "UTF-8").replace("\\\"", "\"").replace("\"{", "{").replace("}\"", "}"));
	}

	public static CellLocation getCellLocation(TelephonyManager tm) {
		if (tm == null || !FeatureFlags.isLocationCellEnabled()) {
			return null;
		}
		try {
			return tm.getCellLocation();
		} catch (Exception e) {
			return null;
		}
	}

	public static Location getLastLocation() {
		return NetworkUtils.getBestLocation();
	}

	/**
	 * @return the passive location tracker
	 */
	public com.tm.speedtest.LocationTracker getWifiData() {
		return locationTracker;
	}

	public static Location getLocation() {
		return instance != null && instance.locationTracker != null ? instance.locationTracker.getLocation() : null;
	}

	public static Location getLocationFrom(com.tm.cell.LocationTracker tracker) {
		return tracker != null ? tracker.getLastLocation() : null;
	}

	/**
	 * Requests one fresh location fix from the given provider.
	 */
	public void addLocationEvent(String provider) {
		final boolean allowed = LocationManager.GPS_PROVIDER.equals(provider) ? FeatureFlags.isLocationGpsEnabled()
				: FeatureFlags.isLocationWifiEnabled();
		if (allowed) {
			new com.tm.cell.LocationTracker(context).startUpdates(provider);
		}
	}

	/**
	 * Restarts the passive location tracker.
	 */
	public void startLocationTracker() {
		if (locationTracker != null) {
			locationTracker.stop();
		}
		locationTracker = new com.tm.speedtest.LocationTracker();
	}

	public static void registerWifiReceiver(WifiMonitor monitor) {
		synchronized (CoreMediator.class) {
			if (instance.wifiReceiverCount++ == 0) {
				final IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
				filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
				getContext().registerReceiver(monitor, filter);
			}
		}
	}

	public static void unregisterWifiReceiver(WifiMonitor monitor) {
		synchronized (CoreMediator.class) {
			if (instance.wifiReceiverCount > 0 && --instance.wifiReceiverCount == 0) {
				try {
					getContext().unregisterReceiver(monitor);
				} catch (Exception e) {
					logError(e);
				}
			}
		}
	}

	/**
	 * Keeps the payload of a monitor until the next report.
	 *
	 * @param key the monitor's message key
	 * @param payload the payload
	 */
	public void sendMetadata(String key, String payload) {
		synchronized (metadata) {
			StringBuilder sb = metadata.get(key);
			if (sb == null) {
				sb = new StringBuilder();
				metadata.put(key, sb);
			}
			sb.append(payload);
		}
	}

	/**
	 * Appends the kept metadata to the report and clears it: a monitor's payloads go
	 * under its key and version title, with the text of its callback. What a callback queues
	 * meanwhile waits for the next report.
	 */
	void appendMetadata(StringBuilder report, TMMessage[] messages) {
		synchronized (metadata) {
			final Map<String, StringBuilder> kept = new LinkedHashMap<String, StringBuilder>(metadata);
			metadata.clear();
			for (TMMessage m : messages) {
				if (m == null) {
					continue;
				}
				final StringBuilder payload = kept.remove(m.getText());
				final CharSequence text = m.getCallBack() != null ? m.getCallBack().buildText() : null;
				if (payload != null || (text != null && text.length() > 0)) {
					report.append(m.getText()).append('{').append(m.getTitle());
					if (payload != null) {
						report.append(payload);
					}
					if (text != null) {
						report.append(text);
					}
					report.append('}');
				}
			}
			for (StringBuilder payload : kept.values()) {
				report.append(payload);
			}
		}
	}

	public void sendMonitorUpdate() {
		// no listeners are registered for traffic updates
	}

	public void notifyTrafficWarnings() {
		// no listeners are registered for limit warnings
	}

	public void sendCallUpdate() {
		final NetworkMonitor monitor = stateListener;
		if (monitor != null && monitor.callCounter != null) {
			monitor.callCounter.refresh();
		}
	}

	public void sendSmsUpdate() {
		final NetworkMonitor monitor = stateListener;
		if (monitor != null && monitor.smsLimitTracker != null) {
			monitor.smsLimitTracker.checkLimits();
		}
	}

	/**
	 * The server announced a configuration of the given date; a newer one is downloaded and applied.
	 */
	public void requestConfigUpdate(long configDate) {
		if (Looper.myLooper() != handler.getLooper()) {
			handler.post(new DispatchTaskTwo(this, configDate));
		} else if (configDate > MonitoringInfo.configId) {
			download("core.location.cfg.core", "core/core_config.txt", configDate, false);
		}
	}

	/**
	 * The server announced task definitions of the given date; newer ones are downloaded into the rules.
	 */
	public void requestTaskUpdate(long taskDef) {
		if (Looper.myLooper() != handler.getLooper()) {
			handler.post(new DispatchTaskOne(this, taskDef));
		} else if (taskDef > taskDate) {
			download("core.location.cfg.tasks", "core/core_tasks.txt", taskDef, true);
		}
	}

	private void download(final String key, final String def, final long date, final boolean tasks) {
		final String url = settings.getCfgUrl() + "/mobile_clients/configs/" + settings.getConfigString(key, def);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final byte[] data = CodecUtils.toBytesWithMode(url, 5000);
					if (data.length == 0) {
						return;
					}
					if (tasks) {
						RuleCache.loadFromJson(new JSONArray(new String(data, "UTF-8")));
						taskDate = date;
					} else {
						ConfigLoader.apply(settings, parseJsonBytes(data));
						MonitoringInfo.configId = date;
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							taskQueue.refresh();
						}
					});
				} catch (Exception e) {
					logError(e);
				}
			}
		}).start();
	}

	/**
	 * Starts the monitoring service unless the user opted out or another application's service transmits, else stops it.
	 */
	public void checkOptIn() {
		final Intent intent = new Intent(context, TMService.class);
		if (!Boolean.TRUE.equals(Preferences.getOptInout()) && RunningServiceCheck.areBlockedServicesStopped()) {
			context.startService(intent);
		} else {
			context.stopService(intent);
		}
	}

	/**
	 * Marks a new installation or an update of the host application and reports the new version.
	 */
	public static void checkVersionChange() {
		final int last = Preferences.getLastVersionCode();
		final int current = getSettings().getVersionCode();
		if (last != current) {
			if (last == 0) {
				Preferences.setTmNew(true);
			} else {
				Preferences.setTmUpdate(true);
			}
			ServerClient.sendWithDefaults("version{" + last + "|" + current + "}", 102, 0, 6);
		}
	}

	/**
	 * Appends the network, cell and location block of the reports.
	 */
	public static void appendConnectionTrace(StringBuilder sb, LocationMessage recorder) {
		final TelephonyManager tm = getTelephonyManager();
		final String operator = tm != null ? tm.getNetworkOperator() : null;
		final int networkType = tm != null ? tm.getNetworkType() : 0;
		sb.append("env{").append(CodecUtils.formatTimeWithOffset(System.currentTimeMillis())).append('#');
		sb.append(operator != null ? operator : "").append('#').append(networkType).append('#');
		final Location l = getLastLocation();
		if (l != null) {
			sb.append(CodecUtils.packCoordinates(l.getLatitude(), l.getLongitude())).append('#');
			sb.append(l.hasAccuracy() ? (int) l.getAccuracy() : -1).append('#').append(l.getProvider());
		} else {
			sb.append("0#-1#");
		}
		sb.append('}');
		final CellLocation cell = getCellLocation(tm);
		if (cell != null) {
			sb.append("cell{").append(DeviceReport.describeCellLocation(cell, false)).append('}');
		}
	}

	/**
	 * @return true once the radio log was found readable
	 */
	public boolean isActive() {
		return logcatActive;
	}

	public ServerConfig selectSpeedTestServer() {
		for (ServerConfig server : CodecUtils.parseCells(settings.getSpeedTestConfig().getUrls())) {
			if (server != null) {
				return server;
			}
		}
		return new ServerConfig();
	}

	public void updateSpeedTestServers(JSONObject json) {
		final com.tm.speedtest.SpeedTestConfig config = settings.getSpeedTestConfig();
		config.put("core.st.urls", CodecUtils.getStringArray(json, "speedtest_server_url", config.getUrls()));
	}

	public void addSpeedTestResult(SpeedTestHistoryEntry entry) {
		statsDb.insertSpeedtest(entry);
	}

	public ROSTHistoryEntry[] getSpeedTestResults() {
		return statsDb.loadSpeedtests();
	}

	public void clearSpeedTestHistory() {
		statsDb.clearSpeedtests();
	}
}
