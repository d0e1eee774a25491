/*
 * Drives an automatic chain of network tests (download, upload, ping, HTTP ping, website load,
 * video) by reacting to progress events from the SpeedTest engine. Each event either runs an
 * engine step, posts the next event code to engine.handler with a delay, or ends the run. The
 * constructor builds the engine config from preferences and registers itself as listener. start
 * passes the throttle gate, runs step 0 and holds a partial wake lock, which finish and
 * stopMonitoring release. Any path that ends the run writes one semicolon-separated result line,
 * with a header, to the speedtests log. Progress is also exposed through the static status and
 * finished fields.
 */
package com.tm.speedtest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tm.d.prefs.Preferences;
import com.tm.d.prefs.SimInfo;
import com.tm.monitoring.CoreConfig;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.NetworkMonitor;
import com.tm.monitoring.TMService;
import com.tm.util.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SpeedTestManager implements STProgressListener {
    /**
     * Static, so a newly constructed manager replaces the format and start time used by any
     * earlier one.
     */
    static SimpleDateFormat dateFormat;
    /**
     * 0 after construction, 1 once started, 2 when the throttle gate refuses, 3 when no network is
     * connected.
     */
    public static int status;
    static Date startTime;
    /**
     * Set to 1 only by finish; the early-exit path reportResults leaves it at 0.
     */
    public static int finished;
    String resultRecord;
    String csvHeader;
    String fileName;
    SpeedTest engine;
    VideoPlaybackTest stats;
    WebView webView;
    RelativeLayout webContainer;
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    Context context;
    NetworkMonitor tmService;
    /**
     * The error code and message fields start empty and become CSV columns; formatErrorCode
     * appends a name to known codes.
     */
    String websiteErrorCode;
    String downloadErrorCode;
    String downloadErrorMessage;
    String uploadErrorCode;
    String uploadErrorMessage;
    String httpPingErrorCode;
    String videoErrorCode;
    String httpPingErrorMessage;
    String videoErrorMessage;
    String lastErrorMessage;
    String websiteErrorMessage;
    String videoStalls;

    public SpeedTestManager() {
        SpeedTestConfig config = new SpeedTestConfig();
        SpeedTestConfig configured = CoreMediator.getSettings().getSpeedTestConfig();
        // Copies the configured HTTP ping URL, falling back to a fixed default when it is unset.
        config.put("core.st.ping.http.url", configured.getString("core.st.ping.http.url", "http://www.google.com/favicon.ico"));
        config.put("core.st.ping.icmp.url", configured.getIcmpUrl());
        // A single preference switches download, upload, ICMP ping and HTTP ping together.
        boolean flag = Preferences.isSpeedtestEnabled();
        config.setDlFlag(flag);
        config.setUlFlag(flag);
        config.setPingFlag(flag);
        config.setHttpingFlag(flag);
        boolean web = Preferences.isWebsiteTestEnabled();
        config.setWebFlag(web);
        // Marks the website test as forced when it is the only test of these enabled.
        if (!flag && web) {
            config.setForcedWebFlag(true);
        }
        config.setVideoFlag(Preferences.isVideoTestEnabled());
        config.setStoreToDbFlag(true);
        config.put("tm.core.st.typename", (Object) "automatic");
        this.context = CoreMediator.getContext();
        // The engine must exist before the VideoPlaybackTest below, which is built on
        // engine.handler.
        engine = SpeedTest.create(context, config);
        engine.setProgressListener(this);
        engine.startSignalListen();
        stats = new VideoPlaybackTest(engine.handler);
        dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        startTime = new Date();
        this.downloadErrorCode = "";
        this.downloadErrorMessage = "";
        this.uploadErrorCode = "";
        this.uploadErrorMessage = "";
        this.httpPingErrorCode = "";
        this.videoErrorCode = "";
        this.websiteErrorCode = "";
        this.websiteErrorMessage = "";
        this.httpPingErrorMessage = "";
        this.videoErrorMessage = "";
        this.lastErrorMessage = "";
        this.videoStalls = "-1";
        // Static, so constructing a manager resets the progress seen through these fields.
        status = 0;
        finished = 0;
        // May be null, in which case start refuses to run.
        this.tmService = CoreMediator.getStateListener();
    }

    public final void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public final void start() {
        try {
            // Without a state listener, or when the gate refuses, only status 2 is recorded and no
            // test starts.
            if (this.tmService == null || !this.tmService.tryThrottleGate()) {
                status = 2;
                appendStatus();
                return;
            }
            // Step 0 starts the sequence; later steps are triggered from onProgress.
            engine.runStep(0);
            status = 1;
            try {
                powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // Created once and reused; acquired without a timeout, so it stays held until
                // finish or stopMonitoring. A failure here is ignored and the test continues
                // without a wake lock.
                if (wakeLock == null) {
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Speedtest wakelock");
                }
                wakeLock.acquire();
            } catch (Exception ignored) {
            }
            appendStatus();
        } catch (Exception e) {
            e.toString();
            // Logged and returned early, so the run counter below is not incremented.
            CoreMediator.logError(e);
            return;
        }
        try {
            // Counts only runs that got past the throttle gate and step 0.
            Preferences.setSpeedtestNumber(Preferences.getSpeedtestNumber() + 1);
        } catch (Exception ignored) {

        }
    }

    /**
     * Appends a semicolon and the current status to the last line of TMService.speedtestLog, for
     * example "abc" becomes "abc;1". With an empty log, the index -1 throws and nothing is
     * recorded.
     */
    private static void appendStatus() {
        try {
            List<String> speedlog = TMService.speedtestLog;
            speedlog.get(speedlog.size() - 1);
            String line = speedlog.get(speedlog.size() - 1);
            line = line + ";" + status;
            speedlog.set(speedlog.size() - 1, line);
        } catch (Exception ignored) {

        }
    }

    /**
     * Normal end of a run: releases the wake lock and throttle, writes the results, sends message
     * 1 to the engine handler and sets finished. stopMonitoring only releases the wake lock if it
     * is still held, so it is not released twice.
     */
    private void finish() {
        try {
            wakeLock.release();
            stopMonitoring();
        } catch (Exception ignored) {

        }
        writeResults();
        engine.handler.sendEmptyMessage(1);
        finished = 1;
    }

    /**
     * Builds one result line whose column order must follow csvHeader, and passes both to
     * NetworkUtils.writeLogFile with fileName. Any exception is logged and no line is written.
     */
    private void writeResults() {
        try {
            String time = "";
            long dns = 0;
            csvHeader = "Date;NetworkType;DownloadSpeed_Avg [KBit/s];DownloadSpeed_Best50 [KBit/s];DownloadVolume [Byte];ErrorCode;ErrorMessage;UploadSpeed_Avg [KBit/s];UploadSpeed_Best50 [KBit/s];UploadVolume [Byte];ErrorCode;ErrorMessage;icmp ping min [ms];icmp ping avg [ms];icmp ping max [ms];icmp ping stddev [ms];icmp ping packets send;icmp ping packets received;icmp ping packets lost [%];icmp ping totalduration [ms];";
            // Adds the five per-reply columns "icmp ping (1/5);" to "icmp ping (5/5);", which
            // getServerInfo fills or pads.
            for (int i = 1; i < 6; i++) {
                csvHeader += "icmp ping (" + i + "/5);";
            }
            csvHeader += "ErrorCode;ErrorMessage;http ping min [ms];http ping avg [ms];http ping max [ms];http ping stddev [ms];ErrorCode;ErrorMessage;website download [ms];website download volume [kByte];website url;ErrorCode;ErrorMessage;video load time[ms];video duration [ms];video stalls;video errors;Latitude;Longitude";
            time += dateFormat.format(startTime) + ";";
            // Network type 0 is written as "wifi"; otherwise the cellular type is named from
            // TelephonyManager. The two branches differ only in that column.
            if (engine.networkType == 0) {
                String wifi = "wifi";
                time += wifi + ";" + engine.dlClientAvg + ";" + engine.dlClientB50 + ";" + engine.downloadTransferred + ";" + formatErrorCode(downloadErrorCode) + ";" + downloadErrorMessage + ";" + engine.ulClientAvg + ";" + engine.ulClientB50 + ";" + engine.uploadTransferred + ";" + formatErrorCode(uploadErrorCode) + ";" + uploadErrorMessage + ";" + engine.icmpPingMin + ";" + engine.icmpPingAvg + ";" + engine.icmpPingMax + ";" + engine.icmpPingStd + ";" + getServerInfo() + formatErrorCode(httpPingErrorCode) + ";" + httpPingErrorMessage + ";" + engine.httpPingMin + ";" + engine.httpPingAvg + ";" + engine.httpPingMax + ";" + engine.httpPingStd + ";" + formatErrorCode(videoErrorCode) + ";" + videoErrorMessage + ";" + formatTestResult(engine.stopTime) + ";" + formatTestResult(engine.rateKb) + ";" + videoStalls + ";" + formatErrorCode(websiteErrorCode) + ";" + websiteErrorMessage + ";";
            } else {
                // Values 0 to 15 follow the TelephonyManager network type constants; any other
                // value becomes "invalid network type" plus the number.
                int networktype = CoreMediator.getTelephonyManager().getNetworkType();
                switch (networktype) {
                    case 1:
                        time += "GPRS";
                        break;
                    case 2:
                        time += "EDGE";
                        break;
                    case 3:
                        time += "UMTS";
                        break;
                    case 4:
                        time += "CDMA";
                        break;
                    case 5:
                        time += "EVDO 0";
                        break;
                    case 6:
                        time += "EVDO A";
                        break;
                    case 7:
                        time += "1xRTT";
                        break;
                    case 8:
                        time += "HSDPA";
                        break;
                    case 9:
                        time += "HSUPA";
                        break;
                    case 10:
                        time += "HSPA";
                        break;
                    case 11:
                        time += "IDEN";
                        break;
                    case 12:
                        time += "EVDO B";
                        break;
                    case 13:
                        time += "LTE";
                        break;
                    case 14:
                        time += "eHRPD";
                        break;
                    case 15:
                        time += "HSPA+";
                        break;
                    case 0:
                        time += "unknown";
                        break;
                    default:
                        time += "invalid network type " + networktype;
                }
                time += ";" + engine.dlClientAvg + ";" + engine.dlClientB50 + ";" + engine.downloadTransferred + ";" + formatErrorCode(downloadErrorCode) + ";" + downloadErrorMessage + ";" + engine.ulClientAvg + ";" + engine.ulClientB50 + ";" + engine.uploadTransferred + ";" + formatErrorCode(uploadErrorCode) + ";" + uploadErrorMessage + ";" + engine.icmpPingMin + ";" + engine.icmpPingAvg + ";" + engine.icmpPingMax + ";" + engine.icmpPingStd + ";" + getServerInfo() + formatErrorCode(httpPingErrorCode) + ";" + httpPingErrorMessage + ";" + engine.httpPingMin + ";" + engine.httpPingAvg + ";" + engine.httpPingMax + ";" + engine.httpPingStd + ";" + formatErrorCode(videoErrorCode) + ";" + videoErrorMessage + ";" + formatTestResult(engine.stopTime) + ";" + formatTestResult(engine.rateKb) + ";" + videoStalls + ";" + formatErrorCode(websiteErrorCode) + ";" + websiteErrorMessage + ";";
            }
            // Stays 0 unless both timestamps are positive; for example prepareTime 1500 and
            // startTime 1200 give 300.
            if (stats.prepareTime > 0 && stats.startTime > 0) {
                dns = stats.prepareTime - stats.startTime;
            }
            // Appends the video values, followed by latitude and longitude.
            resultRecord = time + dns + ";" + stats.getDuration2() + ";" + stats.isNearEnd() + ";" + stats.errorMessage;
            Location location = engine.getLocation();
            if (location != null) {
                resultRecord += ";" + location.getLatitude() + ";" + location.getLongitude();
            } else {
                // Without a location, both columns are filled with N/A so the column count stays
                // the same.
                resultRecord += ";" + "N/A" + ";" + "N/A";
            }
            NetworkUtils.writeLogFile(fileName, resultRecord, csvHeader, "speedtests");
        } catch (Exception e) {
            CoreMediator.logError(e);
        }
    }

    /**
     * Returns the ICMP columns: packets sent, received, loss and total time, then one column per
     * reply line, then one empty column per missing reply. For example, 5 sent and 3 received give
     * 3 reply columns plus 2 empty ones, so there are always five reply columns. On any exception
     * it returns nine "-1" columns, covering the same 4 plus 5 slots.
     */
    private String getServerInfo() {
        String serverInfo;
        try {
            serverInfo = engine.engPackets + ";" + engine.engReceived + ";" + engine.engLoss + ";" + engine.engTimeMs + ";";
            for (int i = 0; i < engine.engLines.length; i++)
                serverInfo = serverInfo + engine.engLines[i] + ";";
            // pad the columns of ping replies that were not received
            for (int i = 0; i < engine.engPackets - engine.engReceived; i++)
                serverInfo = serverInfo + ";";
        } catch (Exception e) {
            serverInfo = "" +
                    "-1;" + "-1;" + "-1;" + "-1;"
                    + "-1;" + "-1;" + "-1;" + "-1;"
                    + "-1;";
        }
        return serverInfo;
    }

    /**
     * Treats 0 as no result: writes "-1" when the engine says the website test should run,
     * otherwise "skipped"; any other value is written as a number.
     */
    private String formatTestResult(int s) {
        return (s == 0) ? (engine.shouldRunWeb() ? "-1" : "skipped") : String.valueOf(s);
    }

    /**
     * Early end after an error or abort: writes results and sends message 1 like finish, but does
     * not set finished.
     */
    private void reportResults() {
        writeResults();
        engine.handler.sendEmptyMessage(1);
        stopMonitoring();
    }

    /**
     * With speed tests enabled, either stops with status 3 and a toast when offline, or runs step
     * 1. With them disabled, it jumps to the website stage by posting 401 after one second.
     */
    private void checkNetwork() {
        if (Preferences.isSpeedtestEnabled()) {
            if (!NetworkUtils.isNetworkConnected()) {
                status = 3;
                appendStatus();
                Toast.makeText(context, "Please connect to a Network (Mobile/Wifi) to perform a Speed check", Toast.LENGTH_LONG).show();
                stopMonitoring();
            } else {
                engine.runStep(1);
            }
        } else {
            engine.handler.sendEmptyMessageDelayed(401, 1000);
        }
    }

    /**
     * Posts the event code to engine.handler after one second; zero or negative codes are ignored.
     */
    private void scheduleMessage(int what) {
        if (what > 0) {
            engine.handler.sendEmptyMessageDelayed(what, 1000);
        }
    }

    /**
     * Runs step 4, then finishes if the engine says the web test should not run while speed tests
     * are enabled. Otherwise it loads the engine's test page into an invisible WebView, held in a
     * RelativeLayout, whose PageTimingClient reports to engine.handler; event 400 tears this
     * WebView down.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void runWebsiteTest() {
        if (Preferences.isWebsiteTestEnabled()) {
            engine.runStep(4);
            if (!engine.shouldRunWeb() && Preferences.isSpeedtestEnabled()) {
                finish();
            } else {
                webContainer = new RelativeLayout(context);
                webView = new WebView(context);
                webView.setOnTouchListener(null);
                PageTimingClient webClient = new PageTimingClient(engine.handler);
                webView.setWebViewClient(webClient);
                webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
                // Cleared so the timed load is not served from an earlier cached copy.
                webView.clearCache(true);
                webContainer.addView(webView);
                webView.setVisibility(View.INVISIBLE);
                String url = engine.getTestPageUrl();
                // JavaScript is enabled only when the engine already has a result and engineering
                // mode is active.
                if (engine.getResult() != null && SpeedTest.isEngMode()) {
                    webView.getSettings().setJavaScriptEnabled(true);
                }
                webView.loadUrl(url);
            }
        } else if (Preferences.isVideoTestEnabled()) {
            // With the website test off, moves to the video stage (705) after one second, or
            // finishes when video is off too.
            engine.handler.sendEmptyMessageDelayed(705, 1000);
        } else {
            finish();
        }
    }

    /**
     * Closes the video stage: stops playback, hands the stats to the engine as videoResult, runs
     * step 7, drops any pending 700 so this does not run twice, then finishes.
     */
    private void initStatistics() {
        engine.captureEnvPost();
        stats.stop();
        engine.videoResult = stats;
        engine.runStep(7);
        engine.handler.removeMessages(700);
        finish();
    }

    /**
     * Index 0 always holds the engine error code; index 1 holds the message only when the run was
     * not aborted and the message is non-empty, otherwise "".
     */
    private String[] getResultPair() {
        String[] respCodePair = new String[2];
        respCodePair[0] = "" + engine.errorCode;
        if (!engine.aborted && engine.errorMsg != null && engine.errorMsg.length() > 0) {
            respCodePair[1] = "" + engine.errorMsg;
        } else {
            respCodePair[1] = "";
        }
        return respCodePair;
    }

    /**
     * Fills the HTTP ping columns from respCode and the video columns from lastError. A message is
     * stored only when non-empty, so an earlier message is kept otherwise.
     */
    private void collectHttpPingErrors() {
        if (engine.respCode != 0) {
            httpPingErrorCode = "" + engine.respCode;
            if (engine.errorMsg != null && engine.errorMsg.length() > 0) {
                httpPingErrorMessage = "" + engine.errorMsg;
            }
        }
        if (engine.lastError != 0) {
            videoErrorCode = "" + engine.lastError;
            if (engine.lastErrorMsg != null && engine.lastErrorMsg.length() > 0) {
                videoErrorMessage = "" + engine.lastErrorMsg;
            }
        }
    }

    @Override
    public final void onProgress(int event, int progress, int max) {
        switch (event) {
            case 10:
            case 101:
                checkNetwork();
                break;
            case 100:
                // Download done: an error or abort ends the whole run; otherwise 201 is posted
                // after one second, which runs step 2.
                if (engine.errorCode != 0 || engine.aborted) {
                    downloadErrorCode = getResultPair()[0];
                    downloadErrorMessage = getResultPair()[1];
                    reportResults();
                } else {
                    new StringBuilder("download: ").append(engine.dlSpeed);
                    scheduleMessage(201);
                }
                break;
            case 201:
                engine.runStep(2);
                break;
            case 200:
                // Upload done: the same rule, with success leading to 312 and step 5.
                if (engine.errorCode != 0 || engine.aborted) {
                    uploadErrorCode = getResultPair()[0];
                    uploadErrorMessage = getResultPair()[1];
                    reportResults();
                } else {
                    new StringBuilder("upload: ").append(engine.ulSpeed);
                    scheduleMessage(312);
                }
                break;
            case 312:
                engine.runStep(5);
                break;
            case 21:
                checkNetwork();
                break;
            case 300:
                // Because && binds tighter than ||, the run ends only when respCode and lastError
                // are both set, or on abort. A lone respCode is recorded and the chain continues
                // to the website stage.
                if (engine.respCode != 0 && engine.lastError != 0 || engine.aborted) {
                    collectHttpPingErrors();
                    reportResults();
                } else {
                    if (engine.respCode != 0) {
                        collectHttpPingErrors();
                    }
                    engine.handler.sendEmptyMessageDelayed(401, 1000);
                }
                break;
            case 310:
                // Message 310 is posted by PingTask after its results. Unless aborted, any
                // lastError is recorded and 301 is posted after 100 ms.
                if (engine.aborted) {
                    reportResults();
                } else {
                    if (engine.lastError != 0) {
                        collectHttpPingErrors();
                    }
                    engine.handler.sendEmptyMessageDelayed(301, 100);
                }
                break;
            case 401:
                runWebsiteTest();
                break;
            case 700:
                initStatistics();
                break;
            case 400:
                // The WebView is torn down before the outcome is checked, so it is released even
                // when the run ends here.
                if (webView != null) {
                    webView.setVisibility(View.INVISIBLE);
                    webContainer.removeView(webView);
                    webView.clearCache(true);
                    webView.clearHistory();
                    webView.destroy();
                    webView = null;
                }
                if (engine.errorCode != 0 || engine.aborted) {
                    websiteErrorCode = getResultPair()[0];
                    websiteErrorMessage = getResultPair()[1];
                    reportResults();
                    break;
                } else {
                    new StringBuilder("website: ").append(engine.stopTime);
                }
                if (Preferences.isVideoTestEnabled()) {
                    engine.handler.sendEmptyMessageDelayed(705, 1000);
                } else {
                    finish();
                }
                break;
            case 701:
                // With video enabled, a null result from startPlayback starts 500 ms polling
                // through 704 and skips finish. Otherwise any pending 700 is removed, step 7 runs
                // and the run finishes; with video disabled it finishes directly.
                if (Preferences.isVideoTestEnabled()) {
                    engine.captureEnvPre();
                    if (stats.startPlayback(engine.videoUrl, context) == null) {
                        engine.handler.sendEmptyMessageDelayed(704, 500);
                        break;
                    }
                    engine.handler.removeMessages(700);
                    engine.runStep(7);
                }
                finish();
                break;
            case 704:
                stats.recordSample();
                // Keeps sampling every 500 ms until checkTimeout returns true.
                if (!(stats.checkTimeout())) {
                    engine.handler.sendEmptyMessageDelayed(704, 500);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Appends the name of a known code 500 to 511, so "503" becomes "503 -
     * RO.ERROR_BAD_INPUT_STREAM". Strings shorter than two characters, unknown codes and
     * non-numeric text are returned unchanged; parse failures are caught.
     */
    private static String formatErrorCode(String respCode) {
        try {
            Map<Integer, String> codeMap = new HashMap<>();
            codeMap.put(500, "RO.ERROR_CANCEL_BY_USER");
            codeMap.put(501, "RO.ERROR_BAD_URL");
            codeMap.put(502, "RO.ERROR_CONNECTION_FAILED");
            codeMap.put(503, "RO.ERROR_BAD_INPUT_STREAM");
            codeMap.put(504, "RO.ERROR_BAD_OUTPUT_STREAM");
            codeMap.put(505, "RO.ERROR_TRANSMISSION_FAILED");
            codeMap.put(506, "RO.ERROR_PING_FAILED");
            codeMap.put(507, "RO.ERROR_WEB_LOAD");
            codeMap.put(508, "RO.ERROR_OPEN_CONN_FAILED");
            codeMap.put(509, "RO.ERROR_SET_REQUEST_FAILED");
            codeMap.put(510, "RO.ERROR_ZIP_DEFLATE_FAILED");
            codeMap.put(511, "RO.ERROR_GET_RES_CODE_FAILED");
            if (respCode.length() > 1) {
                int code = Integer.parseInt(respCode);
                if (codeMap.containsKey(code)) {
                    respCode += " - " + codeMap.get(code);
                }
            }
        } catch (Exception e) {
            StackTraceElement[] stackTrace = e.getStackTrace();
            new StringBuilder("Exception: ").append(e.getMessage()).append(": ").append(stackTrace[0]);
        }
        return respCode;
    }

    /**
     * In engineering mode, a negative trigger value is reset.
     */
    public static void ensureFlag() {
        if (isEngineeringMode() && Preferences.getSpeedtestTrigger() < 0) {
            Preferences.resetSpeedtestTrigger();
        }
    }

    /**
     * Returns true outside engineering mode, or when the trigger is positive. Otherwise the result
     * depends on the local hour: from 9:00 to 17:59 it returns true after calling
     * notifyTrafficWarnings, and at any other hour, for example 18:30, it returns false.
     */
    public static boolean shouldRunTest() {
        boolean forceNonEngineeringFlow = true;
        if (isEngineeringMode()) {
            boolean backgroundFlag = Preferences.getSpeedtestTrigger() > 0;
            if (!backgroundFlag) {
                Calendar calendar = Calendar.getInstance();
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                if (hour >= 9 && hour < 18) {
                    CoreMediator.getInstance().notifyTrafficWarnings();
                } else {
                    forceNonEngineeringFlow = false;
                }
            }
        }
        return forceNonEngineeringFlow;
    }

    /**
     * True only when both config flags are set and the SIM operator equals one of two fixed codes,
     * ignoring case. It returns false when there is no TelephonyManager or on an exception, which
     * is logged.
     */
    private static boolean isEngineeringMode() {
        CoreConfig settings = CoreMediator.getSettings();
        boolean engineeringFlow = settings.getBoolean("core.flag.engapp", false) && settings.getBoolean("core.flag.engmode", false);
        if (engineeringFlow) {
            try {
                TelephonyManager telephonyManager = CoreMediator.getTelephonyManager();
                if (telephonyManager != null) {
                    SimInfo info = Preferences.updateSimInfo(telephonyManager);
                    boolean isKnownOperatorSim = info.simOperator.equalsIgnoreCase("26202") || info.simOperator.equalsIgnoreCase("26209");
                    if (isKnownOperatorSim) {
                        return true;
                    }
                }
            } catch (Exception e) {
                CoreMediator.logError(e);
            }
        }
        return false;
    }

    /**
     * Resets the throttle taken by tryThrottleGate in start, and releases the wake lock only while
     * it is held, so a lock already released by finish is not released twice.
     */
    private void stopMonitoring() {
        if (tmService != null) {
            tmService.resetThrottle();
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
