/*
 * Keeps the stored app list in step when a package is installed. It reads the package name from
 * the broadcast's data URI and resolves its uid and label through PackageManager. AppDataList rows
 * already marked uninstalled that still hold that uid are detached by setting their uid to -1,
 * after their latest received and transmitted totals from AppLatestDataRepository are saved to
 * shared preferences. Rows matching the package or the uid are then revived with the new uid, name
 * and uninstall flag. A fresh row with zero totals is inserted only when none matched.
 */
package com.veldato.datalib.infoManagement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.veldato.datalib.DataLibApplication;
import com.veldato.datalib.database.greendao.AppDataList;
import com.veldato.datalib.database.greendao.AppLatestDataRegister;
import com.veldato.datalib.database.repository.AppDataListRepository;
import com.veldato.datalib.database.repository.AppLatestDataRepository;
import com.veldato.datalib.utils.Log;

import java.util.List;

public class PackageAddedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context receiverContext, Intent intent) {
        // The application-wide context is used for the repositories, preferences and
        // PackageManager, while the receiver's own context goes unused.
        Context context = DataLibApplication.appContext;
        Uri uri = intent.getData();
        String appname = "";
        int appuid = -1;

        if (uri != null) {
            // A URI such as "package:com.example.app" splits into ["package", "com.example.app"].
            // A bare "package:" yields one element because split drops trailing empty strings, and
            // the length check rejects it.
            String[] packageData = uri.toString().split(":");
            if (packageData.length > 1) {
                String packageName = packageData[1];
                AppDataListRepository appdatalistRepository = new AppDataListRepository(context);
                if (!packageName.equals("")) {
                    PackageManager packageManager = context.getPackageManager();
                    try {
                        try {

                            // getApplicationInfo throws if the package cannot be found, which
                            // sends control to the scan below. On success, appuid and appname come
                            // straight from the result.
                            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                            appuid = applicationInfo.uid;
                            appname = packageManager.getApplicationLabel(applicationInfo).toString();
                            Log.d("package added: " + packageName + "uid by simple aplication info");

                        } catch (Exception e) {
                            // Fall back to scanning the installed applications
                            List<ApplicationInfo> packagesInfo = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                            // The scan stops at the first application whose package name matches.
                            // If none matches, appuid stays -1 and appname stays empty.
                            if (packagesInfo != null) {
                                for (ApplicationInfo info : packagesInfo) {
                                    if (info.packageName.equals(packageName)) {
                                        appuid = info.uid;
                                        appname = packageManager.getApplicationLabel(info).toString();
                                        Log.d("package added: " + packageName + "uid by query");
                                        break;
                                    }
                                }
                            } else {
                                Log.e("PackageAddedReceiver onReceive - Error packages null");
                            }
                        }
                    } finally {

                        // The finally block runs whether or not either lookup succeeded, so
                        // everything below must cope with appuid still being -1.
                        List<AppDataList> uninstallApps = appdatalistRepository.getAllUninstallByUid(appuid);

                        AppLatestDataRepository appLatestDataRepository = new AppLatestDataRepository(context);
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                        if (uninstallApps.size() > 0) {
                            for (AppDataList app : uninstallApps) {
                                long receivedDataApp = 0;
                                long transmitDataApp = 0;
                                AppLatestDataRegister appLatestData = appLatestDataRepository.getApplicationLatestDataRegistry(app.getId());
                                if (appLatestData != null) {
                                    receivedDataApp = appLatestData.getReceived();
                                    transmitDataApp = appLatestData.getTransmit();
                                }
                                // The key is rewritten on every pass, so with several rows only
                                // the last row's "received:transmit" pair survives; totals 800 and
                                // 300 leave "800:300". A row with no latest-data record stores
                                // "0:0".
                                prefs.edit().putString("app_added_dataLib", String.valueOf(receivedDataApp) + ":" + String.valueOf(transmitDataApp)).apply();
                                // Clearing the uid unbinds the uninstalled row, so the uid can be
                                // claimed by the newly installed package below.
                                app.setUid(-1);
                            }
                            appdatalistRepository.updateAll(uninstallApps);
                        }


                        AppDataList app = appdatalistRepository.getAppByPackageName(packageName);
                        // listed records whether some row already represents this package, and
                        // that decides at the end whether a new row is inserted.
                        boolean listed = app != null;

                        // Rows are revived only when a real uid was found. With appuid -1, an
                        // existing row for the package is left untouched.
                        if (!packageName.equals("") && appuid != -1) {

                            List<AppDataList> appsList = appdatalistRepository.getAllInstallAppByUid(appuid);

                            if (app != null) {
                                app.setUid(appuid);
                                app.setUninstall(false);
                                appdatalistRepository.update(app);
                            }

                            // Installed rows sharing the uid are relabelled with this package's
                            // name and label. Their presence alone counts as listed, even if no
                            // row carried the package name.
                            if (appsList.size() > 0) {
                                for (AppDataList applist : appsList) {
                                    applist.setUid(appuid);
                                    applist.setPackageName(packageName);
                                    applist.setName(appname);
                                    applist.setUninstall(false);
                                }
                                appdatalistRepository.updateAll(appsList);
                                listed = true;
                            }
                        }
                        if (!listed) {
                            // A new row starts with checkApp true and all four traffic totals at
                            // zero. When the uid could not be resolved, it is stored with uid -1
                            // and an empty name.
                            app = new AppDataList();
                            app.setUid(appuid);
                            app.setPackageName(packageName);
                            app.setName(appname);
                            app.setCheckApp(true);
                            app.setTotalMobile(0);
                            app.setTotalMobileRoaming(0);
                            app.setTotalWifi(0);
                            app.setTotalWifiRoaming(0);
                            app.setUninstall(false);
                            long id = appdatalistRepository.insert(app);
                            app.setId(id);
                        }

                    }

                }
            } else {
                Log.e("PackageRemovedReceiver onReceive - Error packageData.length <= 1");
            }
        } else {
            Log.e("PackageRemovedReceiver onReceive - Error uri null");
        }
    }
}
