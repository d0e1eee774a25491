/*
 * Runs one HTTP GET through a SpeedTestConnection as a measured test, in steps: parse the URL,
 * connect, send the request and read and parse the headers, then read the body. Each step runs
 * only if all earlier ones succeeded, and a failure records its own error code and the exception
 * message. A timing sample is posted whenever a connection object exists, and a final result code
 * is always posted.
 */
package com.tm.speedtest;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.tm.monitoring.CoreMediator;
import com.tm.util.NetworkUtils;

import java.net.URL;

public final class HttpTestTask extends SpeedTestTask {
    private boolean running;
    private final Handler handler;
    private String url;

    public HttpTestTask(Handler handler, String url) {
        this.running = true;
        this.handler = handler;
        this.url = url;
    }

    @Override
    public final void run() {
        SpeedTestConnection conn = null;
        int statusCode = 0;
        int errorCode = 0;
        String errorMsg = "";

        // running is checked only here, so cancel has an effect only if it is called before this
        // point.
        if (running) {
            URL parsedUrl = null;
            try {
                parsedUrl = new URL(url);
            } catch (Exception e) {
                errorCode = 501;
                errorMsg = e.getMessage();
            }

            if (parsedUrl != null) {
                conn = new SpeedTestConnection(parsedUrl);
                try {
                    conn.connect();
                } catch (Exception e) {
                    errorCode = 502;
                    errorMsg = e.getMessage();
                }
            }

            // errorCode stays 0 only while every earlier step has succeeded, so each later step is
            // skipped after the first failure.
            if (conn != null && errorCode == 0) {
                try {
                    conn.sendRequest();
                    conn.readHeaders();
                    conn.parseHeaders();
                } catch (Exception e) {
                    errorCode = 503;
                    errorMsg = e.getMessage();
                }
            }

            if (conn != null && errorCode == 0) {
                try {
                    conn.readContent();
                } catch (Exception e) {
                    errorCode = 504;
                    errorMsg = e.getMessage();
                }
            }

            if (conn != null && errorCode == 0) {
                statusCode = conn.response.statusCode;
                running = false;
            }
        }

        // conn exists whenever the URL parsed, so a failed connect or read still yields a sample
        // that carries its error. close runs first because buildResult takes endTime from it.
        if (conn != null) {
            conn.close();
            PingSample result = conn.buildResult(errorCode, errorMsg);
            result.dataState = NetworkUtils.getDataState();
            result.roamingState = NetworkUtils.isRoaming() ? 1 : 0;
            final NetworkInfo active = ((ConnectivityManager) CoreMediator.getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // The active network's extra info, when present, is stored as apn; roaming is stored
            // as 1 or 0.
            if (active != null && active.getExtraInfo() != null) {
                result.apn = active.getExtraInfo();
            }
            try {
                // The sample is posted 30000 ms (30 s) after the test ends, and this thread blocks
                // until then.
                Thread.sleep(30000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handler.obtainMessage(322, result).sendToTarget();
        }

        int resultCode = 40;
        // The code is 0 only when no step failed and the status is 200 or 304; 304 can come back
        // because the request carries If-Modified-Since. In every other case it is 40.
        if (errorCode <= 0 && (statusCode == 200 || statusCode == 304)) {
            resultCode = 0;
        }
        handler.obtainMessage(911, Integer.valueOf(resultCode)).sendToTarget();
    }

    @Override
    public final void cancel() {
        running = false;
    }
}
