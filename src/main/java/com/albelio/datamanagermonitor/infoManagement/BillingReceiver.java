/*
 * Starts a new billing cycle when its broadcast arrives: it zeroes the static usage counters for
 * mobile data, wifi and roaming, resets the three alarm-level preferences that AlertReceiver
 * raises, and posts a notification.
 */
package com.albelio.datamanagermonitor.infoManagement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.albelio.datamanagermonitor.DataControlApplication;
import com.albelio.datamanagermonitor.R;
import com.albelio.datamanagermonitor.utils.NotificationUtils;

public class BillingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals("com.albelio.datamanagermonitor.ACTION_NEW_BILLING_CYCLE")) {

            DataControlApplication.data = 0L;
            DataControlApplication.wifi = 0L;
            DataControlApplication.roaming = 0L;

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Level 0 means no alarm has been reached yet in this cycle, and AlertReceiver raises
            // these states to 1, 2 or 3.
            sharedPreferences.edit().putInt("data_state", 0).apply();
            sharedPreferences.edit().putInt("wifi_state", 0).apply();
            sharedPreferences.edit().putInt("roaming_state", 0).apply();

            NotificationUtils.sendNotificationCompat(context.getString(R.string.new_billing_cycle),
                    context, 1234);
        }
    }
}
