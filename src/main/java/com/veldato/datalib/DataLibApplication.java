/*
 * Holds process-wide static state for the library: the context handed over by DataLib, a lazily
 * opened greenDAO session on "dataLib.db", a roaming check and the alarm limit check.
 * getDaoSession builds its helper from appContext, so setAppContext must run first, as the DataLib
 * constructor does. getLimitsAlarmsStates runs the same check for the four alarm types: it
 * compares active alarms with the current billing period's consumption, switches off the ones
 * exceeded, broadcasts, and saves them in one batch update.
 */
package com.veldato.datalib;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.veldato.datalib.database.greendao.Alarm;
import com.veldato.datalib.database.greendao.DaoMaster;
import com.veldato.datalib.database.greendao.DaoSession;
import com.veldato.datalib.database.repository.AlarmRepository;
import com.veldato.datalib.database.repository.DataRegisterRepository;

import java.util.ArrayList;
import java.util.List;

public class DataLibApplication extends Application {

    public static Context appContext;
    private static DaoSession daoSession;
    public static long data = 0;
    public static long wifi = 0;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    private static void initGreenDaoSession(){
        // The database helper is built from appContext, so this depends on setAppContext having
        // already been called.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(appContext, "dataLib.db", null);
        SQLiteDatabase db = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();
    }

    public static DaoSession getDaoSession() {
        // The session is created on first use and then reused by every later caller.
        if (daoSession == null) {
            initGreenDaoSession();
        }
        return daoSession;
    }

    public static boolean isRoaming(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isRoaming;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        boolean isMVNO = preferences.getBoolean("mvno_dataLib", false);
        // With the MVNO preference set, the four listed operator codes use the network roaming
        // flag directly. Any other operator counts as not roaming when the SIM and network give
        // the same two-letter country code.
        if (isMVNO) {
            String ope = preferences.getString("operator_dataLib", "0");

            String simCCode = tm.getSimCountryIso();
            String ntwCCode = tm.getNetworkCountryIso();
            //MVNO
            if (ope.equals("21401") || ope.equals("21403") || ope.equals("21404") || ope.equals("21407"))
                isRoaming = tm.isNetworkRoaming();

            else if (simCCode != null && ntwCCode != null && simCCode.length() == 2 && ntwCCode.length() == 2 && simCCode.equals(ntwCCode))
                isRoaming = false;
            else
                isRoaming = tm.isNetworkRoaming();
        } else
            isRoaming = tm.isNetworkRoaming();
        return isRoaming;
    }

    @SuppressLint("CommitPrefEdits")
    public static void getLimitsAlarmsStates(Context context) {

        AlarmRepository alarmRepository = new AlarmRepository();
        List<Alarm> syncAlarms = new ArrayList<>();
        // Each call returns only the alarms it turned off, so the batch update below writes just
        // those.
        syncAlarms.addAll(updateAlarm(context, alarmRepository, "mobile", false));
        syncAlarms.addAll(updateAlarm(context, alarmRepository, "wifi", false));
        syncAlarms.addAll(updateAlarm(context, alarmRepository, "roaming_mobile", true));
        syncAlarms.addAll(updateAlarm(context, alarmRepository, "roaming_wifi", true));
        alarmRepository.updateAll(syncAlarms);
    }

    //region UpdateAlarm
    private static List<Alarm> updateAlarm(Context context, AlarmRepository alarmRepository, String typeData, boolean isRoaming) {
        DataRegisterRepository dataLibRepository = new DataRegisterRepository(context);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        boolean needBroadcast = false;
        List<Alarm> retAlarms = new ArrayList<>();

        // Both dates default to 0 when no billing period has been saved yet, giving an empty
        // range.
        long dStart = preferences.getLong("start_billing_date_dataLib", 0);
        long dEnd = preferences.getLong("end_billing_date_dataLib", 0);

        List<Alarm> alarms = alarmRepository.getActivatedAlarmsByType(typeData);
        if (alarms.size() != 0) {
            // The "roaming_" prefix is stripped, so "roaming_wifi" queries "wifi" with the roaming
            // flag set to true.
            long consumption = dataLibRepository.getTotalDataBetween(typeData.replace("roaming_", ""), isRoaming, dStart, dEnd);
            Alarm activatedAlarm = null;
            for (Alarm al : alarms) {
                // Only alarms whose quantity is strictly below consumption fire. For example, with
                // alarms of 100 and 500 and consumption of 300, only the 100 alarm is turned off.
                if (al.getQuantity() < consumption) {
                    needBroadcast = true;
                    activatedAlarm = al;
                    al.setActivated(false);
                    retAlarms.add(al);
                }
            }
            // At most one broadcast is sent per type, and it reports the last exceeded alarm in
            // list order.
            if (needBroadcast) {
                String action = context.getPackageName() + ".ACTION_ALARM_ACTIVATED";
                Intent intent = new Intent();
                intent.putExtra("typeNetwork", activatedAlarm.getService());
                intent.putExtra("limit", activatedAlarm.getQuantity());
                intent.setAction(action);
                // An alarm with a limit of 0 is still turned off but sends no broadcast.
                if (activatedAlarm.getQuantity() != 0)
                    context.sendBroadcast(intent);
            }
        }
        return retAlarms;
    }
    //endregion
}
