/*
 * Renders home-screen widget instances, each showing one data type's consumption, its percentage
 * of a limit and a background colour picked from an alarm state. onReceive turns two app
 * broadcasts into a call to onUpdate for every placed instance. onUpdate loads each instance's
 * stored config, maps its number to a type string, reads byte counts from DataLib and formats them
 * with calculateConsumption and calculatePercentage. The limits and alarm states both come from
 * default shared preferences, keyed by the same three type strings. onDeleted removes the stored
 * config of deleted instances.
 */
package com.albelio.datamanagermonitor.ui.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.albelio.datamanagermonitor.DataControlApplication;
import com.albelio.datamanagermonitor.R;
import com.albelio.datamanagermonitor.database.greendao.WidgetConfig;
import com.albelio.datamanagermonitor.database.repository.WidgetRepository;
import com.albelio.datamanagermonitor.ui.activities.MainActivity_;
import com.veldato.datalib.DataLib;

import java.text.DecimalFormat;

public class Widget1_1 extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {

        // super runs first so the standard widget broadcasts still reach onUpdate, onDeleted and
        // the others; the switch only adds refreshes for the two app-specific actions.
        super.onReceive(context, intent);

        switch (intent.getAction()){
            case "com.albelio.datamanagermonitor.ACTION_DATA_CHANGE":
            case "com.albelio.datamanagermonitor.ACTION_NEW_BILLING_CYCLE":
                // Refreshes every placed instance of this provider, not just ids carried by the
                // intent.
                ComponentName thisWidget = new ComponentName(context, Widget1_1.class);
                int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
                onUpdate(context, widgetManager, appWidgetIds);
                break;
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        DataLib dataLib = new DataLib(context);
        WidgetRepository widgetRepository = new WidgetRepository(context);

        long total = 0;
        // Config is looked up per widget id; ids with no stored config are skipped and their views
        // are not pushed.
        for(int idWidget : appWidgetIds){

            WidgetConfig widget = widgetRepository.getWidgetByIdWidget(idWidget);
            if(widget != null) {

                // The stored number becomes one of the strings "mobile", "wifi" or
                // "roaming_mobile", which the switch here, calculatePercentage and getAlarmColor
                // all branch on.
                String type = DataControlApplication.getTypeDataByNumber(widget.getTypedata());
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_1x2);
                remoteViews.setInt(R.id.ll_widget, "setBackgroundResource", getAlarmColor(type,context));

                switch (type){
                    case "mobile":
                        total = dataLib.getMobileConsumption();
                        remoteViews.setInt(R.id.iv_icon, "setBackgroundResource", R.drawable.ic_data_hover);
                        break;
                    case "wifi":
                        // The wifi figure adds wifi roaming consumption to plain wifi consumption.
                        total = dataLib.getWifiConsumption() + dataLib.getWifiRoamingConsumption();
                        remoteViews.setInt(R.id.iv_icon, "setBackgroundResource", R.drawable.ic_wifi_hover);
                        break;
                    case "roaming_mobile":
                        total = dataLib.getMobileRoamingConsumption();
                        remoteViews.setInt(R.id.iv_icon, "setBackgroundResource", R.drawable.ic_earth_hover);
                        break;
                }

                remoteViews.setTextViewText(R.id.tv_total, calculateConsumption(total));
                remoteViews.setTextViewText(R.id.tv_percentage, calculatePercentage(total, type, context));

                Intent launchIntent = new Intent(context, MainActivity_.class);
                launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget.getWidgetid());
                launchIntent.putExtra("typeData", widget.getTypedata());
                // Using idWidget as the request code gives each instance its own PendingIntent, so
                // FLAG_UPDATE_CURRENT replaces only that instance's extras.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, idWidget, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.ll_widget,pendingIntent);
                appWidgetManager.updateAppWidget(idWidget, remoteViews);
            }
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        WidgetRepository widgetRepository = new WidgetRepository(context);

        for(int id : appWidgetIds){

            // Deletion goes through the config found for the system id and then removes it by the
            // id the config itself stores.
            WidgetConfig widget = widgetRepository.findByWidgetId(id);
            if(widget != null){
                widgetRepository.deleteById(widget.getWidgetid());
            }
        }
    }

    /**
     * Uses binary thresholds, so for example 1536 bytes becomes 1536/1024 = "1.5 KB". Values below
     * 1024 print with no decimals as bytes. The float parameter keeps the divisions fractional.
     */
    private String calculateConsumption(float total) {

        int B_IN_GB = 1073741824;
        int B_IN_MB = 1048576;
        int B_IN_KB = 1024;
        String response;

        if (total < B_IN_KB) {
            DecimalFormat df = new DecimalFormat("#");
            response = df.format(total) + " B";
        } else if (total < B_IN_MB) {

            DecimalFormat df = new DecimalFormat("#.##");
            response = df.format(total / B_IN_KB) + " KB";
        } else if (total < B_IN_GB) {

            DecimalFormat df = new DecimalFormat("#.##");
            response = df.format(total / B_IN_MB) + " MB";
        } else {

            DecimalFormat df = new DecimalFormat("#.##");
            response = df.format(total / B_IN_GB) + " GB";
        }

        return response;
    }

    /**
     * Compares the total against the limit stored for the type, with both converted to whole
     * megabytes before the integer percentage is computed.
     */
    private String calculatePercentage(long total, String dataType, Context context) {

        long limit = 0;
        int percentage;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        switch (dataType) {
            case "mobile":
                limit = sp.getLong("limitMobile", 0);
                break;
            case "wifi":
                limit = sp.getLong("limitWifi", 0);
                break;
            case "roaming_mobile":
                limit = sp.getLong("limitRoaming", 0);
                break;
        }

        // work in megabytes
        total = total / 1048576L;


        // without a configured limit, scale against the next round value
        if (limit == 0) {
            // With no limit stored, it scales against calcularMax's round ceiling, e.g. 150 MB
            // gives a limit of 150 and "100%".
            limit = calcularMax(total);
        } else {
            // A stored limit is in bytes and becomes MB here, e.g. 1073741824 gives 1024.
            limit = limit / 1048576L;
        }

        // Integer division truncates, e.g. 150 MB used against a 1024 MB limit gives 15000/1024 =
        // 14.
        percentage = (int) ((total * 100) / limit);

        String response;
        // Values above 300 get a ">" prefix, e.g. 4000 MB against 1000 MB shows ">400%".
        if (percentage > 300) {
            response = ">" + percentage + "%";
        } else {
            response = percentage + "%";
        }

        return response;
    }

    /**
     * Rounds a megabyte total up to the next step on a fixed ladder, e.g. 0 gives 10, 12 gives 20,
     * 150 stays 150, and anything above 10000 gives 1000000.
     */
    private int calcularMax(long num) {

        int maxNum = 0;

        if (num <= 10) {
            maxNum = 10;
        } else if (num <= 20) {
            maxNum = 20;
        } else if (num <= 50) {
            maxNum = 50;
        } else if (num <= 100) {
            maxNum = 100;
        } else if (num <= 150) {
            maxNum = 150;
        } else if (num <= 200) {
            maxNum = 200;
        } else if (num <= 500) {
            maxNum = 500;
        } else if (num <= 1000) {
            maxNum = 1000;
        } else if (num <= 2000) {
            maxNum = 2000;
        } else if (num <= 5000) {
            maxNum = 5000;
        } else if (num <= 10000) {
            maxNum = 10000;
        } else {
            maxNum = 1000000;
        }

        return maxNum;
    }

    /**
     * Reads the alarm state saved for the type. An unmatched type leaves state 0, which gives
     * blue. States 1–3 give green, orange and red, and any other value falls back to the
     * right-corner blue drawable.
     */
    private int getAlarmColor(String type, Context context){

        int bgColor = 0;
        int alarmState = 0;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        switch (type){
            case "mobile":
                alarmState = sp.getInt("data_state", 0);
                break;
            case "wifi":
                alarmState = sp.getInt("wifi_state", 0);

                break;
            case "roaming_mobile":
                alarmState = sp.getInt("roaming_state", 0);
                break;
        }

        switch (alarmState){
            case 0:
                bgColor = R.drawable.background_all_corner_blue;
                break;
            case 1:
                bgColor = R.drawable.background_all_corner_green;
                break;
            case 2:
                bgColor = R.drawable.background_all_corner_orange;
                break;
            case 3:
                bgColor = R.drawable.background_all_corner_red;
                break;
            default:
                bgColor = R.drawable.background_right_corner_blue;
                break;
        }
        return bgColor;
    }


}
