/*
 * Handles each start intent on the IntentService worker thread. On the first run it records a
 * flag, then runs the device and API checks and the network stats setup. On every run it refreshes
 * usage through PhoneDataListener.
 */
package com.veldato.datalib.infoManagement;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.veldato.datalib.infoMonitors.PhoneDataListener;

/**
 * Initializes the network stats on first run and updates the data usage records.
 */
public class DataIntentService extends IntentService {

    public DataIntentService() {
        super("DataIntentService");
    }

    @Override
    @SuppressLint("CommitPrefEdits")
    protected void onHandleIntent(Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        if(!prefs.getBoolean("init_network_stats_configured_dataLib",false)){
            // The flag is committed before the setup runs, so later intents skip the setup even if
            // it throws.
            prefs.edit().putBoolean("init_network_stats_configured_dataLib",true).commit();
            new CheckDeviceAndApi(prefs).initApiDeviceCheck();
            new InitNetworkStats(this.getApplicationContext()).initConfig();
        }
        PhoneDataListener phoneDataListener = new PhoneDataListener(this.getApplicationContext());
        phoneDataListener.updateData();
    }

}
