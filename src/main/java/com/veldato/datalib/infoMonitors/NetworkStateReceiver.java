/*
 * Runs on each connectivity broadcast. When the network-info extra reports CONNECTED and the
 * "configured_dataLib" preference is set, it sends a DataReceiver broadcast asking for a manual
 * data check. Whatever happens, including exceptions, the finally block records the current
 * roaming flag.
 */
package com.veldato.datalib.infoMonitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.veldato.datalib.DataLibApplication;
import com.veldato.datalib.infoManagement.DataReceiver;

public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (ni != null) {
                if (ni.getState().equals(NetworkInfo.State.CONNECTED)) {
                    boolean configured=preferences.getBoolean("configured_dataLib",false);
                    if (configured) {
                        Intent changeNetworkIntent = new Intent(context, DataReceiver.class);
                        // The action is the stored package name followed by
                        // ".DATA_SERVICE_MANUAL_CHECK". If no package name is stored, the action
                        // is just ".DATA_SERVICE_MANUAL_CHECK".
                        changeNetworkIntent.setAction(preferences.getString("app_package_name_dataLib", "") + ".DATA_SERVICE_MANUAL_CHECK");
                        context.sendBroadcast(changeNetworkIntent);
                    }
                }
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        } finally {
            // This line is in finally, so the roaming preference is refreshed even when the extras
            // are missing or the cast fails.
            preferences.edit().putBoolean("last_type_roaming_dataLib", DataLibApplication.isRoaming(context)).apply();
        }
    }
}
