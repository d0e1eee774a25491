/*
 * Downloads the speed test configuration JSON from the configured base URL, passes a valid server
 * list to CoreMediator and forwards any data notice to the handler. Progress is signalled with
 * repeated 1001 messages. A delayed 1000 message is sent last on every path.
 */
package com.tm.speedtest;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SpeedTestConfigTask extends SpeedTestTask {
    private final Handler handler;
    com.tm.monitoring.CoreMediator monitor;

    public SpeedTestConfigTask(Handler handler) {
        this.handler = handler;
        this.monitor = com.tm.monitoring.CoreMediator.getInstance();
    }

    @Override
    public final void run() {
        com.tm.monitoring.CoreConfig settings = com.tm.monitoring.CoreMediator.getSettings();
        // The path comes from the setting core.location.cfg.speedtest, falling back to
        // speedtest/speed_test_v01.txt.
        String cfgUrl = settings.getCfgUrl() + "/mobile_clients/configs/" +
                settings.getConfigString("core.location.cfg.speedtest", "speedtest/speed_test_v01.txt");

        handler.sendEmptyMessage(1001);
        byte[] data = com.tm.util.CodecUtils.toBytesWithMode(cfgUrl, 5000);
        handler.sendEmptyMessage(1001);

        if (data.length == 0) {
            com.tm.monitoring.CoreMediator.logError(new Exception("Invalid speedtest server config length."));
        } else {
            try {
                JSONObject json = com.tm.monitoring.CoreMediator.parseJsonBytes(data);

                if (json.has("speedtest_server_url")) {
                    // 1001 is sent whether or not the list passes validation. An invalid list
                    // leaves the stored servers unchanged.
                    if (hasValidServerUrls(json)) {
                        monitor.updateSpeedTestServers(json);
                    }
                    handler.sendEmptyMessage(1001);
                } else {
                    com.tm.monitoring.CoreMediator.logError(new Exception("Can't update speedtest server config."));
                    handler.sendEmptyMessage(1001);
                }

                if (json.has("speedtest_data_notif")) {
                    Bundle msgData = new Bundle();
                    // The whole JSON document goes into the bundle, not only the notice field.
                    msgData.putString("SPEEDTEST_DISCLAIMER_TEXT", json.toString());

                    Message msg = new Message();
                    msg.what = 2000;
                    msg.setData(msgData);
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                com.tm.monitoring.CoreMediator.logError(e);
            }
        }

        // Sent 500 ms later on every path, including after errors.
        handler.sendEmptyMessageDelayed(1000, 500L);
    }

    /**
     * Returns true only when the array is non-empty and every entry splits on ';' into at least
     * four fields. "a;b;c;d" passes, but "a;b;c;" fails because split drops the trailing empty
     * field. A missing or non-array value is logged and gives false.
     */
    private static boolean hasValidServerUrls(JSONObject json) {
        boolean result = false;
        try {
            JSONArray urlArray = json.getJSONArray("speedtest_server_url");
            int len = urlArray.length();
            String[] urls = new String[len];
            for (int i = 0; i < urls.length; i++) {
                urls[i] = urlArray.getString(i);
            }

            if (urls.length != 0) {
                for (int i = 0; i < urls.length; i++) {
                    String[] parts = urls[i].split(";");
                    if (parts == null || parts.length == 0 || parts.length < 4) {
                        return false;
                    }
                }
                result = true;
            }
        } catch (Exception e) {
            com.tm.monitoring.CoreMediator.logError(e);
        }
        return result;
    }

    @Override
    public final void cancel() {
        // No-op
    }
}
