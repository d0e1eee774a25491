/*
 * Resolves a uid to an app name and a package name through PackageManager, then finds or creates
 * the matching AppDataList row through AppDataListRepository. A second helper maps a connection
 * type string to a numeric code. The repository is built anew from the given Context on each call,
 * and the row is looked up by package name, not by uid.
 */
package com.veldato.datalib.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.veldato.datalib.database.greendao.AppDataList;
import com.veldato.datalib.database.repository.AppDataListRepository;

import java.util.List;

public class CommonMethods {

    public static AppDataList getPackageName(Context context, int newUid, boolean optionReturned) {
        // Both names start as the uid in text, e.g. "10123", and keep that value when neither
        // lookup below finds the uid.
        String appName = "" + newUid;
        String packageName = "" + newUid;
        PackageManager pm = context.getPackageManager();
        AppDataListRepository appDataListRepository = new AppDataListRepository(context);
        String[] packages = pm.getPackagesForUid(newUid);
        if (packages != null && packages.length != 0) {
            try {
                // Only the first package sharing this uid is used; if its label can't be read, the
                // package name itself becomes the app name.
                ApplicationInfo app = pm.getApplicationInfo(packages[0], 0);
                appName = pm.getApplicationLabel(app).toString();
            } catch (Exception e) {
                appName = packages[0];
                e.printStackTrace();
            }
            packageName = packages[0];
        } else {
            //TRY GET APP NAME ANOTHER WAY
            List<ApplicationInfo> packagesList = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            // Scans the installed applications for one with this uid and stops at the first match.
            if (packagesList != null) {
                for (ApplicationInfo packageInfo : packagesList) {
                    if (packageInfo.uid == newUid) {
                        appName = packageInfo.name;
                        packageName = packageInfo.packageName;
                        break;
                    }
                }
            }
        }
        AppDataList appdatalist = appDataListRepository.getAppByPackageName(packageName);
        // A new row starts checked, not uninstalled and with all four totals at zero; the id
        // returned by insert is copied back, so the caller receives an object that matches the
        // stored row.
        if (appdatalist == null) {
            appdatalist = new AppDataList();
            appdatalist.setUid(newUid);
            appdatalist.setPackageName(packageName);
            appdatalist.setName(appName);
            appdatalist.setCheckApp(true);
            appdatalist.setTotalMobile(0L);
            appdatalist.setTotalMobileRoaming(0L);
            appdatalist.setTotalWifi(0L);
            appdatalist.setTotalWifiRoaming(0L);
            appdatalist.setUninstall(false);
            long appid = appDataListRepository.insert(appdatalist);
            appdatalist.setId(appid);
        } else {
            // With optionReturned false an existing row yields null, so the caller can tell an
            // already known app (null) from a freshly inserted one (non-null).
            if (!optionReturned) {
                appdatalist = null;
            }
        }
        return appdatalist;
    }

    /**
     * Maps the four type keys to 1 mobile, 2 mobile roaming, 3 wifi and 4 wifi roaming, and any
     * other string to 0; a null type throws NullPointerException because a switch on a String
     * calls its hashCode.
     */
    public static int parseIntTypes(String type) {
        switch (type) {
            case PreferencesFields.KEY_MOBILE:
                return 1;
            case PreferencesFields.KEY_ROAMING_MOBILE:
                return 2;
            case PreferencesFields.KEY_WIFI:
                return 3;
            case PreferencesFields.KEY_ROAMING_WIFI:
                return 4;
            default:
                return 0;
        }
    }
}
