package com.veldato.datalib.infoManagement;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.veldato.datalib.DataLibApplication;

import org.joda.time.DateTime;

/**
 * The class that receives the alarm in the established intervals of time.
 */
public class DataReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DataLibApplication.appContext);

        // Only the package-scoped action starts the service. With no stored package name, the
        // action is ".DATA_SERVICE_MANUAL_CHECK".
        String intentAction = prefs.getString("app_package_name_dataLib", "") + ".DATA_SERVICE_MANUAL_CHECK";
        if (intent.getAction().equals(intentAction)){
            checkService(context);
        }
    }

    /**
     * Launches the application service and establishes an alarm to repeat the same
     * action every 5 minutes.
     */
    private void checkService(Context context) {
        Intent intentManageData = new Intent(context, DataIntentService.class);
        context.startService(intentManageData);
        // Each alarm re-registers itself, but the FLAG_NO_CREATE check keeps this from adding a
        // duplicate alarm.
        registerAlarm(context);
    }

    /**
     * Establish alarm time interval.
     */
    private void registerAlarm(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        DateTime calendar = new DateTime();
        // The start is cut back to the top of the current hour, usually in the past. The alarm
        // then fires at once and repeats every 300000 ms (5 minutes).
        calendar = calendar.withTime(calendar.getHourOfDay(), 0, 0, 0);

        int REQUEST_CODE_DATA = 2014052312;
        // The request code differs per package name. Adding up to 999999999 can wrap past
        // Integer.MAX_VALUE to a negative number, which is still the same for each name.
        int requestCode = REQUEST_CODE_DATA + convertNameToInt(prefs.getString("app_package_name_dataLib", ""));
        Intent intent = new Intent(context, DataReceiver.class);
        intent.setAction(prefs.getString("app_package_name_dataLib", "") + ".DATA_SERVICE_MANUAL_CHECK");
        if (PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_NO_CREATE) == null) {
            PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            long INTERVAL = 300000L;
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getMillis(), INTERVAL, pending);
        }
    }


    /**
     * Converts the package name to a number made of the last nine digits of its byte values.
     * @param packageName the application package name
     * @return the number derived from the package name, or 32 if it is empty
     */
    private int convertNameToInt(String packageName){
        // For "ab", the bytes 97 and 98 give "9798", which becomes 9798. Longer results keep their
        // last nine digits, which always fit in an int.
        if(packageName.equals(""))
            return 32;
        else{
            String result = "";
            int aux;
            byte[] ptext = packageName.getBytes();
            for (byte aPtext : ptext) {
                aux = aPtext;
                result += String.valueOf(aux);
            }
            if(result.length()<9)
                return Integer.parseInt(result);
            else
                return Integer.parseInt(result.substring(result.length()-9,result.length()));
        }
    }
}
