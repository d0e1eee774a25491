/*
 * Runs a sticky background service that, on each start, can reset per-app data thresholds from
 * current qtaguid counts and then requests a data check. When the library is configured and the
 * stored SDK level is below the running one, it first migrates every app's mobile and wifi
 * registers, reruns the device and API check and rebuilds the network baselines, and only then
 * saves the new SDK level. The manual check is requested by a broadcast to DataReceiver.
 */
package com.veldato.datalib.infoManagement;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.veldato.datalib.DataLibApplication;
import com.veldato.datalib.database.greendao.AppDataList;
import com.veldato.datalib.database.repository.AppDataListRepository;
import com.veldato.datalib.database.repository.AppDataRegisterRepository;
import com.veldato.datalib.database.repository.AppLatestDataRepository;
import com.veldato.datalib.infoMonitors.XtQtaquidMonitor;
import com.veldato.datalib.utils.Log;

import java.util.List;

public class ObserversLauncherService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("ObserverLauncher-onCreate");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The static application context is set before any other step, because the helpers below
        // read it instead of the service context.
        DataLibApplication.appContext = getApplicationContext();
        // With START_STICKY the system may restart the service with a null intent, so both the
        // intent and its extras are checked.
        if (intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("resetThresholdDataPerApp")) {
            resetThresholdDataPerApp(DataLibApplication.appContext);
        }
        launchDataServiceAndUpdateAlarm();
        return Service.START_STICKY;
    }

    private void resetThresholdDataPerApp(Context context) {
        XtQtaquidMonitor xtQtaquidMonitor = new XtQtaquidMonitor();
        AppLatestDataRepository latestRepository = new AppLatestDataRepository(context);
        // New thresholds come from the current mobile and wifi per-uid maps read by a fresh
        // XtQtaquidMonitor.
        latestRepository.setDafaultMobileThresshold(xtQtaquidMonitor.getMobileDataPerApp());
        latestRepository.setDafaultWifiThresshold(xtQtaquidMonitor.getWifiDataPerApp());
    }

    @SuppressLint("CommitPrefEdits")
    private void launchDataServiceAndUpdateAlarm(){
        Context context = DataLibApplication.appContext;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean configured = preferences.getBoolean("configured_dataLib", false);
        if (configured) {
            int systemV1 = preferences.getInt("systemV1_dataLib", 0);
            // Example: a stored 0 on a first run, or 28 after moving to SDK 30, enters this block;
            // once 30 is saved, the block is skipped until the next change.
            if (systemV1 < Build.VERSION.SDK_INT) {
                AppDataRegisterRepository appDataRegisterRepository = new AppDataRegisterRepository(context);
                AppDataListRepository appDataListRepository = new AppDataListRepository(context);
                List<AppDataList> appList = appDataListRepository.getAll();
                for (AppDataList appdatalist : appList) {
                    appDataRegisterRepository.updateRegisterMigration(appdatalist.getId(), "mobile");
                    appDataRegisterRepository.updateRegisterMigration(appdatalist.getId(), "wifi");
                }
                // Initialize new api and device check
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                CheckDeviceAndApi checkDeviceAndApi = new CheckDeviceAndApi(sharedPreferences);
                checkDeviceAndApi.initApiDeviceCheck();
                // Initialize data stats when the Android version has changed
                InitNetworkStats initNetworkStats = new InitNetworkStats(context);
                initNetworkStats.initConfig();
                // Saved after the migration and rebuild, with commit writing synchronously, so a
                // crash before this point makes the next start repeat the work.
                preferences.edit().putInt("systemV1_dataLib", Build.VERSION.SDK_INT).commit();
            }
            Intent dataIntent = new Intent(context, DataReceiver.class);
            // The action is the stored package name with .DATA_SERVICE_MANUAL_CHECK appended.
            dataIntent.setAction(preferences.getString("app_package_name_dataLib", "") + ".DATA_SERVICE_MANUAL_CHECK");
            context.sendBroadcast(dataIntent);
        }
    }
}
