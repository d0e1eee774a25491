/*
 * Sets up shared process state when the app starts: it starts the Facebook SDK and Crashlytics
 * through Fabric, loads one typeface, reads the three usage limits from default shared
 * preferences, creates a DataLib and initialises an ROContext. Other code reads the results
 * through public static fields. The class also holds one lazily created greenDAO session for the
 * database. Its helpers write the limit preferences that onCreate reads, decide whether the device
 * is roaming, and turn numeric type codes into type names.
 */
package com.albelio.datamanagermonitor;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.FacebookSdk;
import com.albelio.datamanagermonitor.database.greendao.DaoMaster;
import com.albelio.datamanagermonitor.database.greendao.DaoSession;
import com.tm.corelib.ROContext;
import com.veldato.datalib.DataLib;

import io.fabric.sdk.android.Fabric;

public class DataControlApplication extends Application {
    public static String sWifi;
    public static String sData;
    public static String sRoaming;
    public static DataLib dataLib;
    /**
     * These limits are loaded once in onCreate. updateLimits writes only the preferences, because
     * its parameters shadow these fields, so they keep their old values.
     */
    public static long limitData;
    public static long limitWifi;
    public static long limitRoaming;
    public static long data;
    public static long wifi;
    public static long roaming;
    public static int limitAlarmDataState = 0;
    public static int limitAlarmWifiState = 0;
    public static int limitAlarmRoamingState = 0;
    /**
     * Stays null until getDaoSession or initGreenDaoSession first runs, then is shared by every
     * caller.
     */
    private static DaoSession daoSession;
    public static Typeface font;


    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Crash reporting is turned off when BuildConfig.DEBUG is true.
        Crashlytics.Builder builder = new Crashlytics.Builder().core(new CrashlyticsCore.Builder()
                .disabled(BuildConfig.DEBUG)
                .build());

        Fabric.with(this, builder.build());
        // The typeface is loaded once and kept in the static font field, so callers can reuse it
        // without reading the asset again.
        font = Typeface.createFromAsset(getAssets(), "Kohinoor.ttc");

        // Each limit is 0 when its preference has never been written, the same value
        // setDefaultLimits stores.
        limitData = getMobileLimit(this);
        limitWifi = getWifiLimit(this);
        limitRoaming = getRoamingLimit(this);

        dataLib = new DataLib(this);
        // Any exception while setting up ROContext is only printed, so the application still
        // finishes starting without it.
        try {
            ROContext ctx = new ROContext(this.getApplicationContext(), "rocore_2015092101_tm_corelib_215.cfg", null);
            // The permission check runs only on debuggable builds, and it runs before init.
            if ((this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                ROContext.checkPermissions();
            }

            ctx.init();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each call opens a writable database and replaces the shared session, dropping any earlier
     * one.
     */
    public static void initGreenDaoSession(Context context) {
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, "dataManagerVeldato.db", null);
        SQLiteDatabase db = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();
    }

    /**
     * The first call creates the session. Later calls return that same session and ignore their
     * context argument.
     */
    public static DaoSession getDaoSession(Context context) {
        if (daoSession == null) {
            initGreenDaoSession(context);
        }

        return daoSession;
    }

    /**
     * When the preference flag is off, or the saved operator is one of the four listed codes, the
     * result is the system's isNetworkRoaming. Otherwise, SIM and network countries that are both
     * two letters and equal give false. For example, "fr" and "fr" give false even if the system
     * reports roaming, while "fr" and "be" fall back to isNetworkRoaming.
     */
    public static boolean isRoaming(Context context) {
        boolean result;
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));

        if (appPrefs.getBoolean("", false)) {

            // With no saved operator this is "0", which matches none of the listed codes, so the
            // country comparison decides.
            String cc = appPrefs.getString("operator", "0");
            String simCC = telephonyManager.getSimCountryIso();
            String netCC = telephonyManager.getNetworkCountryIso();

            if (
                    cc.equals("21401") || cc.equals("21403") ||
                            cc.equals("21404") || cc.equals("21407")
                    ) {
                result = telephonyManager.isNetworkRoaming();
            } else if (simCC != null && netCC != null && simCC.length() == 2 && netCC.length() == 2 && simCC.equals(netCC)) {
                // SIM and network in the same country: not roaming
                result = false;
            } else {
                result = telephonyManager.isNetworkRoaming();
            }
        } else {
            result = telephonyManager.isNetworkRoaming();
        }
        return result;
    }

    /**
     * Each limit is written through its own editor and applied separately, so the three writes are
     * committed independently.
     */
    public static void setDefaultLimits(Context context) {
        final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        appPrefs.edit().putLong("limitMobile", 0).apply();
        appPrefs.edit().putLong("limitWifi", 0).apply();
        appPrefs.edit().putLong("limitRoaming", 0).apply();
    }

    /**
     * These are the same keys the private getters read, so the values take effect on the next
     * onCreate.
     */
    public static void updateLimits(Context context, long limitData, long limitWifi, long limitRoaming) {
        final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        appPrefs.edit().putLong("limitMobile", limitData).apply();
        appPrefs.edit().putLong("limitWifi", limitWifi).apply();
        appPrefs.edit().putLong("limitRoaming", limitRoaming).apply();
    }

    private long getRoamingLimit(Context context) {
        final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return appPrefs.getLong("limitRoaming", 0);
    }

    private long getMobileLimit(Context context) {
        final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return appPrefs.getLong("limitMobile", 0);
    }

    private long getWifiLimit(Context context) {
        final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return appPrefs.getLong("limitWifi", 0);
    }

    /**
     * Maps 1 to "mobile", 2 to "wifi" and 3 to "roaming_mobile". Any other number, such as 0 or 7,
     * gives "all".
     */
    public static String getTypeDataByNumber(int number) {
        String  typeData = "all";
        switch (number) {
            case 1:
                typeData = "mobile";
                break;
            case 2:
                typeData = "wifi";
                break;
            case 3:
                typeData = "roaming_mobile";
                break;
        }
        return typeData;
    }

}
