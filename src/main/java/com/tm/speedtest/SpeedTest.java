/*
 * Runs a multi-step network measurement on Android (download, upload, ICMP ping, HTTP ping, web
 * page load and video) and turns each step's outcome into brace-delimited log records. runStep
 * starts a step, either on a worker thread or on a SpeedCollector. Workers report back as messages
 * to the Handler built in the constructor, and handleMessage turns them into fields on a
 * SpeedTestHistoryEntry and forwards (what, arg1, arg2) progress to the listener. Each step resets
 * logBuilder, builds its record there and appends it to resultLog, which gathers the whole run
 * until message 1 sends it and clears it. runStep and handleMessage read and write the shared
 * fields without locking; only the progress listener is guarded.
 */
package com.tm.speedtest;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.tm.android.Services;
import com.tm.config.FeatureFlags;
import com.tm.d.prefs.Preferences;
import com.tm.monitoring.CoreConfig;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.NetworkMonitor;
import com.tm.monitoring.ServerConfig;
import com.tm.monitoring.TMFeedbackImmediate;
import com.tm.monitoring.TMService;
import com.tm.monitoring.UidTrafficStats;
import com.tm.util.CodecUtils;
import com.tm.util.DeviceReport;
import com.tm.util.NetworkConfig;
import com.tm.util.NetworkUtils;
import com.tm.util.ServerClient;
import com.tm.wifi.SsidFilter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Convenience class for Speed Test
 * 
 */

public final class SpeedTest implements Handler.Callback {
	/**
	 * Gathers the finished records of every step in one run; startTest clears it, each step
	 * appends its logBuilder contents, and message 1 sends it and empties it.
	 */
	private final StringBuilder resultLog = new StringBuilder();
	/**
	 * Read only by startVideo; when null the video record leaves out the timing values and the
	 * buffer vectors.
	 */
	STVideoTestResult videoResult;
	final Context context;
	final SpeedTestConfig settings;
	/**
	 * Built with this object as its callback, so every message posted by the tasks and collectors
	 * ends up in handleMessage on the thread whose Looper created the Handler.
	 */
	final Handler handler;
	/**
	 * Both collectors are created on their first step and then reused by later runs of the same
	 * instance.
	 */
	private SpeedCollector dlTest;
	private SpeedCollector ulTest;
	/**
	 * Replaced by each download start and each startTest, and created on demand by getResult; most
	 * result writes are skipped while it is null.
	 */
	private SpeedTestHistoryEntry result;
	/**
	 * Fixed 128-slot buffer cleared by each step; only slot 0 is filled, by message 402 during the
	 * web download step.
	 */
	final TimingData[] samples;
	/**
	 * Only the most recent worker thread and its task are kept, so stop() can interrupt and cancel
	 * only the last one started.
	 */
	private Thread workerThread;
	private SpeedTestTask workerTask;
	/**
	 * Its active flag chooses between the current and the last known location in getLocation;
	 * stopped when the run ends.
	 */
	LocationTracker hostSelector;
	/**
	 * Created only for automatic-type tests; when it has a fix, that fix takes priority in
	 * getLocation.
	 */
	private com.tm.cell.LocationTracker gpsLocator;
	/**
	 * Server picked for the run; it supplies both the host URL and the country code.
	 */
	ServerConfig netMonitor;
	private String testPageUrl;
	/**
	 * Snapshots taken by captureEnvPre and captureEnvPost and cleared by startTest; only the video
	 * record includes them.
	 */
	String envPreLog;
	String envPostLog;
	/**
	 * When set, receives a copy of every message 2000.
	 */
	Handler replyHandler;

	String host;
	String uid;
	String hostCountry;
	public boolean hasFeedback;

	/**
	 * Set after the download step to 0 for Wi-Fi and 1 for mobile; parseFeedback maps 0 to the "w"
	 * key and any other value, including the initial -1, to "m".
	 */
	int networkType = -1;
	int testType;
	int errorCode;
	String lastErrorMsg = "";
	String errorMsg;
	/**
	 * Filled only by parseFeedback from the server's feedback entries.
	 */
	public int dlScore, ulScore, pingScore, videoLoad, videoSpeed;
	public JSONObject feedback;
	/**
	 * -1 means not measured yet; the start of a run or of the matching step sets the main values
	 * to 0.
	 */
	int dlSpeed = -1;
	int ulSpeed = -1;
	int dlClientAvg = -1;
	int dlClientB50 = -1;
	int ulClientAvg = -1;
	int ulClientB50 = -1;
	int icmpPingAvg = -1;
	int icmpPingMin = -1;
	int icmpPingMax = -1;
	int webLatency;
	int httpPingAvg = -1;
	int httpPingMin = -1;
	int httpPingMax = -1;
	int httpPingStd = -1;
	/**
	 * Mean of the three fastest samples when exactly five HTTP pings came back, 0 otherwise;
	 * returned by getJitter.
	 */
	int trimmedMean;
	int stopTime = -1;

	int sampleCount;
	long startTime;
	long configTime;
	/**
	 * Counts web download completions so that only the first message 403 is handled; reset when
	 * the web step starts.
	 */
	int callbackCount = 0;
	/**
	 * Passed to RampRunner when startTest starts the run.
	 */
	private int uploadSize = 100000;
	/**
	 * Hold traffic counters read at web download start; finishDownloadStep replaces each one with
	 * its difference from the end reading.
	 */
	long rxUidBytes;
	long txUidBytes;
	long mobileRxBytes;
	long mobileTxBytes;
	long totalRxBytes;
	long totalTxBytes;

	/**
	 * Updated by the signal listener with NetworkUtils.getNetworkType and passed into every
	 * environment record.
	 */
	int signalLevel = -1;
	int downloadTransferred = -1;
	int uploadTransferred = -1;
	int icmpPingStd = -1;
	int rateKb = -1;
	/**
	 * Filled from the ping summary only when the engineering-mode flag is on.
	 */
	int engPackets = 0, engReceived = 0, engLoss = 0;
	double engTimeMs = 0;

	String[] engLines;

	/**
	 * lastError keeps the HTTP ping error, respCode the ICMP ping error, and resCode the "res"
	 * field of the server feedback.
	 */
	int lastError, respCode, resCode;
	/**
	 * Set by stop(); it makes records report error 500 and makes the result handlers post the
	 * final message 1 early.
	 */
	boolean aborted;

	/**
	 * Creates an empty entry on first use, so callers never get null.
	 */
	public final SpeedTestHistoryEntry getResult() {
		if (result == null)
			result = new SpeedTestHistoryEntry();
		return result;
	}

	public static SpeedTest create(Context context, SpeedTestConfig settings) {
		return new SpeedTest(context, settings);
	}

	/**
	 * Swapped by setProgressListener and called from handleMessage while its lock is held.
	 */
	private STProgressListener progressListener;

	/**
	 * Gets speed test host
	 */
	public final String getHost() {
		return host;
	}

	/**
	 * Gets speed test UID
	 */
	public final String getUid() {
		return uid;
	}

	/**
	 * Gets speed test host server country
	 */
	public final String getHostCountry() {
		return hostCountry;
	}

	/**
	 * Sets speed test listener
	 * 
	 * @param progressListener
	 */
	public final void setProgressListener(STProgressListener progressListener) {
		// The first assignment takes no lock. Later swaps lock the old listener, the same lock
		// handleMessage holds during onProgress, so a swap waits for a running callback on that
		// listener.
		if (this.progressListener == null)
			this.progressListener = progressListener;
		else
			// use the intrinsic lock as synchronizer
            synchronized (this.progressListener) {
				this.progressListener = progressListener;
			}
	}

	/**
	 * Holds the record of the step in progress; each step clears it before writing its header.
	 */
	private final StringBuilder logBuilder = new StringBuilder(8 * 1024);

	int appUid;

	/**
	 * Private; instances come from create().
	 */
	private SpeedTest(Context context, SpeedTestConfig settings) {
		this.context = context;
		this.settings = settings;
		// Handler(Callback) binds to the calling thread's Looper, so this constructor needs to run
		// on a thread that has one.
		handler = new Handler(this);
		samples = new TimingData[128];
		appUid = this.context.getApplicationInfo().uid;
		hostSelector = new LocationTracker();
	}

	/**
	 * Latest signal reading and the time it arrived, written by signalListener and read by the
	 * environment records.
	 */
	long signalTime;
	SignalStrength signalStrength;

    /**
     * Each step overwrites startTime, so this returns the start of the most recent step.
     */
    public final long getStartTime() {
        return startTime;
    }

    /**
	 * Starts speed test on the basis of the configured test sequence
	 * 
	 * @param type
	 */
	public final void runStep(int type) {
		// The loop lets a disabled step fall through: type is changed and continue re-enters the
		// switch, while every enabled step breaks and the trailing return ends the call. With
		// flags off the chain runs 1, 2, 3, 5, 4, 7; for example runStep(3) with ping disabled
		// goes on to the HTTP ping. Cases 7 and 8 never chain further.
		while (true) {
			switch (type) {
				case 0: {
					// Config fetch runs on a worker thread whose results come back through the
					// handler.
					workerTask = new SpeedTestConfigTask(handler);
					workerThread = new Thread(workerTask);
					workerThread.start();
					break;
				}
				case 1: {
					// download
					if (settings.getBoolean("tm.core.st.flag.dl", false)) {
						// The download step opens a new result entry and a new server, so all
						// earlier measurements are reset first.
						aborted = false;
						testType = 1;
						dlSpeed = 0;
						ulSpeed = 0;
						icmpPingAvg = 0;
						icmpPingMin = 0;
						icmpPingMax = 0;
						httpPingAvg = 0;
						httpPingMin = 0;
						httpPingMax = 0;
						stopTime = 0;
						networkType = 0;
						dlClientB50 = -1;
						dlClientAvg = -1;
						ulClientB50 = -1;
						ulClientAvg = -1;

						result = new SpeedTestHistoryEntry();
						// A fresh server is selected here; the upload step that follows reuses
						// this host.
						netMonitor = CoreMediator.getInstance().selectSpeedTestServer();
						this.host = netMonitor.urlFor(result.getTime());
						hostCountry = netMonitor.getCountryCode();
						String url = host;
						// Wi-Fi fetches the larger test vector, matching the byte limit below:
						// 25*1024*1024*4 = 104,857,600 bytes on Wi-Fi and 26,214,400 bytes
						// otherwise.
						if (isWifi()) {
							url += "/testfolder/testvec_100M.bin";
						} else {
							url += "/testfolder/testvec_25600.bin";
						}
						sampleCount = 0;
						errorCode = 0;
						feedback = new JSONObject();
						Arrays.fill(samples, null);
						logBuilder.setLength(0);
						// The header is left open; the record is closed with "}" when message 803
						// arrives.
						logBuilder.append("SpeedTestDL{v{3}");
						// A failure reading the type name is swallowed so that the braces still
						// balance.
						try {
							logBuilder.append("speedtestType{");
							try {
								logBuilder.append(settings.getTypeName());
							} catch (Exception e) {
							}
							logBuilder.append("}");
						} catch (Exception e) {
						}
						logBuilder.append("speedtestCounter{");
						try {
							// Daily counters reset whenever the stored day-of-month differs from
							// today's.
							Calendar calendar = Calendar.getInstance();
							calendar.setTimeInMillis(Services.getClock().currentTimeMillis());
							int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
							int lastCheckedDay = Preferences.getSpeedtestDay();
							if (lastCheckedDay != currentDay) {
								Preferences.setSpeedtestCountMobile(0);
								Preferences.setSpeedtestCountWifi(0);
							}
							ConnectivityManager manager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
							NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
							// Type 1 is Wi-Fi and 0 is mobile in ConnectivityManager's constants,
							// and other types increment neither counter. A null active network
							// throws here, and the catch leaves the counter braces empty. The
							// logged form is mobile#wifi, for example 3#1.
							int networkType = activeNetwork.getType();
							if (networkType == 1) {
								// wifi
								Preferences.setSpeedtestCountWifi(Preferences.getSpeedtestCountWifi() + 1);
							}
							if (networkType == 0) {
								// mobile
								Preferences.setSpeedtestCountMobile(Preferences.getSpeedtestCountMobile() + 1);
							}
							logBuilder.append(Preferences.getSpeedtestCountMobile() + "#" + Preferences.getSpeedtestCountWifi());
							Preferences.setSpeedtestDay(currentDay);
						} catch (Exception e) {

						}
						logBuilder.append("}");
						startTime = System.currentTimeMillis();
						// Collectors are built once with true for download and false for upload,
						// then reused across runs.
						if (null == dlTest) {
							dlTest = new SpeedCollector(handler, true);
						}
						// Both the initial and the pre-test environment snapshots go into the
						// download record.
						logEnv("envInit");
						logEnv("envPre");
						int size = (isWifi() ? 25 * 1024 * 1024 * 4 : 25 * 1024 * 1024);
						dlTest.startSession(url, size);
						break;
					} else {
						type = 2;
						continue;
					}
				}
				case 2: {
					// upload
					if (settings.getBoolean("tm.core.st.flag.ul", false)) {
						testType = 2;
						ulSpeed = 0;
						sampleCount = 0;
						Arrays.fill(samples, null);
						logBuilder.setLength(0);
						logBuilder.append("SpeedTestUL{v{3}");
						startTime = System.currentTimeMillis();
						if (null == ulTest) {
							ulTest = new SpeedCollector(handler, false);
						}
						logEnv("envInit");
						logEnv("envPre");
						// Uses the host from the last download or startTest, and that host is
						// still null if neither has run.
						ulTest.startSessionFromBase(host, fileSize());
						break;
					} else {
						type = 3;
						continue;
					}
				}
				case 3: {
					// startPingIcmp does its own resets; its result comes back as message 304.
					if (settings.getBoolean("tm.core.st.flag.ping", false)) {
						startPingIcmp();
						break;
					} else {
						type = 5;
						continue;
					}
				}
				case 4: {
					if (settings.getBoolean("tm.core.st.flag.web", false)) {
						testType = 4;
						sampleCount = 0;
						callbackCount = 0;
						Arrays.fill(samples, null);
						startTime = System.currentTimeMillis();
						logBuilder.setLength(0);
						// Without a result entry the step writes nothing and captures no counters,
						// yet it still ends here.
						if (result != null) {
							logBuilder.append("WebDownload{v{1}");
							logBuilder.append("dt{");
							logBuilder.append(CodecUtils.formatTimeWithOffset(startTime));
							logBuilder.append("}");
							logEnv("envPre");
							logBuilder.append("skipped{");
							// skipped{true} closes the record at once and adds it to resultLog;
							// otherwise the record stays open until finishDownloadStep closes it
							// on message 403.
							boolean b = !shouldRunWeb();
							logBuilder.append(b);
							logBuilder.append("}");
							if (b) {
								logBuilder.append("}");
								resultLog.append(logBuilder.toString());
							} else {
								// Baseline counters; finishDownloadStep later turns them into the
								// traffic used by the page load.
								long now = System.currentTimeMillis();
								rxUidBytes = UidTrafficStats.getRxBytes(appUid, now);
								txUidBytes = UidTrafficStats.getTxBytes(appUid, now);
								mobileRxBytes = TrafficStats.getMobileRxBytes();
								mobileTxBytes = TrafficStats.getMobileTxBytes();
								totalRxBytes = TrafficStats.getTotalRxBytes();
								totalTxBytes = TrafficStats.getTotalTxBytes();
								testPageUrl = buildTestUrl();
								result.setWebsiteUrl(testPageUrl);
							}
						}
						break;
					} else {
						type = 7;
						continue;
					}
				}
				case 5: {
					// The URL comes from settings, with the default given here.
					if (settings.getBoolean("tm.core.st.flag.httping", false)) {
						testType = 5;
						httpPingAvg = 0;
						httpPingMin = 0;
						httpPingMax = 0;
						trimmedMean = 0;
						lastError = 0;
						respCode = 0;
						sampleCount = 0;
						Arrays.fill(samples, null);
						String url = settings.getString("core.st.ping.http.url", "http://www.google.com/favicon.ico");
						// PingTask returns its samples as message 313, which processPings turns
						// into the rest of this record.
						workerTask = new PingTask(handler, url);
						workerThread = new Thread(workerTask);
						startTime = System.currentTimeMillis();
						logBuilder.setLength(0);
						logBuilder.append("PingHTTP{v{3}");
						logBuilder.append("url{");
						logBuilder.append(url);
						logBuilder.append("}");
						logBuilder.append("dt{");
						logBuilder.append(CodecUtils.formatTimeWithOffset(startTime));
						logBuilder.append("}");
						logEnv("envPre");
						workerThread.start();
						break;
					} else {
						type = 4;
						continue;
					}
				}
				case 7: {
					// startVideo writes the video record at once from whatever videoResult and
					// videoInfo hold; the flag only decides whether that happens.
					if (settings.getBoolean("tm.core.st.flag.video", false)) {
						startVideo();
					}
					break;
				}
				case 8: {
					// Starts directly only when tm.core.st.start is false; when it is true,
					// startTest runs on message 1000 instead.
					if (!settings.getBoolean("tm.core.st.start", true)) {
						startTest();
					}
					break;
				}
				default:
					break;
			}
			// Reached after any break; each call handles exactly one step that is either enabled
			// or always runs.
			return;
		}
	}

    /**
	 * Close connection and abort test
	 * 
	 */
	public final void stop() {
		// aborted is set first, so any result message that arrives later records error 500 and
		// posts message 1.
		aborted = true;
		// Only a live worker is interrupted and cancelled; a finished thread stays referenced.
		if (workerThread != null)
			if (workerThread.isAlive()) {
				workerThread.interrupt();

				if (workerTask != null) {
					workerTask.cancel();
					workerTask = null;
				}

				workerThread = null;
			}

		// Collectors are only told to stop; if their completion messages 803 and 903 arrive later,
		// aborted makes them post message 1.
		if (dlTest != null)
			dlTest.signalStop();

		if (ulTest != null)
			ulTest.signalStop();
	}

	private void startTest() {
		// configTime feeds both the date in the uid and the stored daily timestamp.
		configTime = System.currentTimeMillis();
		// Pattern yyyyMMdd_HHmmss in the US locale and the default time zone.
		SimpleDateFormat ft = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
		String date = ft.format(new Date(configTime));
		long serial = 0L;
		CoreConfig coreConfig = CoreMediator.getSettings();
		// The serial is the device id cut to 14 digits, or the random id modulo 10^14, so it fits
		// %014d. Example: 123456789012345678 % 100000000000000 = 56789012345678. A null or
		// non-numeric id throws in parseLong and leaves the serial at 0.
		if (coreConfig.getBoolean("core.flag.key_y1", false)) {
			try {
				TelephonyManager mtm = CoreMediator.getTelephonyManager();
				String imei = mtm.getDeviceId();
				if (imei != null && imei.length() > 14) {
					imei = imei.substring(0, 14);
				}
				serial = Long.parseLong(imei);
			} catch (Exception exception) {
			}
		} else {
			if (Preferences.getRandomIdAsLong() != null) {
				serial = Preferences.getRandomIdAsLong() % 100000000000000L;
			}
		}
		// conn is 0 on mobile and 1 otherwise; the matching counter starts at 1 for this run.
		int conn = 0;
		if (NetworkUtils.isMobileNetwork()) {
			conn = 0;
		} else {
			conn = 1;
		}
		int stWifi = 0, stMobile = 0;
		if (conn == 1) {
			stMobile = 0;
			stWifi = 1;
		} else {
			stMobile = 1;
			stWifi = 0;
		}
		// Earlier counts are added only when the stored timestamp falls on the same day as
		// configTime. Example: with two Wi-Fi runs stored today, a Wi-Fi run gives stWifi 3.
		boolean sameDay = CodecUtils.dayStart(Preferences.getSpeedtestTs()) == CodecUtils.dayStart(configTime);
		if (sameDay) {
			stWifi += Preferences.getSpeedtestNumWifi();
			stMobile += Preferences.getSpeedtestNumMobile();
		}
		// Example: serial 42, one mobile run, three Wi-Fi runs, on Wi-Fi gives
		// android_00000000000042_<date>_0001_0003_1.
		uid = String.format(Locale.US, "android_%014d_%s_%04d_%04d_%d", serial, date, stMobile, stWifi, conn);
		Preferences.setSpeedtestNumWifi(stWifi);
		Preferences.setSpeedtestNumMobile(stMobile);
		Preferences.setSpeedtestTs(configTime);
		// request GPS location
		if (settings.getTypeName().equals("automatic")) {
			if (gpsLocator == null) {
				gpsLocator = new com.tm.cell.LocationTracker(context);
			}
			gpsLocator.startUpdates("gps");
			CellLocation.requestLocationUpdate();
		}
		CoreMediator.getInstance().addLocationEvent("network");
		// Clears pending messages from earlier activity on this handler, such as repeating 303
		// timers or delayed video messages, so they cannot act on the new run.
		handler.removeCallbacksAndMessages(null);

		testType = 0;
		sampleCount = 0;
		errorCode = 0;
		dlSpeed = 0;
		ulSpeed = 0;
		icmpPingAvg = 0;
		icmpPingMin = 0;
		icmpPingMax = 0;
		httpPingAvg = 0;
		httpPingMin = 0;
		httpPingMax = 0;
		stopTime = 0;
		networkType = 0;
		dlClientB50 = -1;
		dlClientAvg = -1;
		ulClientB50 = -1;
		ulClientAvg = -1;
		envPreLog = null;
		envPostLog = null;

		// Same selection as the download step, which later picks again and replaces both result
		// and host.
		result = new SpeedTestHistoryEntry();
		netMonitor = CoreMediator.getInstance().selectSpeedTestServer();
		this.host = netMonitor.urlFor(result.getTime());
		hostCountry = netMonitor.getCountryCode();
		
		sampleCount = 0;
		errorCode = 0;
		feedback = new JSONObject();
		Arrays.fill(samples, null);
		// Emptying resultLog marks the start of a new run; every later step appends to it.
		resultLog.setLength(0);
		// Config record: type, counters, uid, host, host country and cfg, which holds the config
		// version and then seven 1/0 flags joined by '#', e.g. cfg{1#1#1#0#1#0#0#0} for download,
		// upload and HTTP ping.
		resultLog.append("SpeedTestConfig{").append("stType{").append(settings.getTypeName()).append("}");
		resultLog.append("stCounter{").append(Preferences.getSpeedtestNumMobile()).append("#").append(Preferences.getSpeedtestNumWifi()).append("}");
		resultLog.append("uid{").append(uid).append("}");
		resultLog.append("host{").append(host).append("}");
		resultLog.append("hostIso{").append(hostCountry).append("}");
		resultLog.append("cfg{");
		resultLog.append(settings.getInt("tm.core.st.cfgver", 1)).append("#");
		resultLog.append(settings.getBoolean("tm.core.st.flag.dl", false) ? 1 : 0).append("#");
		resultLog.append(settings.getBoolean("tm.core.st.flag.ul", false) ? 1 : 0).append("#");
		resultLog.append(settings.getBoolean("tm.core.st.flag.ping", false) ? 1 : 0).append("#");
		resultLog.append(settings.getBoolean("tm.core.st.flag.httping", false) ? 1 : 0).append("#");
		resultLog.append(settings.getBoolean("tm.core.st.flag.web", false) ? 1 : 0).append("#");
		resultLog.append(settings.getBoolean("tm.core.st.flag.video", false) ? 1 : 0).append("#");
		resultLog.append(settings.getBoolean("tm.core.st.flag.feedback", false) ? 1 : 0).append("}");
		resultLog.append("}");
		// RampRunner is the first worker of the run and becomes the one stop() can cancel.
		workerTask = new RampRunner(handler, uploadSize);
		workerThread = new Thread(workerTask);
		workerThread.start();
	}

	/**
	 * Shared by runStep case 3 and message 301.
	 */
	private void startPingIcmp() {
		logBuilder.setLength(0);
		testType = 3;
		icmpPingAvg = 0;
		icmpPingMin = 0;
		icmpPingMax = 0;
		webLatency = 0;
		sampleCount = 0;
		Arrays.fill(samples, null);
		// IcmpPingTask reports back as message 304 carrying this host, which is how 304 tells this
		// ping apart from the gateway ping.
		workerTask = new IcmpPingTask(handler, settings.getIcmpUrl());
		workerThread = new Thread(workerTask);
		startTime = System.currentTimeMillis();
		logBuilder.setLength(0);
		// The cmd field only records the command text for the log.
		logBuilder.append("PingICMP{v{3}");
		logBuilder.append("url{");
		logBuilder.append(settings.getIcmpUrl());
		logBuilder.append("}");
		logBuilder.append("cmd{");
		logBuilder.append("ping");
		logBuilder.append(" ");
		logBuilder.append("-c 5");
		logBuilder.append(" ");
		logBuilder.append(settings.getIcmpUrl());
		logBuilder.append("}");
		logBuilder.append("dt{");
		logBuilder.append(CodecUtils.formatTimeWithOffset(startTime));
		logBuilder.append("}");
		logEnv("envPre");
		workerThread.start();
	}

	/**
	 * Stores a snapshot for the video record instead of writing into logBuilder.
	 */
	public final void captureEnvPre() {
		envPreLog = buildEnv("envPre");
	}

	public final void captureEnvPost() {
		envPostLog = buildEnv("envPost");
	}

	/**
	 * Writes name{a|b|...}, stopping after the first zero at or past idx; zeros before idx are
	 * kept. Example: {5,0,7,0,0} with idx 2 gives POT_VEC{5|0|7|0}. Without such a zero, every
	 * value ends with '|', e.g. {1,2} gives {1|2|}.
	 */
	private static void appendArray(StringBuilder logBuilder, String name, int[] arr, int idx) {
		logBuilder.append(name + "{");

		int x = 0;
		for (int i = 0; i < arr.length; i++) {
			x = arr[i];
			if (x == 0 && i >= idx) {
				logBuilder.append(x);
				break;
			}
			logBuilder.append(x + "|");
		}

		logBuilder.append("}");
	}

	/**
	 * Builds and closes the whole video record in one pass and adds it to resultLog directly; no
	 * progress message is sent.
	 */
	private void startVideo() {
		startTime = System.currentTimeMillis();
		logBuilder.setLength(0);
		logBuilder.append("Video{v{4}");

		// Missing values become empty strings, so the record never prints "null" for them.
		String videoURL = videoUrl != null ? videoUrl : "";
		String vQuality = "";
		String vFallbackHost = "";
		String vExtension = "";

		if (videoInfo != null) {
			vQuality = videoInfo.quality != null ? videoInfo.quality : "";
			vFallbackHost = videoInfo.fallbackHost != null ? videoInfo.fallbackHost : "";
			vExtension = videoInfo.extraParam != null ? videoInfo.extraParam : "";
		}

		logBuilder.append("dt{" + CodecUtils.formatTimeWithOffset(startTime) + "}");
		logBuilder.append("url{" + videoURL + "}");
		logBuilder.append("qal{" + vQuality + "}");
		logBuilder.append("fb{" + vFallbackHost + "}");
		logBuilder.append("ty{" + vExtension + "}");

		// The resolution field appears only when engineering mode equals 1.
		if (Preferences.getEnableEngineeringMode() == 1) {
			logBuilder.append("res{" + Preferences.getVideoResolution() + "}");
		}

		if (videoResult != null) {
			logBuilder.append("LE{" + videoResult.getVideoDuration() + "}");
			logBuilder.append("LT{" + videoResult.getLoadTime() + "}");
			logBuilder.append("PT{" + videoResult.getPlayTime() + "}");
			logBuilder.append("POT{" + videoResult.getPosition() + "}");
			logBuilder.append("ST{" + videoResult.getStallTime() + "}");

			String videoErrorMessage = videoResult.getErrorMessage();
			if (videoErrorMessage != null)
				logBuilder.append("er{" + videoErrorMessage + "}");

			final int[] bufferPercents = videoResult.getBufferPercents();
			final int[] positions = videoResult.getPositions();
			final int[] prepareTimes = videoResult.getPrepareTimes();
			final int[] startTimes = videoResult.getStartTimes();

			// Vectors are written only when all four arrays are present.
			if (bufferPercents != null && positions != null && prepareTimes != null && startTimes != null) {
				logBuilder.append("BUF_VEC{");
				int i = 0;
				// BUF_VEC stops at the first 100, and i keeps that index so the other vectors
				// print at least that far. Example: {40,80,100,100} gives BUF_VEC{40|80|100} with
				// i = 2; without a 100, i ends at the array length.
				for (i = 0; i < bufferPercents.length; i++) {
					int x = bufferPercents[i];
					if (x == 100) {
						logBuilder.append(x);
						break;
					}
					logBuilder.append(x + "|");
				}
				logBuilder.append("}");

				appendArray(logBuilder, "POT_VEC", positions, i);
				appendArray(logBuilder, "PT_VEC", prepareTimes, i);
				appendArray(logBuilder, "T_VEC", startTimes, i);
			}
		}

		if (videoInfo != null && videoInfo.httpResponse != null) {
			logBuilder.append("HTTP_RES{");
			logBuilder.append(videoInfo.httpResponse);
			logBuilder.append("}");
		}

		if (envPreLog != null) {
			logBuilder.append(envPreLog);
		}

		if (envPostLog != null) {
			logBuilder.append(envPostLog);
		}

		logBuilder.append("}");
		resultLog.append(logBuilder);
	}

	/**
	 * Gets current location, preferring the GPS fix of this test
	 */
	public final Location getLocation() {
		// The GPS tracker's fix, when present, replaces the location chosen from the tracker
		// state.
		Location location = !hostSelector.active ? CoreMediator.getLastLocation() : CoreMediator.getLocation();
		if (null != gpsLocator) {
			Location gpsLocation = CoreMediator.getLocationFrom(gpsLocator);
			if (null != gpsLocation) {
				location = gpsLocation;
			}
		}
		return location;
	}

	/**
	 * Parse JSONObject having speed test feedback
	 * 
	 * @param feedbackRes Feed back result
	 */

	private void parseFeedback(JSONObject feedbackRes) {
		// hasFeedback starts true and is cleared on empty input or on any parse failure; scores
		// parsed before a failure stay set.
		hasFeedback = true;
		feedback = feedbackRes;
		// Picks the per-network key inside each feedback entry based on the download step's
		// network type.
		String networkTypeStr = networkType == 0 ? "w" : "m";

		if (feedback != null && feedback.length() > 0) {
			try {
				resCode = feedback.getInt("res");
				JSONArray fbkArr = feedback.getJSONArray("fbk");
				// Each entry has a type t (d, u, p, vl or vs) and a value under "w" or "m", cut to
				// int (3.9 gives 3); only the d, u and p scores are copied into the result.
				for (int i = 0; i < fbkArr.length(); i++) {
					JSONObject fbkObj = fbkArr.getJSONObject(i);

					String type = fbkObj.getString("t");
					if ("d".equals(type)) {
						dlScore = NetworkConfig.getInstance().adjustDownloadScore((int) fbkObj.getDouble(networkTypeStr));
						result.setDownloadFeedback(dlScore);
					} else if ("u".equals(type)) {
						ulScore = NetworkConfig.getInstance().adjustUploadScore((int) fbkObj.getDouble(networkTypeStr));
						result.setUploadFeedback(ulScore);
					} else if ("p".equals(type)) {
						pingScore = NetworkConfig.getInstance().adjustPingScore((int) fbkObj.getDouble(networkTypeStr));
						result.setPingFeedback(pingScore);
					} else if ("vl".equals(type)) {
						videoLoad = NetworkConfig.getInstance().adjustVideoLoadScore((int) fbkObj.getDouble(networkTypeStr));
					} else if ("vs".equals(type)) {
						videoSpeed = NetworkConfig.getInstance().adjustVideoSpeedScore((int) fbkObj.getDouble(networkTypeStr));
					}
				}
			} catch (Exception e) {
				hasFeedback = false;
			}
		} else {
			hasFeedback = false;
		}
	}

	/**
	 * Returns false when there is no active network or the lookup throws.
	 */
	private boolean isWifi() {
		boolean isWifi = false;
		try {
			NetworkInfo activeNetwork = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			if (activeNetwork != null) {
				isWifi = (ConnectivityManager.TYPE_WIFI == activeNetwork.getType());
			}
		} catch (Exception ex) {
		}

		return isWifi;
	}

	private boolean isLte() {
		boolean isLte = false;
		try {
			// 13 matches TelephonyManager.NETWORK_TYPE_LTE; failures count as not LTE.
			isLte = NetworkUtils.getNetworkType(context) == 13;
		} catch (Exception e) {
		}
		return isLte;
	}

	/**
	 * The same byte limit as the download step; message 903 logs it in KiB.
	 */
	private int fileSize() {
		return isWifi() ? (25 * 1024 * 1024 * 4) : (25 * 1024 * 1024);
	}

	/**
	 * Checks whether the web download test should run
	 * 
	 * @return true if forced, or if downlink, uplink and transferred volumes reached their thresholds
	 */

	public final boolean shouldRunWeb() {
		// Unless forced, the web step runs only with a result whose downlink is at least 200 and
		// uplink at least 100, and that moved at least 153,600 bytes down (15*10240) and 76,800 up
		// (15*5120). Example: downlink 500 with uplink 80 gives false.
		boolean result;
		boolean forced = settings.getBoolean("tm.core.st.flag.forcedweb", false);
		if (!forced) {
			if (this.result == null) {
				result = false;
			} else {
				boolean fastEnough = true;
				fastEnough = fastEnough && (this.result.getSpeedDownlink() >= 200);
				fastEnough = fastEnough && (this.result.getSpeedUplink() >= 100);
				fastEnough = fastEnough && (this.result.getDownloadSize() >= (15 * 10240));
				fastEnough = fastEnough && (this.result.getUploadSize() >= (15 * 5120));
				result = fastEnough;
			}
		} else {
			result = true;
		}
		return result;
	}

	public final String getTestPageUrl() {
		return testPageUrl;
	}

	/**
	 * Keeps the latest signal reading for the environment records; errors are logged instead of
	 * being thrown back to the telephony callback.
	 */
	private final PhoneStateListener signalListener = new PhoneStateListener() {
		@Override
		public final void onSignalStrengthsChanged(SignalStrength sst) {
			try {
				signalStrength = sst;
				signalTime = System.currentTimeMillis();
				if (context != null) {
					signalLevel = NetworkUtils.getNetworkType(context);
				}
			} catch (Exception e) {
				CoreMediator.logError(e);
			}
		}
	};
	/**
	 * Default stream address; message 706 replaces it with the fetched stream URL.
	 */
	public String videoUrl = "rtsp://v5.cache5.c.youtube.com/CiILENy73wIaGQkogdGxobqyeRMYDSANFEgGUgZ2aWRlb3MM/0/0/0/video.3gp";

	/**
	 * Set by message 706; startVideo reads its quality, fallback host, extra parameter and HTTP
	 * response.
	 */
	StreamInfo videoInfo = null;

	/**
	 * Registration lasts until stopSignalListen; without it signalStrength stays null and logEnv
	 * sends no signal progress.
	 */
	public final void startSignalListen() {
		TelephonyManager tm = CoreMediator.getTelephonyManager();
		if (tm != null) {
			tm.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}
	}

	public final void stopSignalListen() {
		TelephonyManager tm = CoreMediator.getTelephonyManager();
		if (tm != null) {
			tm.listen(signalListener, PhoneStateListener.LISTEN_NONE);
		}
	}

	/**
	 * logs Environment parameters
	 * 
	 * @param state state for test logging
	 */

	private void logEnv(String state) {
		// Writes the snapshot into logBuilder, the record of the step in progress.
		CellLocation.requestLocationUpdate();
		Location location = getLocation();
		NetworkUtils.getWifiManager();
		DeviceReport.appendConnectivityState(logBuilder, state, signalStrength, signalTime, signalLevel, location);
		// Only pre- and post-test snapshots report signal strength in dBm to the listener as
		// progress 24, and only once a reading has arrived.
		if ("envPre".equals(state) || "envPost".equals(state)) {
			if (progressListener != null && signalStrength != null) {
				int signalQuality = NetworkUtils.getSignalStrengthDbm(signalStrength, signalLevel);
				progressListener.onProgress(24, 0, signalQuality);
			}
		}
	}

	/**
	 * Same snapshot as logEnv, but into a new string and without any progress report.
	 */
	private String buildEnv(String state) {
		CellLocation.requestLocationUpdate();
		StringBuilder v = new StringBuilder();
		Location location = getLocation();
		NetworkUtils.getWifiManager();
		DeviceReport.appendConnectivityState(v, state, signalStrength, signalTime, signalLevel, location);
		return v.toString();
	}

    /**
     * An abort always logs 500 in place of the real code and leaves out the message. Braces are
     * removed from the message so it cannot break the record nesting, e.g. "bad {x}" becomes "bad
     * x".
     */
    private void appendError() {
        if (errorCode > 0 || aborted) {
            logBuilder.append("errorCode{");
            if (aborted)
                logBuilder.append(500);
            else
                logBuilder.append(errorCode);
            logBuilder.append("}");
            if (!aborted && errorMsg != null && errorMsg.length() > 0) {
                logBuilder.append("errorMsg{");
                String v = errorMsg.replace("{", "").replace("}", "");
                logBuilder.append(v);
                logBuilder.append("}");
            }
        }
    }

	/**
	 * Closes the open ping record (ICMP or gateway) with the raw output and any error and adds it
	 * to resultLog.
	 */
	private void appendWebResult(PingResult ping) {
		logEnv("envPost");
		String rawOutput = ping.rawOutput;
		logBuilder.append("resp{");
		logBuilder.append(rawOutput);
		logBuilder.append("}");
		if (ping.errorCode > 0 || aborted) {
			logBuilder.append("errorCode{");
			if (aborted)
				logBuilder.append(500);
			else
				logBuilder.append(ping.errorCode);
			logBuilder.append("}");
			if (!aborted && errorMsg != null && errorMsg.length() > 0) {
				logBuilder.append("errorMsg{");
				String v = errorMsg.replace("{", "").replace("}", "");
				logBuilder.append(v);
				logBuilder.append("}");
			}
		}
		logBuilder.append("}");
		resultLog.append(logBuilder.toString());
	}

	/**
	 * Nothing is recorded when aborted or when errorCode is already nonzero, and the open PingICMP
	 * record is then not added to resultLog.
	 */
	private void handleWebResult(PingResult ping) {
		respCode = ping.errorCode;
		errorMsg = ping.errorMessage;
		if (!aborted && errorCode == 0) {
			String rawOutput = ping.rawOutput;
			if (result != null) {
				// Only the minimum goes through the NetworkConfig adjustment; the other values are
				// plain casts.
				icmpPingMin = NetworkConfig.getInstance().adjustPingTime((int) ping.minTime);
				icmpPingAvg = (int) ping.avgTime;
				icmpPingMax = (int) ping.maxTime;
				icmpPingStd = (int) ping.mdevTime;
				// engineering mode
				if (CoreMediator.getSettings().getBoolean("core.flag.engmode", false)) {
					if (rawOutput != null) {
						try {
							int startIndex;
							int endIndex;
							String summary;

							// For output ending in "--- ... ---\n5 packets transmitted, 5
							// received, 0% packet loss, time 4005ms", this finds the summary line
							// and reads 5 packets, 5 received, loss 100 - 5*100/5 = 0 and time
							// 4005.0. Zero packets or an unexpected layout throws, and the catch
							// keeps whatever was parsed.
							startIndex = rawOutput.indexOf("---\n");
							endIndex = rawOutput.indexOf('\n', startIndex + 5);
							summary = rawOutput.substring(startIndex + 4, endIndex);
							endIndex = summary.indexOf("p");
							engPackets = Integer.parseInt(summary.substring(0, endIndex).trim());
							startIndex = summary.indexOf(",") + 1;
							endIndex = summary.indexOf("r", startIndex + 1);
							engReceived = Integer.parseInt(summary.substring(startIndex, endIndex).trim());
							engLoss = 100 - (engReceived * 100 / engPackets);
							startIndex = summary.indexOf("time") + 4;
							endIndex = summary.indexOf("ms", startIndex);
							engTimeMs = Double.parseDouble(summary.substring(startIndex, endIndex).trim());

							// Skips the first output line, then stores up to engReceived reply
							// lines, stopping at the line that starts with '-'.
							engLines = new String[engReceived];
							int count = 0;
							while (!rawOutput.startsWith("-") && count <= engReceived) {
								endIndex = rawOutput.indexOf('\n', 2);
								if (count > 0)
									engLines[count - 1] = rawOutput.substring(0, endIndex);
								rawOutput = rawOutput.substring(endIndex + 1, rawOutput.length());
								count++;
							}
						} catch (Exception e) {
						}
					}
				}
				result.setICMPPingMin(icmpPingMin);
				result.setIcmpPingAvg(icmpPingAvg);
				result.setIcmpPingMax(icmpPingMax);
				result.setIcmpPingStdDev(icmpPingStd);
			}
			// webLatency is parsed from the raw output separately from the avgTime value above.
			webLatency = (int) PingParser.parseAverageTime(ping.rawOutput);
			appendWebResult(ping);
		}
	}

	/**
	 * Computes HTTP ping statistics, finishes the PingHTTP record and stores the values. Example:
	 * times 30,20,50,40,10 give sum 150, mean 30, squared deviations 1000, sd sqrt(1000/5) =
	 * 14.14, and a trimmed mean of (150-40-50)/3 = 20.
	 */
	private int processPings(ArrayList<PingSample> samples) {
		int N = samples.size();
		int sum = 0;
		int min = 0;
		int max = 0;
		int mean = 0;
		double sd = 0;
		int t10 = 0;
		int[] data = new int[N];
		int[] lens = new int[N];
		for (int i = 0; i < N; i++) {
			PingSample sample = samples.get(i);
			int time = sample.totalTime;
			// The minimum starts from the first sample; a zero time can leave it at 0 until a
			// later sample replaces it.
			if (min == 0)
				min = time;
			min = Math.min(time, min);
			max = Math.max(time, max);
			// When several samples fail, the last failing one supplies the error code and message.
			if (sample.errorCode > 0) {
				errorCode = sample.errorCode;
				errorMsg = sample.errorMessage;
			}
			data[i] = time;
			// The len vector logs bytes received, or the total time when no bytes arrived.
			lens[i] = sample.bytesReceived > 0 ? sample.bytesReceived : sample.totalTime;
			sum += time;
		}
		if (N > 0) {
			mean = (int) (((double) sum) / N);
			double v = 0;
			for (int i = 0; i < N; i++) {
				int x = data[i] - mean;
				v += (x * x);
			}
			sd = Math.sqrt(v / N);
			if (N == 5) {
				// mean of the three fastest samples
				int x[] = new int[N];
				System.arraycopy(data, 0, x, 0, N);
				Arrays.sort(x);
				t10 = (int) ((sum - x[3] - x[4]) / 3.0);
			}
		}
		// The error is kept in lastError before errorCode is reset below; message 304 and case 1
		// read it later.
		lastError = errorCode;
		lastErrorMsg = errorMsg;
		// Delay, length and connection details are logged only for an error-free, non-aborted run.
		if (!aborted && errorCode == 0) {
			logEnv("envPost");
			logBuilder.append("delay{");
			for (int i = 0; i < N; i++) {
				logBuilder.append(data[i]);
				logBuilder.append("#");
			}
			if (N > 0) {
				logBuilder.append(mean);
				logBuilder.append("#");
				logBuilder.append(String.format(Locale.US, "%.2f", sd));
			}
			logBuilder.append("}");
			if (N > 0) {
				logBuilder.append("len{");
				for (int i = 0; i < N; i++) {
					logBuilder.append(lens[i]);
					logBuilder.append("#");
				}
				logBuilder.append("}");
			}
			for (int i = 0; i < N; i++) {
				logBuilder.append("conn{");
				PingSample sample = samples.get(i);
				String conn = sample.report;
				logBuilder.append(conn);
				logBuilder.append("}");
			}
		}
		// errorCode is cleared after logging so later steps start without this step's error.
		appendError();
		errorCode = 0;
		errorMsg = "";
		logBuilder.append("}");
		resultLog.append(logBuilder.toString());
		if (aborted) {
			handler.sendEmptyMessage(0x01);
		}
		// Statistics are stored even when the step failed.
		httpPingAvg = mean;
		httpPingMin = NetworkConfig.getInstance().adjustPingTime(min);
		httpPingMax = max;
		httpPingStd = (int) sd;
		trimmedMean = t10;
		if (result != null) {
			result.setHttpPingAvg(httpPingAvg);
			result.setHttpPingMin(httpPingMin);
			result.setHttpPingMax(httpPingMax);
			result.setHttpPingStdDev(httpPingStd);
		}
		// The mean becomes arg2 of progress 313.
		return mean;
	}

	/**
	 * Returns the active network's subtype name, or "" when there is none or the lookup fails.
	 */
	private String getSubtype() {
		String subtype = null;
		try {
			ConnectivityManager cm;

			cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo ni;

				ni = cm.getActiveNetworkInfo();
				if (ni != null) {
					subtype = ni.getSubtypeName();
				}
			}
		} catch (Exception e) {
			// ignore exception here
			subtype = null;
		}
		return subtype != null ? subtype : "";
	}

	/**
	 * Closes the web download record. Example: a first start of 1000 ms and an end of 3500 ms give
	 * stopTime 2500; 2,097,152 bytes received give a website size of 2048 KiB.
	 */
	private int finishDownloadStep(long now) {
		callbackCount++;
		// Without any message 402 only the environment, error and closing brace are written, and
		// stopTime keeps its previous value.
		if (sampleCount > 0) {
			TimingData t = samples[0];
			if (t.count > 0) {
				t.endTimes[t.count - 1] = now;
				this.stopTime = (int) (t.endTimes[t.count - 1] - t.startTimes[0]);
				if (result != null) {
					result.setWebsiteTime(stopTime);
					// readings at the end of measurement
					long now2 = System.currentTimeMillis();
					rxUidBytes = UidTrafficStats.getRxBytes(appUid, now2) - rxUidBytes;
					txUidBytes = UidTrafficStats.getTxBytes(appUid, now2) - txUidBytes;
					mobileRxBytes = TrafficStats.getMobileRxBytes() - mobileRxBytes;
					mobileTxBytes = TrafficStats.getMobileTxBytes() - mobileTxBytes;
					totalRxBytes = TrafficStats.getTotalRxBytes() - totalRxBytes;
					totalTxBytes = TrafficStats.getTotalTxBytes() - totalTxBytes;
					// Mobile networks use the mobile receive counter, other networks the total
					// counter.
					if (NetworkUtils.isMobileNetwork()) {
                        result.setWebsiteSize((int) (mobileRxBytes / 1024));
						rateKb = result.getWebsiteSize();
					} else {
                        result.setWebsiteSize((int) (totalRxBytes / 1024));
						rateKb = result.getWebsiteSize();
					}
					logBuilder.append("urld{");
					logBuilder.append("c{");
					logBuilder.append(t.count);
					logBuilder.append("}");
					for (int i = 0; i < t.count; i++) {
						logBuilder.append("u");
						logBuilder.append(i);
						logBuilder.append("{");
						logBuilder.append(result.getWebsiteUrl());
						logBuilder.append("#");
						// Offsets are measured from the web step's startTime.
						int offset = (int) (t.startTimes[i] - startTime);
						logBuilder.append(offset);
						logBuilder.append("}");
					}
					logBuilder.append("}");
					logBuilder.append("stopt{");
					logBuilder.append(stopTime);
					logBuilder.append("}");
					logBuilder.append("rxUid{" + rxUidBytes + "}");
					logBuilder.append("txUid{" + txUidBytes + "}");
					logBuilder.append("rxM{" + mobileRxBytes + "}");
					logBuilder.append("txM{" + mobileTxBytes + "}");
					logBuilder.append("rxW{" + totalRxBytes + "}");
					logBuilder.append("txW{" + totalTxBytes + "}");
				}
			}
		}
		logEnv("envPost");
		appendError();
		logBuilder.append("}");
		resultLog.append(logBuilder.toString());
		return stopTime;
	}

	/**
	 * Turns worker messages into results and log records, then passes (what, arg1, arg2) to the
	 * listener. Some cases change what or return early to send no progress; any exception is
	 * logged and the message dropped.
	 */
	@Override
	public final boolean handleMessage(Message msg) {
		try {
			int what = msg.what;
			int arg1 = 0;
			int arg2 = 0;
			Object obj = msg.obj;
			switch (msg.what) {
				// test finished, report results
				case 1: {
					// Ends the run: location tracking is switched back, this run's trackers stop,
					// and the report is sent.
					CoreMediator.getInstance().startLocationTracker();
					hostSelector.stop();
					if (gpsLocator != null) {
						gpsLocator.stopUpdates();
					}
					if (result != null) {
						// fill in the location before
                        Location loc = getLocation();
						if (loc != null) {
							result.setLatitude(loc.getLatitude());
							result.setLongitude(loc.getLongitude());
						}
						// 2 marks a manual test and 3 an automatic one in the server call.
						int flag = 2;
						if (settings.getTypeName().equals("automatic")) {
							flag = 3;
						}
						// full report only if successful
						if (!aborted && errorCode == 0 && (respCode == 0 || lastError == 0)) {
							if (settings.getBoolean("tm.core.st.flag.storetodb", false)) {
								CoreMediator.getInstance().addSpeedTestResult(result);
							}
							try {
								if (settings.getTypeName().equals("automatic")) {
									// Automatic runs attach the service's collected log as
									// LOG{[a][b]} and then clear it.
									List<String> speedtestLog = TMService.speedtestLog;
									String spdLog = "";
									for (int i = 0; i < speedtestLog.size(); i++)
										spdLog += "[" + speedtestLog.get(i) + "]";
									spdLog = "LOG{" + spdLog + "}";
									resultLog.append(spdLog);
									TMService.speedtestLog = null;
									TMService.speedtestCount = 0;
								}
							} catch (Exception e) {
							}
							CoreMediator.checkVersionChange();
							// The full report puts cell or connection trace data before the run's
							// records.
							StringBuilder connectionTrace = new StringBuilder(50000);
							NetworkMonitor stateListener = CoreMediator.getStateListener();
							if (stateListener != null) {
								stateListener.appendCellInfo(connectionTrace);
							} else {
								CoreMediator.appendConnectionTrace(connectionTrace, hostSelector.gpsRecorder);
							}
							connectionTrace.append(resultLog);
							ServerClient.sendWithDefaults(connectionTrace.toString(), 0x66, 0, flag);
						} else if (aborted) {
							ServerClient.sendWithDefaults(resultLog.toString(), 0x66, 0, flag);
						} else {
							ServerClient.sendToServer(resultLog.toString(), 0x66, true, 0, flag);
						}
					}
					logBuilder.setLength(0);
					resultLog.setLength(0);
					aborted = false;
					errorCode = 0;
					sampleCount = 0;
					Arrays.fill(samples, null);
					// Drops message 1 posts still queued, for example a second one from a ping
					// handler, so one run is reported once.
					handler.removeMessages(0x01);
					break;
				}
				case 11:
				case 20: {
					// A non-Integer payload throws, so no progress is sent for that message.
					arg2 = (Integer) obj;
					break;
				}
				case 24: {
					if (obj != null) {
						logEnv((String) obj);
					}
					// Returns before the progress call, so env logging requests make no progress
					// report of their own.
					return false;
				}
				// UPnP quick scan
				case 99: {
					arg1 = 100;
					String errData = (String) msg.obj;
					// UPnP probe result; afterwards the flow is the same as the end of message 304
					// and reports progress as 304.
					resultLog.append("UPnP{").append(errData).append("}");
					this.handler.sendEmptyMessage(300);
					if ((respCode > 0 && lastError > 0) || aborted)
						handler.sendEmptyMessage(0x01);
					what = 304;
					break;
				}
				case 301: {
					startPingIcmp();
					break;
				}
				// gw ping timer
				case 302: {
					// Starts a timer that repeats every 500 ms; each tick reports progress 303
					// until message 304 removes it.
					arg1 = 75;
					this.handler.sendEmptyMessageDelayed(303, 500);
					break;
				}
				// extend gw timer
				case 303: {
					handler.sendEmptyMessageDelayed(303, 500);
					break;
				}
				// gw ping and WiFi icmp end
				case 304: {
					arg1 = 100;
					int probeStarted = 0;
					handler.removeMessages(303);
					PingResult ping = (PingResult) obj;
					// The target-host result goes through handleWebResult; on Wi-Fi a gateway ping
					// follows, and progress waits for its own 304.
					if (settings.getIcmpUrl().equals(ping.host)) {
						respCode = ping.errorCode;
						handleWebResult(ping);
						if (NetworkUtils.isWifiConnected()) {
							String gw = NetworkUtils.getGatewayAddress(context);
							workerTask = new IcmpPingTask(handler, gw);
							workerThread = new Thread(workerTask);
							startTime = System.currentTimeMillis();
							logBuilder.setLength(0);
							logBuilder.append("PingGW{v{3}");
							logBuilder.append("url{");
							logBuilder.append(gw);
							logBuilder.append("}");
							logBuilder.append("cmd{");
							logBuilder.append("ping");
							logBuilder.append(" ");
							logBuilder.append("-c 5");
							logBuilder.append(" ");
							logBuilder.append(gw);
							logBuilder.append("}");
							logBuilder.append("dt{");
							logBuilder.append(CodecUtils.formatTimeWithOffset(startTime));
							logBuilder.append("}");
							logEnv("envPre");
							workerThread.start();
							return false;
						}
					} else {
						// Gateway result: the record is closed, and if the access point's BSSID is
						// in a known range a UPnP probe runs and finishes through message 99.
						appendWebResult(ping);
						WifiInfo info = NetworkUtils.getWifiConnectionInfo();
						if (info != null) {
							String bssid = info.getBSSID();
							if (SpeedTestUtil.isMacInKnownRange(bssid)) {
								String gw = NetworkUtils.getGatewayAddress(context);
								workerTask = new UpnpProbeTask(handler, bssid, gw);
								workerThread = new Thread(workerTask);
								workerThread.start();
								probeStarted = 1;
							}
						}

						if (probeStarted != 0)
							return false;
					}
					// Message 300 reaches only the default case, so it serves purely as a progress
					// event.
					this.handler.sendEmptyMessage(300);
					if ((respCode > 0 && lastError > 0) || aborted)
						handler.sendEmptyMessage(0x01);
					break;
				}
				case 311: {
					arg1 = 25;
					break;
				}
				// http ping measurement
				case 313: {
					arg1 = 50;
					if (obj != null) {
						try {
							// The payload is an unchecked cast; any failure leaves arg2 at 0.
							arg2 = processPings((ArrayList<PingSample>) obj);
						} catch (Exception e) {
						}
					}
					break;
				}
				// record request start time
				case 402: {
					TimingData data;

					arg1 = 50;
					// The first call creates slot 0 and later calls reuse it; start times are
					// stored while room remains. A stored time returns without progress, and only
					// a full buffer falls through to report 402.
					if (sampleCount == 0) {
						data = new TimingData();
						samples[sampleCount++] = data;
					} else {
						data = samples[0];
					}
					if (data.count >= 0 && data.count < data.startTimes.length) {
						data.startTimes[data.count++] = (Long) obj;
						return false;
					}
					break;
				}
				// web download finished
				case 403: {
					arg1 = 100;
					// Only the first completion is handled; later ones return without progress.
					if (callbackCount == 0) {
						arg2 = finishDownloadStep((Long) obj);
						break;
					}
					return false;
				}
				case 501:
				case 502:
				case 503:
				case 505:
				case 506:
				case 507: {
					// The error code is the message number itself, and the text comes from obj.
					errorCode = msg.what;
					errorMsg = (String) msg.obj;
					break;
				}
				case 600: {
					// With a result, asks for feedback on the adjusted location (0,0 without a
					// fix); without one, posts 601 with an empty object so parseFeedback marks no
					// feedback.
					Location loc = getLocation();
					if (result != null) {
						double lat = 0;
						double lon = 0;
						if (loc != null) {
							lat = NetworkConfig.getInstance().adjustLatitude(loc.getLatitude());
							lon = NetworkConfig.getInstance().adjustLongitude(loc.getLongitude());
						}
						TMFeedbackImmediate tm = new TMFeedbackImmediate(handler);
						tm.sendLocationFeedback(lat, lon);
					} else {
						JSONObject status = new JSONObject();
						this.handler.obtainMessage(601, status).sendToTarget();
					}
					break;
				}
				case 601: {
					parseFeedback((JSONObject) obj);
					break;
				}
				case 705: {
					// A custom URL in the bundle replaces the default stream page.
					String url = null;
					if (msg.getData() != null) {
						Bundle bundle = msg.getData();
						if (bundle.containsKey("KEY_CUSTOM_VIDEO_URL")) {
							url = bundle.getString("KEY_CUSTOM_VIDEO_URL");
						}
					}
					startVideoTask(url);
					break;
				}
				case 706: {
					if (msg.obj != null) {
						try {
							videoInfo = (StreamInfo) msg.obj;
							// The signature, when present, is added as a query parameter. Messages
							// 701 (after 1 s) and 700 (after 30 s) reach only the default case, so
							// they act as timed progress events.
							videoUrl = videoInfo.signature != null ? videoInfo.url + "&signature=" + videoInfo.signature : videoInfo.url;
						} catch (Exception e) {
						}
					}
					handler.sendEmptyMessageDelayed(701, 1000);
					handler.sendEmptyMessageDelayed(700, 30000);
					break;
				}
				case 800: {
					what = 100;
					break;
				}
				case 802:
				case 902: {
					// arr[0] goes out as arg1 and the adjusted speed arr[1] as arg2; progress is
					// reported as 102 for download and 202 for upload.
					int arr[] = (int[]) obj;
					arg1 = arr[0];
					if (what == 802) {
						arg2 = NetworkConfig.getInstance().adjustDownloadSpeed(arr[1]);
					} else {
						arg2 = NetworkConfig.getInstance().adjustUploadSpeed(arr[1]);
					}
					what = what == 802 ? 102 : 202;
					break;
				}
				case 803: {
					arg1 = 100;
					// With more than 15 samples on mobile the median (B50) is used. On Wi-Fi the
					// average always wins, e.g. 20 samples on Wi-Fi still give the average.
					dlClientAvg = dlTest.computeSpeed();
					if (dlTest.sampleCount > 0xf) {
						// use B50 as the first priority
						dlClientB50 = dlTest.computeMedianSpeed();
						dlSpeed = NetworkConfig.getInstance().adjustDownloadSpeed(dlClientB50);
					} else {
						dlSpeed = NetworkConfig.getInstance().adjustDownloadSpeed(dlClientAvg);
					}
					// check for mobile network or WIFI
					boolean isWifi = !NetworkUtils.isMobileNetwork();
					if (isWifi) {
						dlSpeed = NetworkConfig.getInstance().adjustDownloadSpeed(dlClientAvg);
					}
					downloadTransferred = dlTest.getTransferred();
					int errCode = dlTest.getErrorCode();
					String errMsg = dlTest.getErrorMessage();
					errorCode = errCode;
					errorMsg = errMsg;
					if (result != null) {
						result.setSpeedDownlink(dlSpeed);
						result.setDownloadSize(downloadTransferred);
						networkType = isWifi ? 0 : 1;
						result.setNetwork(isWifi ? "wlan" : "mobile");
						String netDetail = null;
						if (isWifi) {
							WifiManager wifiManager = NetworkUtils.getWifiManager();
							if (wifiManager != null) {
								WifiInfo info = wifiManager.getConnectionInfo();
								// The raw SSID is logged only when the feature flag allows it;
								// otherwise it goes through SsidFilter.
								if (info != null && FeatureFlags.isWifiSsidEnabled()) {
									netDetail = info.getSSID();
								} else if (info != null) {
									netDetail = SsidFilter.filterSsid(info.getSSID());
								}
							}
							if (netDetail == null) {
								netDetail = "";
							}
						} else {
							netDetail = getSubtype();
						}
						result.setNetworkDetail(netDetail);
						logEnv("envPost");
						logBuilder.append("url{");
						logBuilder.append(dlTest.baseUrl);
						logBuilder.append("}");
						logBuilder.append("clientResultMain{" + dlSpeed + "}");
						logBuilder.append("clientResultAvg{" + dlClientAvg + "}");
						logBuilder.append("clientResultB50{" + dlClientB50 + "}");
						dlTest.appendReport(logBuilder);
						// add error messages if any
						appendError();
					}
					logBuilder.append("}");
					resultLog.append(logBuilder.toString());
					// A download error or abort ends the run early through message 1.
					if (errorCode > 0 || aborted)
						handler.sendEmptyMessage(0x01);
					// Progress 103 carries the final download speed as arg2.
					arg2 = NetworkConfig.getInstance().adjustDownloadSpeed(dlSpeed);
					what = 103;
					break;
				}
				case 900: {
					what = 200;
					break;
				}
				case 903: {
					arg1 = 100;
					what = 203;
					ulClientAvg = ulTest.computeSpeed();
					if (ulTest.sampleCount > 0xf) {
						ulClientB50 = ulTest.computeMedianSpeed();
						ulSpeed = NetworkConfig.getInstance().adjustUploadSpeed(ulClientB50);
					} else {
						ulSpeed = NetworkConfig.getInstance().adjustUploadSpeed(ulClientAvg);
					}
					// check for mobile network (LTE or RTT...) or WIFI
					boolean isMobile = NetworkUtils.isMobileNetwork();
					boolean isLte = isLte();
					// Only a mobile network that is not LTE counts as non-Wi-Fi here, so LTE is
					// handled like Wi-Fi.
					boolean isWifi = !(isMobile && !isLte);
					if (isWifi) {
						int avg = ulTest.computeRecentSpeed();
						// The recent speed replaces the average only when it lies strictly between
						// 20% and 100% of ulSpeed: with ulSpeed 1000, 500 is used and 150 is
						// ignored.
						if (ulSpeed > avg && avg > ulSpeed * 0.2d) {
							ulClientAvg = avg;
						}
						ulSpeed = NetworkConfig.getInstance().adjustUploadSpeed(ulClientAvg);
					}
					uploadTransferred = ulTest.getTransferred();
					int errCode = ulTest.getErrorCode();
					String errMsg = ulTest.getErrorMessage();
					errorCode = errCode;
					errorMsg = errMsg;
					if (result != null) {
						result.setSpeedUplink(ulSpeed);
						result.setUploadSize(uploadTransferred);
						logEnv("envPost");
						// 102400 KiB on Wi-Fi and 25600 KiB otherwise.
						int maxk = fileSize() / 1024;
						logBuilder.append("maxkBytes{");
						logBuilder.append(maxk);
						logBuilder.append("}");
						logBuilder.append("url{");
						logBuilder.append(host);
						logBuilder.append("/testfolder/ds3jhgs7.php");
						logBuilder.append("}");
						logBuilder.append("clientResultMain{" + ulSpeed + "}");
						logBuilder.append("clientResultAvg{" + ulClientAvg + "}");
						logBuilder.append("clientResultB50{" + ulClientB50 + "}");
						ulTest.appendReport(logBuilder);
						// add error messages if any
						appendError();
					}
					logBuilder.append("}");
					resultLog.append(logBuilder.toString());
					// An upload error or abort ends the run early through message 1.
					if (errorCode > 0 || aborted)
						handler.sendEmptyMessage(0x01);
					arg2 = NetworkConfig.getInstance().adjustUploadSpeed(ulSpeed);
					break;
				}
				case 1000: {
					// Counterpart to runStep case 8: this message starts the run only when
					// tm.core.st.start is true.
					if (settings.getBoolean("tm.core.st.start", true)) {
						startTest();
					}
					break;
				}
				case 1001: {
					break;
				}
				case 2000: {
					// Sends a new message with the same what and bundle, since the incoming one
					// belongs to this handler's dispatch.
					if (replyHandler != null) {
						Message msg2 = new Message();
						msg2.what = msg.what;
						if (msg.getData() != null) {
							msg2.setData(msg.getData());
						}
						replyHandler.sendMessage(msg2);
					}
					break;
				}
				default:
					break;
			}
			if (progressListener != null) {
				// Holding the listener's lock lets setProgressListener wait for a callback that is
				// still running.
				synchronized (progressListener) {
					progressListener.onProgress(what, arg1, arg2);
				}
			}
		} catch (Exception e) {
			CoreMediator.logError(e);
		}
		// Returning false lets Handler's own handleMessage run too.
		return false;
	}

	public final Handler getHandler() {
		return handler;
	}

	public final int getUlSpeed() {
		return ulSpeed;
	}

	public final int getUlClientAvg() {
		return ulClientAvg;
	}

	public final int getUlClientB50() {
		return ulClientB50;
	}

	public final int getDlSpeed() {
		return dlSpeed;
	}

	public final int getDlClientAvg() {
		return dlClientAvg;
	}

	public final int getDlClientB50() {
		return dlClientB50;
	}

	public final int getHttpPingMin() {
		return httpPingMin;
	}

	public final int getHttpPingAvg() {
		return httpPingAvg;
	}

	public final int getWebLatency() {
		return webLatency;
	}

	/**
	 * Returns the trimmed mean of the three fastest of five HTTP pings.
	 */
	public final int getJitter() {
		return trimmedMean;
	}

	public final int getIcmpPingMin() {
		return icmpPingMin;
	}

	public final int getIcmpPingAvg() {
		return icmpPingAvg;
	}

	public final int getStopTime() {
		return stopTime;
	}

	/**
	 * Engineering mode loads a fixed page with a fetcher chosen by video resolution (5 or 6 use
	 * StreamMapFetcher). Otherwise StreamMapFetcher loads the custom URL, or the fixed page when
	 * there is none.
	 */
	private void startVideoTask(String videoUrl) {
		SpeedTestTask sttask = null;

		if (Preferences.getEnableEngineeringMode() > 0) {
			String url = "http://www.youtube.com/watch?v=ebK6obHRgSg";
			if (Preferences.getVideoResolution() != 5 && Preferences.getVideoResolution() != 6)
				sttask = new VideoStreamFetcher(handler, url);
			else
				sttask = new StreamMapFetcher(handler, url);
		} else {
			if (videoUrl != null) {
				sttask = new StreamMapFetcher(handler, videoUrl);
			} else {
				sttask = new StreamMapFetcher(handler, "http://www.youtube.com/watch?v=ebK6obHRgSg");
			}
		}
		(new Thread(sttask)).start();
	}

	/**
	 * Starts from "/testpage_km/", switches to the first configured page when there is one, and in
	 * engineering mode uses the custom page or the reference page. Example: pages {"a","b"} with
	 * reference 1 give host/b/; an index out of range throws and keeps the first page.
	 */
	private String buildTestUrl() {
		String url = host + "/testpage_km/";
		CoreConfig conf = CoreMediator.getSettings();
		String[] pages = conf.getSpeedTestConfig().getWebPages();
		if (pages != null && pages.length > 0) {
			url = host + "/" + pages[0] + "/";
			try {
				// engineering mode can map to any available test page
				if (conf.getBoolean("core.flag.engmode", false)) {
					if (isEngMode()) {
						url = Preferences.getSpeedtestCustomPage();
					} else {
						int refEngPage = Preferences.getSpeedtestReferencePage();
						url = host + "/" + pages[refEngPage] + "/";
					}
				}
			} catch (Exception e) {
			}
		}
		return url;
	}

	/**
	 * True only with the engineering flag on and a reference index equal to the page count.
	 */
	public static boolean isEngMode() {
		boolean engMode = false;
		CoreConfig conf = CoreMediator.getSettings();
		if (conf != null && conf.getBoolean("core.flag.engmode", false)) {
			String[] pages = conf.getSpeedTestConfig().getWebPages();
			int refEngPage = Preferences.getSpeedtestReferencePage();
			engMode = refEngPage >= 0 && refEngPage == pages.length; // an index past the last page selects the custom URL
		}
		return engMode;
	}
}
