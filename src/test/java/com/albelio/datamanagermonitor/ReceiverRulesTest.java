package com.albelio.datamanagermonitor;

import static com.albelio.datamanagermonitor.AppJobsTest.notification;
import static com.albelio.datamanagermonitor.AppJobsTest.notificationText;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.albelio.datamanagermonitor.ui.activities.MainActivity_;

import org.junit.Test;

/** The rules of the alarm and billing receivers and of the notifications they post. */
public class ReceiverRulesTest extends AppTestBase {

    private void alarm(String type, long limit) {
        Intent intent = new Intent(app.getPackageName() + ".ACTION_ALARM_ACTIVATED");
        intent.putExtra("typeNetwork", type);
        intent.putExtra("limit", limit);
        app.sendBroadcast(intent);
        idle();
    }

    @Test
    public void eachTypesAlarmSetsItsOwnStateAndNamesItsOwnLimit() {
        prefs.edit().putLong("limitMobile", 1000 * MB).putLong("limitWifi", 4000 * MB).putLong("limitRoaming", 200 * MB)
                .putLong("wifi_alarm_3", 3000 * MB).putLong("roaming_alarm_2", 100 * MB).putLong("mobile_alarm_1", 500 * MB).apply();

        alarm("wifi", 3000 * MB);
        assertEquals(3, prefs.getInt("wifi_state", -1));
        assertEquals(3, DataControlApplication.limitAlarmWifiState);
        assertEquals("Ha consumido 3000 mb de 4000 mb en la red wifi", notificationText(3));

        alarm("roaming_mobile", 100 * MB);
        assertEquals(2, prefs.getInt("roaming_state", -1));
        assertEquals(2, DataControlApplication.limitAlarmRoamingState);
        assertEquals("Ha consumido 100 mb de 200 mb en la red roaming_mobile", notificationText(3));

        alarm("mobile", 700 * MB);
        assertEquals(-1, prefs.getInt("data_state", -1));
        assertEquals(0, DataControlApplication.limitAlarmDataState);
        assertEquals("Ha consumido 700 mb de 1000 mb en la red mobile", notificationText(3));
    }

    @Test
    public void aNewBillingCycleZeroesTheTotalsAndEveryStateAndItsNotificationOpensTheDashboard() {
        DataControlApplication.data = 5;
        DataControlApplication.wifi = 6;
        DataControlApplication.roaming = 7;
        prefs.edit().putInt("data_state", 1).putInt("wifi_state", 2).putInt("roaming_state", 3).apply();

        app.sendBroadcast(new Intent(app.getPackageName() + ".ACTION_NEW_BILLING_CYCLE"));
        idle();

        assertEquals(0, DataControlApplication.data + DataControlApplication.wifi + DataControlApplication.roaming);
        assertEquals(0, prefs.getInt("data_state", -1) + prefs.getInt("wifi_state", -1) + prefs.getInt("roaming_state", -1));
        Notification notification = notification(1234);
        assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity_.class.getName(), tap.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, tap.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
