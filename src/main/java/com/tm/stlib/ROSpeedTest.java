/*
 * Runs one speed test session as a chain of tasks: startSpeedtest posts message 9999,
 * handleMessage calls startNextTask, and each finishing event from SpeedTest calls startNextTask
 * again until no enabled task is left. progressListener turns SpeedTest events into result objects
 * and listener calls. environment, errorCode and the signal samples are reset at each task start
 * and read when that task finishes, so tasks run one at a time. Cancelling sets a flag that halts
 * the chain.
 */
package com.tm.stlib;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.tm.monitoring.ConfigLoader;
import com.tm.monitoring.CoreConfig;
import com.tm.monitoring.CoreMediator;
import com.tm.speedtest.PageTimingClient;
import com.tm.speedtest.STProgressListener;
import com.tm.speedtest.SpeedTest;
import com.tm.speedtest.SpeedTestConfig;
import com.tm.util.NetworkUtils;

public class ROSpeedTest implements Handler.Callback {

	/**
	 * Type of a (single) speedtest task as used in callbacks.
	 */
	public enum ROSTType {
		ROSTTypeDownload,
		ROSTTypeUpload,
		ROSTTypePingHttp,
		ROSTTypePing,
		ROSTTypeWebsite;
	}

	// different tasks, indexed by their type
	private int[] taskOrder = { 0, 0, 0, 0 };
	/**
	 * taskOrder holds, at each ROSTType ordinal, the SpeedTest stage of an enabled task or 0, and
	 * taskTypes maps the same index back to a type. Only the first four types have a slot; website
	 * tests use websiteCount.
	 */
	private ROSTType[] taskTypes = { ROSTType.ROSTTypeDownload, ROSTType.ROSTTypeUpload, ROSTType.ROSTTypePingHttp, ROSTType.ROSTTypePing, ROSTType.ROSTTypeWebsite };

	private final ROSpeedTestListener listener;
	private final SpeedTest speedTest;

	/**
	 * websiteCount is the website stage (4), or 0 once started or disabled. pendingStage is 0
	 * until its one run, then -1. errorCode keeps the last command from 501 to 507 seen during the
	 * current task.
	 */
	private int websiteCount, pendingStage, errorCode;
	private long startTime;
	private boolean cancelled;
	private final Context context;

	// results as reported by tasks
	private ROEnvironment environment;
	private ROSTTaskResultDataTransfer dlResult, ulResult;
	private ROSTTaskResultPing httpPingResult, pingResult;
	private ROSTTaskResultWebsite webResult;
	private Location location;

	// signal strength when speedtest task started/finished
	private int[] signalSamples = { Integer.MIN_VALUE, Integer.MIN_VALUE };
	/**
	 * Command 24 writes alternately to slots 0 and 1, so a task's first sample becomes its start
	 * signal strength and its second the end one. A third sample would overwrite the first.
	 */
	private int sampleIndex = 0;

	/**
	 * Handler(Callback) binds to the Looper of the constructing thread, so this object must be
	 * built on a thread that has one.
	 */
	private final Handler handler = new Handler(this);

	/**
	 * Number of website results reported in the current website stage; only 0 lets one through.
	 */
	private int websiteLoads;

	private final STProgressListener progressListener = new STProgressListener() {

		@Override
		public final void onProgress(final int command, final int progressPercent, final int value) {
			// The switch handles specific codes, then the if chain below runs for every command
			// too, classing it as error, session end or task progress.
			switch (command) {
			// Reports the test uid and launches the first enabled task.
			case 10: {
				listener.onSpeedtestDidStart(speedTest.getUid());
				startNextTask();
				break;
			}
			case 11:
			case 1001: {
				listener.onSpeedtestServerRequestProgress(value);
				break;
			}
			case 24: {
				signalSamples[sampleIndex] = value;
				sampleIndex = (sampleIndex + 1) % 2;
				break;
			}
			case 100: {
				// Every finishing case builds its result the same way: the start environment, a
				// fresh end snapshot, both signal samples, validity from the cancel flag and
				// errorCode, then the measurements. It then reports the result and starts the next
				// task.
				dlResult = new ROSTTaskResultDataTransfer();
				dlResult.environmentStart = environment;
				dlResult.environmentEnd = collectEnvironment();
				dlResult.environmentStart.setSignalStrength(signalSamples[0]);
				dlResult.environmentEnd.setSignalStrength(signalSamples[1]);
				dlResult.timestamp = speedTest.getStartTime();
				// An error only counts if its command arrived before this one, since errorCode is
				// cleared when the next task starts.
				dlResult.valid = !cancelled && errorCode <= 0;

				dlResult.throughput = speedTest.getDlSpeed();
				dlResult.throughputAverage = speedTest.getDlClientAvg();
				dlResult.throughputBest50 = speedTest.getDlClientB50();

				listener.onSpeedtestTaskDidFinish(ROSTType.ROSTTypeDownload, dlResult);
				startNextTask();
				break;
			}
			case 200: {
				ulResult = new ROSTTaskResultDataTransfer();
				ulResult.environmentStart = environment;
				ulResult.environmentEnd = collectEnvironment();
				ulResult.environmentStart.setSignalStrength(signalSamples[0]);
				ulResult.environmentEnd.setSignalStrength(signalSamples[1]);
				ulResult.timestamp = speedTest.getStartTime();
				ulResult.valid = !cancelled && errorCode <= 0;

				ulResult.throughput = speedTest.getUlSpeed();
				ulResult.throughputAverage = speedTest.getUlClientAvg();
				ulResult.throughputBest50 = speedTest.getUlClientB50();

				listener.onSpeedtestTaskDidFinish(ROSTType.ROSTTypeUpload, ulResult);
				startNextTask();
				break;
			}
			case 300: {
				pingResult = new ROSTTaskResultPing();
				pingResult.environmentStart = environment;
				pingResult.environmentEnd = collectEnvironment();
				pingResult.environmentStart.setSignalStrength(signalSamples[0]);
				pingResult.environmentEnd.setSignalStrength(signalSamples[1]);
				pingResult.timestamp = speedTest.getStartTime();
				pingResult.valid = !cancelled && errorCode <= 0;

				pingResult.minDelayMillis = speedTest.getIcmpPingMin();
				pingResult.averageDelayMillis = speedTest.getIcmpPingAvg();
				// Here the third field receives getWebLatency, while the HTTP case below gives it
				// getJitter.
				pingResult.averageDelayBest3of5Millis = speedTest.getWebLatency();

				listener.onSpeedtestTaskDidFinish(ROSTType.ROSTTypePing, pingResult);
				startNextTask();
				break;
			}
			case 310: {
				httpPingResult = new ROSTTaskResultPing();
				httpPingResult.environmentStart = environment;
				httpPingResult.environmentEnd = collectEnvironment();
				httpPingResult.environmentStart.setSignalStrength(signalSamples[0]);
				httpPingResult.environmentEnd.setSignalStrength(signalSamples[1]);
				httpPingResult.timestamp = speedTest.getStartTime();
				httpPingResult.valid = !cancelled && errorCode <= 0;

				httpPingResult.minDelayMillis = speedTest.getHttpPingMin();
				httpPingResult.averageDelayMillis = speedTest.getHttpPingAvg();
				httpPingResult.averageDelayBest3of5Millis = speedTest.getJitter();

				listener.onSpeedtestTaskDidFinish(ROSTType.ROSTTypePingHttp, httpPingResult);
				startNextTask();
				break;
			}
			case 400: {
				// only the first website result is reported
				if (0 == websiteLoads) {
					// Later 400 events are ignored until startNextTask resets websiteLoads.
					websiteLoads++;
					webResult = new ROSTTaskResultWebsite();
					webResult.environmentStart = environment;
					webResult.environmentEnd = collectEnvironment();
					webResult.environmentStart.setSignalStrength(signalSamples[0]);
					webResult.environmentEnd.setSignalStrength(signalSamples[1]);
					webResult.timestamp = speedTest.getStartTime();
					webResult.valid = !cancelled && errorCode <= 0;

					webResult.downloadTimeMillis = speedTest.getStopTime();

					final WebView webView = listener.getWebView();
					if (webView != null) {
						webView.setWebViewClient(null);
					}
					listener.onSpeedtestTaskDidFinish(ROSTType.ROSTTypeWebsite, webResult);
					startNextTask();
				}
				break;
			}
			}
			// react to errors
			if (501 <= command && command <= 507) {
				// Stored without notifying the listener; it only marks the running task's result
				// as invalid.
				errorCode = command;
			} else if (1 == command) {
				speedTest.stopSignalListen();
				listener.onSpeedtestDidFinish(speedTest.getUid());
			} else {
				// not an error code, send progress
				final ROSTType taskType;
				// Progress codes lie strictly inside each range, so finishing codes such as 100 or
				// 310 fall through to null.
				if (100 < command && command < 200) {
					taskType = ROSTType.ROSTTypeDownload;
				} else if (200 < command && command < 300) {
					taskType = ROSTType.ROSTTypeUpload;
				} else if (300 < command && command < 310) {
					taskType = ROSTType.ROSTTypePing;
				} else if (310 < command && command < 400) {
					taskType = ROSTType.ROSTTypePingHttp;
				} else if (400 < command && command <= 403) {
					taskType = ROSTType.ROSTTypeWebsite;
				} else {
					// ignore event
					taskType = null;
				}
				if (taskType != null) {
					// progressPercent becomes a fraction; for example, 45 gives 0.45.
					listener.onSpeedtestTask(taskType, (double) progressPercent / 100d, (double) value);
				}
			}
		}
	};

	/**
	 * Creates a new speedtest to set up some tasks.
	 * 
	 * @param context
	 *            The app context
	 * @param speedTestListener
	 *            A listener for speedtest events
	 * @param dl
	 *            Should a download test task be scheduled?
	 * @param ul
	 *            Should an upload test task be scheduled?
	 * @param ping
	 *            Should an ICMP (network level) ping test task be scheduled?
	 * @param httpping
	 *            Should a HTTP (transport level) ping test task be scheduled?
	 * @param web
	 *            Should website test tasks be scheduled?
	 * @param store
	 *            Should the result be stored in the database?
	 */
	public ROSpeedTest(final Context context, final ROSpeedTestListener speedTestListener, final boolean dl, final boolean ul, final boolean ping, final boolean httpping, final boolean web,
			final boolean store) {

		// Initialize the static CoreMediator instance
		this.context = context;
		this.listener = speedTestListener;
		// Creates the CoreMediator singleton with the default library settings only if none exists
		// yet; any failure here is swallowed.
		if (CoreMediator.getInstance() == null) {
			try {
				final CoreConfig defaultConf = ConfigLoader.loadConfig(this.context, "core.default");
				defaultConf.set("core.app.vcode", Integer.valueOf(314));
				defaultConf.set("core.app.ver", (Object) "2.0");
				defaultConf.set("core.app.vname", (Object) "SpeedTestLib");
				defaultConf.setLibFlag(true);
				CoreMediator.create(this.context, defaultConf).initialize();
				CoreMediator.setStoredVersionCode(314);
			} catch (Exception e) {
				// initialization failures are ignored
			}
		}

		// adjust speedtest configuration
		SpeedTestConfig config;
		// Uses the SpeedTestConfig from the mediator's settings when both exist, otherwise a fresh
		// one, and then overwrites its task flags with the constructor arguments.
		if (CoreMediator.getInstance() != null && CoreMediator.getSettings() != null) {
			config = CoreMediator.getSettings().getSpeedTestConfig();
		} else {
			config = new SpeedTestConfig();
		}
		config.setDlFlag(dl);
		config.setUlFlag(ul);
		config.setPingFlag(ping);
		config.setHttpingFlag(httpping);
		config.setWebFlag(web);
		config.setForcedWebFlag(web);
		config.setStoreToDbFlag(store);

		// generate speedtest using this config
		speedTest = SpeedTest.create(context, config);
		speedTest.setProgressListener(progressListener);

		// initialize tasks
		int pos;
		// Stages are stored by type ordinal, and startNextTask runs them in index order: download,
		// upload, HTTP ping, ICMP ping, then the website stage, whatever their stage numbers.
		pos = ROSTType.ROSTTypeDownload.ordinal();
		if (dl)
			taskOrder[pos] = 1;
		pos = ROSTType.ROSTTypeUpload.ordinal();
		if (ul)
			taskOrder[pos] = 2;
		pos = ROSTType.ROSTTypePingHttp.ordinal();
		if (httpping)
			taskOrder[pos] = 5;
		pos = ROSTType.ROSTTypePing.ordinal();
		if (ping)
			taskOrder[pos] = 3;
		pendingStage = 0;
		websiteCount = (web) ? 4 : 0;
		startTime = System.currentTimeMillis();
	}

	/**
	 * Triggers begin of speed test execution.
	 */
	public void startSpeedtest() {
		cancelled = false;
		speedTest.startSignalListen();

		// request a network location event
		CoreMediator.getInstance().addLocationEvent("network");
		// The first step runs through the handler, so it happens after this method returns, on the
		// handler's thread.
		handler.obtainMessage(9999).sendToTarget();
	}

	/**
	 * Triggers cancelation of speed test execution.
	 */
	public void cancelSpeedtest() {
		// Afterwards startNextTask returns at once, and any finishing result still handled is
		// marked invalid.
		speedTest.stop();
		this.cancelled = true;
		speedTest.stopSignalListen();
		listener.onSpeedtestDidCancel(speedTest.getUid());
		speedTest.getHandler().sendEmptyMessage(1);
	}

	private void startNextTask() {
		if (cancelled) {
			return;
		}
		// The first call runs stage 0 once; every later call starts the next task.
		if (pendingStage >= 0) {
			speedTest.runStep(pendingStage);
			pendingStage = -1;
		} else {
			// error code reset
			errorCode = 0;
			// Clears per-task state so the next result reflects only its own events.
			signalSamples[0] = Integer.MIN_VALUE;
			signalSamples[1] = Integer.MIN_VALUE;
			sampleIndex = 0;
			// get environment
			environment = collectEnvironment();
			
			// start next enabled task in task list
			for ( int i = 0; i < taskOrder.length; i++) {
				// Zeroing the slot means the next call moves on to the following task. With no
				// network, the whole test is cancelled instead.
				if ( taskOrder[i] > 0 ) {
					int stage = taskOrder[i];
					taskOrder[i] = 0;
					if (NetworkUtils.isNetworkConnected()) {
						listener.onSpeedtestTaskDidStart(taskTypes[i]);
						speedTest.runStep(stage);
					} else {
						cancelSpeedtest();
					}
					return;
				}
			}
			// if website tests are left, start them...
			if ( websiteCount > 0 ) {
				// A null WebView from the listener throws NullPointerException to the caller.
				if (NetworkUtils.isNetworkConnected()) {
					final WebView webView = listener.getWebView();
					if (webView == null) {
						throw new NullPointerException("ROSpeedTestListener#getWebView returns null!");
					}
					// The PageTimingClient is given SpeedTest's handler and installed as the
					// WebView's client. The cache is cleared so the page is not served from a
					// cached copy.
					final PageTimingClient pageTiming = new PageTimingClient(speedTest.getHandler());
					webView.setOnTouchListener(null);
					webView.setWebViewClient(pageTiming);
					webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
					webView.clearCache(true);
					speedTest.runStep(websiteCount);
					if(speedTest.getResult() != null && SpeedTest.isEngMode())webView.getSettings().setJavaScriptEnabled(true);
					// This makes the website stage run only once, and lets its first 400 event be
					// reported.
					websiteCount = 0;
					websiteLoads = 0;
					webView.loadUrl(speedTest.getTestPageUrl());
					
				} else {
					cancelSpeedtest();
				}
				
			} else { 
	    	// send final SUCCESS event
			speedTest.getHandler().sendEmptyMessage(1);
			}
		}
	}

	/**
	 * 
	 * @return environment currently set up by phone
	 */
	private ROEnvironment collectEnvironment() {
		// Builds a new object on each call, so start and end snapshots stay separate; it also
		// refreshes the location field.
		final ROEnvironment env = new ROEnvironment();
		env.wifi = NetworkUtils.isWifiConnected();
		try {
			final TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String ncc = telMgr.getNetworkOperator();
			// Falls back to the SIM operator when the network operator is missing or under three
			// characters. If the SIM operator is null, the resulting exception leaves the codes
			// null.
			if (ncc == null || ncc.length() < 3) {
				ncc = telMgr.getSimOperator();
			}
			final int ccLen = ncc.length();
			// The first three characters become the MCC and the rest the MNC; for example, "12345"
			// gives "123" and "45".
			if (ccLen >= 3) {
				env.mcc = ncc.substring(0, 3);
				if (ccLen > 3) {
					env.mnc = ncc.substring(3);
				}
			}
			final CellLocation location = CoreMediator.getCellLocation(telMgr);
			if (location != null && location instanceof GsmCellLocation) {
				final GsmCellLocation gsmLoc = (GsmCellLocation) location;
				// Keeps only the low 16 bits; for example, 65537 becomes 1.
				env.cid = String.valueOf(gsmLoc.getCid() & 0xFFFF);
				env.lac = String.valueOf(gsmLoc.getLac());
			}
			env.rat = NetworkUtils.getNetworkTypeName(NetworkUtils.getNetworkType(context));
		} catch (Exception e) {
			// errors while reading telephony state are ignored
		}
		location = speedTest.getLocation();
		return env;
	}

	/**
	 * 
	 * @return uid of pending speed test
	 */
	public String getUniqueSpeedTestId() {
		return speedTest.getUid();
	}

	/**
	 * 
	 * @return server used for speed test
	 */
	public String getSpeedtestServerURL() {
		return speedTest.getHost();
	}

	/**
	 * 
	 * @return ISO country code of speed test server
	 */
	public String getSpeedtestServerIsoCountryCode() {
		return speedTest.getHostCountry();
	}

	/**
	 * Time this object was constructed, not the start of any task.
	 */
	public long getTimestamp() {
		return startTime;
	}

	/**
	 * Location read by the latest collectEnvironment call; null before the first call.
	 */
	public Location getLocation() {
		return location;
	}

	public ROSTTaskResultDataTransfer getDLResult() {
		return dlResult;
	}

	public ROSTTaskResultDataTransfer getULResult() {
		return ulResult;
	}

	public ROSTTaskResultPing getPingResult() {
		return pingResult;
	}

	public ROSTTaskResultPing getHttpPingResult() {
		return httpPingResult;
	}

	public ROSTTaskResultWebsite getWebResult() {
		return webResult;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Only message 9999 triggers work. Exceptions from startNextTask are logged, not thrown,
		// and returning false lets the Handler's own handleMessage run too.
		try {
			if (msg.what == 9999)
				startNextTask();
		} catch (Exception e) {
			CoreMediator.logError(e);
		}
		return false;
	}
}
