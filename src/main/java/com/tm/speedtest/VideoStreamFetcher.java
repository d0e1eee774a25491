/*
 * Fetches a page over HTTP GET on the calling thread with a fixed browser User-Agent and reads the
 * whole body as text. It extracts the comma-separated entries of the url_encoded_fmt_stream_map
 * value, picks one with StreamInfo.selectByItag for the preferred video resolution, and posts it
 * to the handler as message 706. A malformed URL sets code 501 in the constructor, and run then
 * does nothing and posts nothing. Each later stage catches its own exception and the following
 * stages still run, so errorCode and errorMessage end up holding the last failing stage. Message
 * 706 is posted even then, built from whatever body was read.
 */
package com.tm.speedtest;

import android.os.Handler;
import android.os.Message;

import com.tm.d.prefs.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class VideoStreamFetcher extends SpeedTestTask {
    /**
     * Read chunk of 128 bytes; the body is collected in a ByteArrayOutputStream.
     */
    private final byte[] buffer;
    private final String urlString;
    private final Handler handler;
    /**
     * Stays empty unless the whole body is read without an exception, in which case parseStreamMap
     * finds no key and returns an empty list.
     */
    private StringBuilder responseBody;
    private boolean isValid;
    private HttpURLConnection connection;
    private InputStream inputStream;
    private int errorCode;
    private String errorMessage;
    private URL url;

    public VideoStreamFetcher(Handler handler, String urlString) {
        this.isValid = true;
        this.connection = null;
        this.inputStream = null;
        this.errorCode = 0;
        this.url = null;
        this.handler = handler;
        this.urlString = urlString;
        this.buffer = new byte[128];
        this.responseBody = new StringBuilder();
        this.errorMessage = "";
        try {
            this.url = new URL(this.urlString);
        } catch (MalformedURLException e) {
            this.isValid = false;
            this.errorCode = 501;
            this.errorMessage = e.getMessage();
        }
    }

    @Override
    public final void run() {
        Thread thread = Thread.currentThread();
        System.currentTimeMillis();
        // Skips everything, including the message, when the thread is interrupted, cancel has run,
        // or the URL was invalid.
        if (thread != null && !thread.isInterrupted() && this.isValid) {
            System.currentTimeMillis();
            try {
                this.connection = (HttpURLConnection) this.url.openConnection();
            } catch (Exception e) {
                this.isValid = false;
                this.errorCode = 508;
                this.errorMessage = e.getMessage();
            }
            try {
                this.connection.setRequestMethod("GET");
            } catch (Exception e) {
                this.isValid = false;
                this.errorCode = 509;
                this.errorMessage = e.getMessage();
            }
            try {
                this.connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.64 Safari/537.31");
            } catch (Exception e) {
                this.isValid = false;
                this.errorCode = 502;
                this.errorMessage = e.getMessage();
            }

            try {
                this.connection.connect();
            } catch (Exception e) {
                this.isValid = false;
                this.errorCode = 502;
                this.errorMessage = e.getMessage();
            }
            try {
                this.connection.getResponseCode();
            } catch (Exception e) {
                this.isValid = false;
                this.errorCode = 511;
                this.errorMessage = e.getMessage();
            }
            System.currentTimeMillis();

            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                this.inputStream = this.connection.getInputStream();
                int bytesRead1 = this.inputStream.read(this.buffer);
                // Reads until read returns -1 at end of stream, or 0.
                while (bytesRead1 > 0) {
                    byteArrayOutputStream.write(this.buffer, 0, bytesRead1);
                    bytesRead1 = this.inputStream.read(this.buffer);
                }
                byteArrayOutputStream.flush();

                // ByteArrayOutputStream.toString decodes with the platform default charset.
                this.responseBody = new StringBuilder(byteArrayOutputStream.toString());
            } catch (Exception e) {
                this.isValid = false;
                this.errorCode = 503;
                this.errorMessage = e.getMessage();
            }
            List<StreamInfo> streamInfos = this.parseStreamMap();
            StreamInfo hashMap = StreamInfo.selectByItag(streamInfos, Preferences.getVideoResolution());
            // Sent whether or not the earlier stages failed, so the receiver gets whatever
            // selectByItag returns for the parsed list.
            Message msg = this.handler.obtainMessage(706, hashMap);
            msg.sendToTarget();
        }

        System.currentTimeMillis();
    }

    @Override
    public final void cancel() {
        // run checks isValid only at its start, so stopping a transfer already in progress relies
        // on the close and disconnect below.
        this.isValid = false;
        if (this.inputStream != null) {
            try {
                this.inputStream.close();
            } catch (Exception ignored) {
            }
        }

        if (this.connection != null) {
            this.connection.disconnect();
        }
    }

    // splits the comma separated entries of the stream map value in the page source
    private List<StreamInfo> parseStreamMap() {
        List<StreamInfo> results = new ArrayList<StreamInfo>();
        String tmp1 = "url_encoded_fmt_stream_map";
        // Without the key, the result is an empty list.
        int start = this.responseBody.indexOf(tmp1);
        if (start == -1) {
            return results;
        }
        // The match of quote, colon, space, quote plus 3 puts p on the quote that opens the value;
        // e is the next quote at least 10 characters further on.
        int p = responseBody.indexOf("\": \"", start) + 3;
        int e = responseBody.indexOf("\"", p + 10);
        int tmp2;
        for (; p < e && p != -1; p = tmp2) {
            // Each entry runs from p up to the next comma found at least 10 characters ahead, and
            // the following entry starts at that comma; without a further comma, the entry ends at
            // e and the loop stops.
            tmp2 = responseBody.indexOf(",", p + 10);
            StreamInfo item = StreamInfo.parseStreamInfo(tmp2 >= 0 ? responseBody.substring(p, tmp2) : responseBody.substring(p, e));

            results.add(item);
            if (tmp2 == -1) {
                break;
            }
        }
        return results;
    }
}
