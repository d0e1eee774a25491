package com.tm.monitoring;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.CellInfoLte;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.evsarix.ProviderReader;
import com.tm.android.IWifiManager;
import com.tm.android.Services;
import com.tm.bgtraffic.BackgroundTrafficMonitor;
import com.tm.bgtraffic.BackgroundTrafficTracker;
import com.tm.cell.LocationMessage;
import com.tm.cell.LocationTrafficTracker;
import com.tm.cell.MobilityTask;
import com.tm.d.prefs.Preferences;
import com.tm.netstats.NetworkStats;
import com.tm.qos.RilLogTrace;
import com.tm.qos.ServiceStateLogger;
import com.tm.qos.ServiceStateTracker;
import com.tm.signal.SignalStrengthRecorder;
import com.tm.signal.SignalStrengthTrace;
import com.tm.speedtest.PingSample;
import com.tm.speedtest.SpeedTestManager;
import com.tm.traffic.AppTrafficData;
import com.tm.traffic.AppTrafficHistory;
import com.tm.traffic.DataConnectionTracer;
import com.tm.traffic.TrafficHistory;
import com.tm.util.IDBSerialization;
import com.tm.util.NetworkUtils;
import com.tm.util.ServerClient;
import com.tm.util.StatsDatabase;
import com.tm.util.TrafficLimitPeriods;
import com.tm.wifi.WifiMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The monitoring engine run by {@link TMService}: listens to the phone state, drives the
 * monitors on the periodic tick, saves them to the statistics database and sends the daily report.
 */
public final class NetworkMonitor extends PhoneStateListener implements Handler.Callback {

	private static final long DAY = 86400000L;
	private static final long HOUR = 3600000L;

	final Handler handler = new Handler(Looper.getMainLooper(), this);
	boolean stopped;

	/** voice limits */
	CallCounter callCounter;
	/** SMS counters and limits */
	SmsLimitTracker smsLimitTracker;
	/** incident tickets */
	IncidentManager incidentManager;
	/** per-app traffic */
	AppTrafficData traceStore;
	ServiceStateTracker qosMonitor;
	ServiceStateLogger qosMonitors;
	LteCells signalQos;
	TrafficHistory trafficHistory;
	LocationTrafficTracker cellDataRecord;

	private final AppTrafficHistory appHistory;
	private final ConnectionSetupReporter setupReporter;
	private final WifiMonitor wifi;
	private final SignalStrengthRecorder signalRecorder;
	private final LocationMessage cellMonitor;
	private final BackgroundTrafficMonitor bgMonitor;
	private final BackgroundTrafficTracker bgTracker;
	private final IDBSerialization[] stores;
	/** cell id by time, for the mobility analysis */
	private final TreeMap<Long, Integer> cellSeries = new TreeMap<Long, Integer>();

	private ServiceState serviceState;
	private SignalStrength signal;
	private int networkType;
	private boolean speedTestRunning;
	int failedSessions;

	public NetworkMonitor() {
		final Context ctx = CoreMediator.getContext();
		final StatsDatabase db = CoreMediator.getSpeedTestStore();

		traceStore = new AppTrafficData();
		traceStore.restoreTraces(db);
		trafficHistory = new TrafficHistory(traceStore);
		trafficHistory.readFromDatabase(db);
		trafficHistory.registerListener();
		appHistory = new AppTrafficHistory(traceStore);
		appHistory.loadFromDatabase(db);
		cellDataRecord = new LocationTrafficTracker();

		callCounter = new CallCounter();
		smsLimitTracker = new SmsLimitTracker();
		incidentManager = new IncidentManager(db);
		qosMonitor = new ServiceStateTracker();
		qosMonitor.loadFromDatabase(db);

		wifi = WifiMonitor.getInstance(traceStore);
		CoreMediator.registerWifiReceiver(wifi);
		qosMonitors = new ServiceStateLogger(wifi);
		setupReporter = new ConnectionSetupReporter();
		cellMonitor = new LocationMessage(wifi);
		signalQos = new LteCells();
		signalRecorder = new SignalStrengthRecorder();

		if (BackgroundTrafficMonitor.isEnabled()) {
			bgMonitor = new BackgroundTrafficMonitor();
			bgTracker = new BackgroundTrafficTracker();
		} else {
			bgMonitor = null;
			bgTracker = null;
		}

		stores = new IDBSerialization[] { traceStore, trafficHistory, appHistory, qosMonitor, SignalStrengthTrace.getInstance(),
				cellDataRecord };

		if (ProviderReader.isCompanionInstalled(ctx)) {
			RilLogTrace.getInstance().setLogSource(2);
		} else {
			new CommandTask(handler).execute();
		}

		final boolean screenOn = ((PowerManager) ctx.getSystemService(Context.POWER_SERVICE)).isScreenOn();
		if (screenOn) {
			startTracing();
		} else {
			stopTracing();
		}
		setTickAlarm(ctx, true);
	}

	@Override
	public final boolean handleMessage(Message msg) {
		try {
			switch (msg.what) {
			case 5:
				CoreMediator.getInstance().logcatActive = true;
				RilLogTrace.getInstance().setLogSource(1);
				break;
			case 12:
				refreshTraffic(System.currentTimeMillis());
				break;
			case 18:
				shutdown();
				break;
			case 322:
				setupReporter.reportSetup((PingSample) msg.obj);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			CoreMediator.logError(e);
		}
		return true;
	}

	/**
	 * The periodic alarm tick: refreshes traffic, counters and limits, saves to the database, sends the report when due.
	 */
	public final void onAlarmTick() {
		final long now = System.currentTimeMillis();
		refreshTraffic(now);
		trafficHistory.updateRecentDays();
		appHistory.refresh();
		callCounter.refresh();
		smsLimitTracker.checkLimits();
		CoreMediator.getInstance().taskQueue.refresh();
		if (bgMonitor != null) {
			if (bgMonitor.idle) {
				bgMonitor.periodicUpdate();
			} else {
				bgMonitor.pollTraffic();
			}
			bgTracker.recordTraffic();
		}
		if (!cellSeries.isEmpty() && now - cellSeries.firstKey() > HOUR) {
			new MobilityTask("mobC").execute(new TreeMap<Long, Integer>(cellSeries));
			cellSeries.clear();
		}
		save(0);
		CoreMediator.getSpeedTestStore().deleteOldCdrStatistics();
		sendReport(now);
	}

	private void refreshTraffic(long now) {
		final ArrayList<Integer> uids = new ArrayList<Integer>();
		for (ApplicationInfo info : CoreMediator.getContext().getPackageManager().getInstalledApplications(0)) {
			if (!uids.contains(info.uid)) {
				uids.add(info.uid);
			}
		}
		traceStore.refreshUids(uids, now, NetworkUtils.isMobileNetwork());
		traceStore.buildVisibleList();
	}

	/**
	 * Writes every monitor that has data to the statistics database.
	 */
	private void save(int type) {
		final StatsDatabase db = CoreMediator.getSpeedTestStore();
		boolean success = true;
		for (IDBSerialization store : stores) {
			try {
				if (store.isReady()) {
					store.writeTo(db);
				} else {
					store.flush();
				}
			} catch (Exception e) {
				CoreMediator.logError(e);
				store.flush();
				success = false;
			}
		}
		traceStore.recordUpdate(type, success);
	}

	/**
	 * Sends the report of the monitors once a day, or at the interval of the current rule.
	 */
	private void sendReport(long now) {
		final long last = Preferences.getTxLongAggregation();
		final TestConfig rule = CoreMediator.getInstance().taskQueue.findMainEntry(now);
		final long interval = (rule != null && rule.hasTxInterval) ? rule.txIntervalMs : DAY;
		if (last > 0 && now - last < interval) {
			return;
		}
		Preferences.setTxLongAggregation(now);
		if (last <= 0) {
			return;
		}

		final StringBuilder sb = new StringBuilder();
		appendCellInfo(sb);
		traceStore.appendReport(sb);
		qosMonitor.appendDailyReport(sb);
		signalRecorder.writeHistograms(sb);
		DataConnectionTracer.getInstance().appendEntriesTo(sb);
		if (bgTracker != null) {
			bgTracker.writeReport(sb);
		}
		NetworkStats.appendTrafficStats(sb);
		CoreMediator.getDataStats().appendTo(sb, now, SystemClock.elapsedRealtime());
		CoreMediator.getInstance().appendMetadata(sb, new TMMessage[] { setupReporter, smsLimitTracker, wifi, bgMonitor, qosMonitors, cellMonitor });
		CoreMediator.appendExceptions(sb);
		if (RunningServiceCheck.areBlockedServicesStopped()) {
			ServerClient.sendWithDefaults(sb.toString(), 101, 0, 1);
		}
	}

	private void shutdown() {
		stopped = true;
		final TelephonyManager tm = CoreMediator.getTelephonyManager();
		if (tm != null) {
			tm.listen(this, PhoneStateListener.LISTEN_NONE);
		}
		signalRecorder.stopListening();
		if (bgMonitor != null) {
			bgMonitor.stopListening();
		}
		CoreMediator.unregisterWifiReceiver(wifi);
		trafficHistory.unregisterListener();
		setTickAlarm(CoreMediator.getContext(), false);
		save(1);
		DataConnectionTracer.getInstance().saveEntries();

		final CoreMediator core = CoreMediator.getInstance();
		if (core.stateListener == this) {
			core.stateListener = null;
		}
		if (core.serviceListener != null) {
			core.serviceListener.onServiceStop();
		}
	}

	private static void setTickAlarm(Context ctx, boolean on) {
		final Intent intent = new Intent(ctx, TMService.class);
		intent.putExtra("com.tm.widget.idIntent", "RO.AMTick");
		final PendingIntent pi = PendingIntent.getService(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		final AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		if (on) {
			am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + Preferences.getTaktFirst() * 60000L,
					Math.max(1, Preferences.getTaktNext()) * 60000L, pi);
		} else {
			am.cancel(pi);
		}
	}

	/**
	 * Screen off: the traffic from now on counts as background traffic.
	 */
	public final void stopTracing() {
		refreshTraffic(System.currentTimeMillis());
		Preferences.setDisplayOn(false);
		traceStore.setScreenOn(false);
		signalRecorder.stopListening();
		if (bgMonitor != null) {
			bgMonitor.startListening();
		}
	}

	/**
	 * Screen on.
	 */
	public final void startTracing() {
		refreshTraffic(System.currentTimeMillis());
		Preferences.setDisplayOn(true);
		traceStore.setScreenOn(true);
		signalRecorder.startListening();
		if (bgMonitor != null) {
			bgMonitor.stopListening();
		}
	}

	public final void postBatteryIntent(Intent intent) {
		BatteryInfo.update(intent);
	}

	/**
	 * Re-checks the location state of the mobile traffic and the traffic limits; called after every traffic refresh.
	 */
	public final void applyRoamingSettings() {
		cellDataRecord.refresh();
		for (int period = 0; period <= 3; period++) {
			TrafficLimitPeriods.checkTrafficLimits(period, false);
		}
	}

	@Override
	public final void onServiceStateChanged(ServiceState state) {
		try {
			serviceState = state;
			qosMonitor.handleServiceState(state);
			qosMonitors.handleServiceState(state);
		} catch (Exception e) {
			CoreMediator.logError(e);
		}
	}

	@Override
	public final void onSignalStrengthsChanged(SignalStrength strength) {
		try {
			signal = strength;
			networkType = NetworkUtils.getNetworkType();
			if (bgMonitor != null) {
				bgMonitor.setSignalLevel(networkType);
			}
		} catch (Exception e) {
			CoreMediator.logError(e);
		}
	}

	@Override
	public final void onCellLocationChanged(CellLocation location) {
		try {
			final long now = System.currentTimeMillis();
			CoreMediator.getDataStats().recordCellChange(now);
			final TelephonyManager tm = CoreMediator.getTelephonyManager();
			qosMonitors.onCellLocationChanged(location, tm.getNetworkOperator(),
					serviceState != null && serviceState.getState() == ServiceState.STATE_IN_SERVICE);
			if (bgMonitor != null) {
				bgMonitor.setCellInfo(location, tm.getNetworkOperator(), tm.isNetworkRoaming());
				bgTracker.updateCellLocation(location);
			}
			if (location instanceof GsmCellLocation) {
				cellSeries.put(now, ((GsmCellLocation) location).getCid());
			}
		} catch (Exception e) {
			CoreMediator.logError(e);
		}
	}

	@Override
	public final void onDataConnectionStateChanged(int state, int type) {
		try {
			DataConnectionTracer.getInstance().recordState(state);
			CoreMediator.getDataStats().recordNetworkEvent();
			CoreMediator.getDataStats().setCellType(type);
			if (state == TelephonyManager.DATA_CONNECTED) {
				setupReporter.startTest(SystemClock.elapsedRealtime(), "dc");
			}
		} catch (Exception e) {
			CoreMediator.logError(e);
		}
	}

	public final ServiceState getServiceState() {
		return serviceState;
	}

	public final CharSequence getSignalStrengthInfo() {
		return NetworkUtils.getSignalStrengthString(signal, networkType);
	}

	/**
	 * Appends the network, cell, location and signal block of the reports.
	 */
	public final void appendCellInfo(StringBuilder sb) {
		CoreMediator.appendConnectionTrace(sb, cellMonitor);
		if (signal != null) {
			sb.append(getSignalStrengthInfo());
		}
	}

	public final IncidentManager getIncidentManager() {
		return incidentManager;
	}

	public final LocationMessage getCellMonitor() {
		return cellMonitor;
	}

	public final AppTrafficHistory getStatsStore() {
		return appHistory;
	}

	public static IWifiManager getWifiManager() {
		return Services.getWifiManager();
	}

	/**
	 * A real time message could not be sent.
	 */
	public final void incrementSessionCount() {
		failedSessions++;
	}

	/**
	 * A real time message was sent: the traffic is refreshed.
	 */
	public final void requestDataUpdate() {
		handler.sendEmptyMessage(12);
	}

	/**
	 * @return true if no speed test runs, which then counts as running
	 */
	public final synchronized boolean tryThrottleGate() {
		if (speedTestRunning) {
			return false;
		}
		speedTestRunning = true;
		return true;
	}

	public final synchronized void resetThrottle() {
		speedTestRunning = false;
	}

	/**
	 * Starts an automatic speed test when one is due (engineering mode).
	 */
	public static void checkSpeedtestTrigger() {
		if (SpeedTestManager.shouldRunTest()) {
			new SpeedTestManager().start();
		}
	}

	/**
	 * Arms the alarm of the automatic speed tests (engineering mode).
	 */
	public static void scheduleAlarm() {
		final int minutes = Preferences.getSpeedtestTrigger();
		if (minutes > 0) {
			final Context ctx = CoreMediator.getContext();
			final PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, new Intent(TMConstants.AM_SPEEDTEST_ACTION),
					PendingIntent.FLAG_UPDATE_CURRENT);
			((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + minutes * 60000L, minutes * 60000L, pi);
		}
	}

	public final void saveDataCounters() {
		Preferences.setVoiceLimitMonthReached(callCounter.getMonthReached());
		Preferences.setVoiceLimitMonthTimestamp(callCounter.getMonthReachedTime());
	}

	public final void saveDataSession() {
		Preferences.setVoiceLimitWeekReached(callCounter.getWeekReached());
		Preferences.setVoiceLimitWeekTimestamp(callCounter.getWeekReachedTime());
	}

	public final void saveDataLimits() {
		Preferences.setVoiceLimitCustomReached(callCounter.getCustomReached());
		Preferences.setVoiceLimitCustomTimestamp(callCounter.getCustomReachedTime());
	}

	public final void saveWifiLogStats() {
		Preferences.setSmsLimitMonthReached(smsLimitTracker.getMonthReached());
		Preferences.setSmsLimitMonthTimestamp(smsLimitTracker.getMonthBlockTime());
	}

	public final void saveWifiSignalStats() {
		Preferences.setSmsLimitWeekReached(smsLimitTracker.getWeekReached());
		Preferences.setSmsLimitWeekTimestamp(smsLimitTracker.getWeekBlockTime());
	}

	public final void saveWifiPeriodStats() {
		Preferences.setSmsLimitCustomReached(smsLimitTracker.getCustomReached());
		Preferences.setSmsLimitCustomTimestamp(smsLimitTracker.getCustomBlockTime());
	}

	/**
	 * The LTE cells the phone sees, for the connection reports out of service.
	 */
	static final class LteCells {
		final StringBuilder buildCellString() {
			final StringBuilder sb = new StringBuilder();
			final TelephonyManager tm = CoreMediator.getTelephonyManager();
			try {
				final List<android.telephony.CellInfo> cells = tm != null ? tm.getAllCellInfo() : null;
				if (cells != null) {
					for (android.telephony.CellInfo cell : cells) {
						if (cell instanceof CellInfoLte) {
							final CellInfoLte lte = (CellInfoLte) cell;
							sb.append(lte.isRegistered() ? 1 : 0).append('|').append(lte.getCellIdentity().getCi()).append('|')
									.append(lte.getCellIdentity().getPci()).append('|').append(lte.getCellIdentity().getTac()).append('|')
									.append(lte.getCellSignalStrength().getDbm()).append(';');
						}
					}
				}
			} catch (Exception e) {
				CoreMediator.logError(e);
			}
			return sb;
		}
	}
}
