/*
 * Runs one timed HTTP GET download on the calling thread. It samples elapsed time and device-wide
 * received bytes into the meter at five setup stages, and logs every read to the callback. The
 * outer loop makes at most one pass, because each path either breaks on a failure or clears
 * running at its end. A failure stores a stage code (501 URL, 502 connect, 503 input stream, 505
 * read) together with the exception message. recordError is then called once on every exit, with
 * code 0 and an empty message after a clean pass. cancel works through the same fields: it clears
 * running and closes the stream and the connection.
 */
package com.tm.speedtest;

import android.net.TrafficStats;
import android.os.SystemClock;

import com.tm.monitoring.CoreMediator;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DownloadTask extends SpeedTestTask {

    /**
     * Receives stage samples 0 to 4 as pairs of elapsed milliseconds and total received bytes,
     * plus the checkProgress poll and the final error report.
     */
    private final SpeedCollector meter;
    /**
     * Gets one record per read: interval start, interval end and byte count, which is -1 for the
     * read that reaches end of stream.
     */
    private final SpeedCollector.Channel callback;
    private final String url;
    private boolean running;
    /**
     * Held in fields, not locals, so that cancel can close them while run is reading.
     */
    private InputStream inputStream;
    private HttpURLConnection connection;

    public DownloadTask(SpeedCollector meter, SpeedCollector.Channel callback, String url) {
        this.running = true;
        this.inputStream = null;
        this.connection = null;
        this.meter = meter;
        this.callback = callback;
        this.url = url;
    }

    @Override
    public final void run() {
        Thread thread = Thread.currentThread();
        int loaded = 0;
        String errorMsg = "";
        // 131072 bytes, which is 128 KiB per read call.
        byte[] buffer = new byte[131072];

        while (true) {
            if (thread.isInterrupted() || !this.running) {
                break;
            }
            long start = SystemClock.elapsedRealtime();
            // TrafficStats counts bytes received by the whole device, so any other traffic during
            // the test also shows up in these samples.
            long loadedBefore = TrafficStats.getTotalRxBytes();
            this.meter.addSampleAt(0, start, loadedBefore);

            URL urlObj;
            try {
                urlObj = new URL(this.url);
                long rxBytes = TrafficStats.getTotalRxBytes();
                long now = SystemClock.elapsedRealtime();
                this.meter.addSampleAt(1, now, rxBytes);
            } catch (Exception ex) {
                errorMsg = ex.getMessage();
                this.running = false;
                // Each setup stage has its own code; SpeedTestManager.formatErrorCode turns 501
                // into RO.ERROR_BAD_URL for the results file.
                loaded = 501;
                break;
            }

            try {
                this.connection = (HttpURLConnection) urlObj.openConnection();
                this.connection.setRequestMethod("GET");
                long rxBytes = TrafficStats.getTotalRxBytes();
                long now = SystemClock.elapsedRealtime();
                // Taken just before connect, so the connect time lies between samples 2 and 3.
                this.meter.addSampleAt(2, now, rxBytes);
                this.connection.connect();
            } catch (Exception ex) {
                errorMsg = ex.getMessage();
                this.running = false;
                loaded = 502;
                break;
            }

            try {
                long rxBytes = TrafficStats.getTotalRxBytes();
                long now = SystemClock.elapsedRealtime();
                now = SystemClock.elapsedRealtime();
                this.meter.addSampleAt(3, now, rxBytes);
                // getInputStream waits for the response headers, and samples 3 and 4 bracket that
                // wait.
                this.inputStream = this.connection.getInputStream();
                rxBytes = TrafficStats.getTotalRxBytes();
                now = SystemClock.elapsedRealtime();
                this.meter.addSampleAt(4, now, rxBytes);
            } catch (Exception ex) {
                errorMsg = ex.getMessage();
                this.running = false;
                loaded = 503;
                break;
            }

            try {
                long readStart = SystemClock.elapsedRealtime();
                int bytesRead = this.inputStream.read(buffer);
                long readEnd = SystemClock.elapsedRealtime();
                // The first read gets its own record; each later record starts at the time taken
                // just before its read.
                this.callback.addRecord(readStart, readEnd, bytesRead);

                // Stops at end of stream or on a zero-length read, on interrupt or cancel, or when
                // checkProgress returns true; none of these sets an error code.
                while (bytesRead > 0 && !thread.isInterrupted() && this.running) {
                    readEnd = SystemClock.elapsedRealtime();
                    bytesRead = this.inputStream.read(buffer);
                    long nextEnd = SystemClock.elapsedRealtime();
                    this.callback.addRecord(readEnd, nextEnd, bytesRead);
                    if (this.meter.checkProgress()) {
                        break;
                    }
                }
            } catch (Exception ex) {
                errorMsg = ex.getMessage();
                this.running = false;
                loaded = 505;
                break;
            }

            try {
                // Close failures are ignored, and nulling the field keeps cancel from closing the
                // stream a second time.
                if (this.inputStream != null) {
                    this.inputStream.close();
                    this.inputStream = null;
                }
            } catch (Exception ex) {
            }

            if (this.connection != null) {
                try {
                    this.connection.disconnect();
                } catch (Exception ex) {
                    CoreMediator.logError(ex);
                }

                this.connection = null;
            }

            // Ends the outer loop after one clean pass.
            this.running = false;
        }

        // If the thread is interrupted before the first pass, this reports code 0 and an empty
        // message without any download.
        this.meter.recordError(loaded, errorMsg);
    }

    @Override
    public final void cancel() {
        // Cleared first so that the read loop stops at its next check even if the closing below
        // fails.
        this.running = false;

        try {
            if (this.inputStream != null) {
                this.inputStream.close();
                this.inputStream = null;
            }
        } catch (Exception ex) {
        }

        if (this.connection != null) {
            try {
                this.connection.disconnect();
                this.connection = null;
            } catch (Exception ex) {
            }
        }

    }
}
