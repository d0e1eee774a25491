/*
 * Measures HTTP round trips by running up to five request cycles against one URL. Each cycle uses
 * a new SpeedTestConnection that connects, sends, reads and parses headers, reads the body and
 * closes. Each completed cycle adds its buildResult object to a list, while a failure in any stage
 * ends the series without adding that cycle. The list, holding zero to five items, is posted to
 * the handler as message 313, followed by message 310 after 100 ms; the constructor posts 311.
 */
package com.tm.speedtest;

import android.os.Handler;
import android.os.Message;

import java.net.URL;
import java.util.ArrayList;

public final class PingTask extends SpeedTestTask {
    private final String url;
    private final int pingCount;
    private boolean running;
    private final Handler handler;

    public PingTask(Handler handler, String url) {
        this.running = true;
        this.handler = handler;
        this.url = url;
        this.pingCount = 5;
        this.handler.sendEmptyMessage(311);
    }

    @Override
    public final void run() {
        ArrayList<Object> items = new ArrayList<Object>(5);

        // Checked before each cycle, so cancel stops further cycles but not the one in progress.
        for (int i = 0; this.running && i < this.pingCount; ++i) {
            URL url;
            try {
                url = new URL(this.url);
            } catch (Exception ex) {
                ex.getMessage();
                break;
            }

            SpeedTestConnection conn = new SpeedTestConnection(url);

            try {
                conn.connect();
            } catch (Exception ex) {
                ex.getMessage();
                break;
            }

            try {
                conn.sendRequest();
                conn.readHeaders();
                conn.parseHeaders();
            } catch (Exception ex) {
                ex.getMessage();
                break;
            }

            try {
                conn.readContent();
            } catch (Exception ex) {
                ex.getMessage();
                break;
            }

            conn.close();
            Object item = conn.buildResult(0, "");
            items.add(item);
        }

        Message msg = this.handler.obtainMessage(313, items);
        msg.sendToTarget();
        this.handler.sendEmptyMessageDelayed(310, 100);
    }

    @Override
    public final void cancel() {
        this.running = false;
    }
}
