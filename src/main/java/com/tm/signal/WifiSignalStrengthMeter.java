/*
 * Receives Wi-Fi broadcasts and reacts only to the RSSI_CHANGED and STATE_CHANGE actions: when
 * wifiManager reports connection info and the static listener is set, it fetches the scan results.
 * Any exception raised while handling the broadcast is passed to CoreMediator.logError.
 */
package com.tm.signal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tm.android.IWifiManager;
import com.tm.monitoring.CoreMediator;

public final class WifiSignalStrengthMeter extends BroadcastReceiver {
    IWifiManager wifiManager;
    private static OnVariableChangeListenerMS listener;

    public interface OnVariableChangeListenerMS {
    }

    public interface OnVariableChangeListener {
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            if (intent.getAction().equals("android.net.wifi.RSSI_CHANGED") || intent.getAction().equals("android.net.wifi.STATE_CHANGE")) {
                if (this.wifiManager.getConnectionInfo() != null && listener != null) {
                    this.wifiManager.getScanResults();
                }
            }
        } catch (Exception e) {
            CoreMediator.logError(e);
        }
    }
}
