/*
 * Handles the alarm-activated broadcast. For the network type named in the intent, it reads that
 * network's full limit from the default preferences, records which of three configured alarm
 * thresholds was reached, and posts a notification giving usage in megabytes. The alarm level is
 * stored both in preferences and in a static field of DataControlApplication. BillingReceiver
 * resets the preference states to 0 at a new billing cycle.
 */
package com.albelio.datamanagermonitor.infoManagement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.albelio.datamanagermonitor.DataControlApplication;
import com.albelio.datamanagermonitor.utils.NotificationUtils;

public class AlertReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals("com.albelio.datamanagermonitor.ACTION_ALARM_ACTIVATED")) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Expected values are wifi, mobile and roaming_mobile. Any other type skips every
            // check and leaves total at 0.
            String type = intent.getStringExtra("typeNetwork");
            // limit is the threshold, in bytes, that this alarm fired for, and it defaults to 0
            // when the extra is absent.
            long limit = intent.getLongExtra("limit",0L);
            long total = 0L;
            if (type.equals("wifi")){
                // total is the network's full limit and is used only in the notification text.
                total = sharedPreferences.getLong("limitWifi", 1L);
                checkWifiAlarms(sharedPreferences, limit);
            }
            if (type.equals("mobile")){
                total = sharedPreferences.getLong("limitMobile", 1L);
                checkMobileAlarms(sharedPreferences, limit);
            }
            if (type.equals("roaming_mobile")) {
                total = sharedPreferences.getLong("limitRoaming", 1L);
                checkRoamingAlarms(sharedPreferences, limit);
            }
            // Integer division gives whole megabytes: a limit of 5,242,880 bytes shows as 5 mb,
            // and anything under 1,048,576 bytes shows as 0.
            String text = "Ha consumido " + limit/1024L/1024L +
                    " mb de " +  total/1024L/1024L + " mb en la red " + type;
            NotificationUtils.sendNotificationCompat(text, context, 3);
        }
    }

    private void checkRoamingAlarms(SharedPreferences sharedPreferences, long limit) {
        // Each of the three alarms is compared with limit for exact equality, and a missing alarm
        // reads as -1, which matches only if limit is also -1. If several alarms hold the same
        // value, the last match wins and the higher level is kept.
        long alarm = sharedPreferences.getLong("roaming_alarm_1", -1L);
        if (limit == alarm) {
            sharedPreferences.edit().putInt("roaming_state", 1).apply();
            DataControlApplication.limitAlarmRoamingState = 1;
        }
        alarm = sharedPreferences.getLong("roaming_alarm_2", -1L);
        if (limit == alarm) {
            sharedPreferences.edit().putInt("roaming_state", 2).apply();
            DataControlApplication.limitAlarmRoamingState = 2;
        }
        alarm = sharedPreferences.getLong("roaming_alarm_3", -1L);
        if (limit == alarm) {
            sharedPreferences.edit().putInt("roaming_state", 3).apply();
            DataControlApplication.limitAlarmRoamingState = 3;
        }
    }

    private void checkMobileAlarms(SharedPreferences sharedPreferences, long limit) {
        long alarm = sharedPreferences.getLong("mobile_alarm_1", -1L);
        if (limit == alarm) {
            sharedPreferences.edit().putInt("data_state", 1).apply();
            DataControlApplication.limitAlarmDataState = 1;
        }
        alarm = sharedPreferences.getLong("mobile_alarm_2", -1L);
        if (limit == alarm) {
            sharedPreferences.edit().putInt("data_state", 2).apply();
            DataControlApplication.limitAlarmDataState = 2;
        }
        alarm = sharedPreferences.getLong("mobile_alarm_3", -1L);
        if (limit == alarm) {
            sharedPreferences.edit().putInt("data_state", 3).apply();
            DataControlApplication.limitAlarmDataState = 3;
        }
    }

    private void checkWifiAlarms(SharedPreferences sharedPreferences, long limit) {
        long alarm = sharedPreferences.getLong("wifi_alarm_1", -1L);
        if (limit == alarm) {
            sharedPreferences.edit().putInt("wifi_state", 1).apply();
            DataControlApplication.limitAlarmWifiState = 1;
        }
        alarm = sharedPreferences.getLong("wifi_alarm_2", -1L);
        if (limit == alarm) {
            sharedPreferences.edit().putInt("wifi_state", 2).apply();
            DataControlApplication.limitAlarmWifiState = 2;
        }
        alarm = sharedPreferences.getLong("wifi_alarm_3", -1L);
        if (limit == alarm) {
            sharedPreferences.edit().putInt("wifi_state", 3).apply();
            DataControlApplication.limitAlarmWifiState = 3;
        }

    }
}
