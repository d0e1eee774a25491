/*
 * Larger home-screen widget provider that shows mobile, Wi-Fi and roaming data usage per placed
 * instance, plus a search bar with text and voice buttons. Two app broadcasts and the system
 * update callback lead into onUpdate. For each instance that has a stored WidgetConfig, onUpdate
 * reads totals from DataLib, formats amounts and percentages, and colours each tile from alarm
 * states in default SharedPreferences. It also attaches click intents that open the main activity
 * for one data type or start a platform search. onDeleted removes the stored configuration of
 * removed instances, so later updates skip them.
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

import com.albelio.datamanagermonitor.R;
import com.albelio.datamanagermonitor.database.greendao.WidgetConfig;
import com.albelio.datamanagermonitor.database.repository.WidgetRepository;
import com.albelio.datamanagermonitor.ui.activities.MainActivity_;
import com.veldato.datalib.DataLib;

import java.text.DecimalFormat;

public class Widget2_4 extends AppWidgetProvider {
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // When context is null, no custom action is handled and nothing is redrawn.
        if (context != null) {
            // Both custom actions look up every instance of this provider and redraw them all
            // through onUpdate. super.onReceive above still routes the standard widget broadcasts
            // to the other callbacks.
            switch (intent.getAction()) {
                case "com.albelio.datamanagermonitor.ACTION_DATA_CHANGE":
                    ComponentName compName = new ComponentName(context, Widget2_4.class);
                    int[] appWidgetIDs = AppWidgetManager.getInstance(context).getAppWidgetIds(compName);
                    //Actualizar todos los widgets
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    onUpdate(context, appWidgetManager, appWidgetIDs);
                    break;
                case "com.albelio.datamanagermonitor.ACTION_NEW_BILLING_CYCLE":
                    ComponentName compName2 = new ComponentName(context, Widget2_4.class);
                    int[] appWidgetIDs2 = AppWidgetManager.getInstance(context).getAppWidgetIds(compName2);
                    //Actualizar todos los widgets
                    AppWidgetManager appWidgetManager2 = AppWidgetManager.getInstance(context);
                    onUpdate(context, appWidgetManager2, appWidgetIDs2);
                    break;
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;
        DataLib dataLib = new DataLib(context);
        long mobileConsumption;
        long wifiConsumption;
        long roamingConsumption;
        WidgetRepository widgetRepository = new WidgetRepository(context);
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            // An instance with no stored configuration is skipped and its views are not touched.
            WidgetConfig widgetConfig = widgetRepository.getWidgetByIdWidget(appWidgetId);
            if (widgetConfig != null) {
                // Totals are read per instance. Wi-Fi adds Wi-Fi roaming to plain Wi-Fi, while the
                // roaming tile shows mobile roaming only.
                mobileConsumption = dataLib.getMobileConsumption();
                wifiConsumption = dataLib.getWifiConsumption() + dataLib.getWifiRoamingConsumption();
                roamingConsumption = dataLib.getMobileRoamingConsumption();
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_2x4);

                remoteViews.setTextViewText(R.id.tv_data, calculateConsumption(mobileConsumption));
                remoteViews.setTextViewText(R.id.tv_wifi, calculateConsumption(wifiConsumption));
                remoteViews.setTextViewText(R.id.tv_roaming, calculateConsumption(roamingConsumption));

                // Type 1, 2 or 3 chooses the limitMobile, limitWifi or limitRoaming preference as
                // the base of the percentage.
                remoteViews.setTextViewText(R.id.tv_data_percentage, calculatePercentage(mobileConsumption, 1, context));
                remoteViews.setTextViewText(R.id.tv_wifi_percentage, calculatePercentage(wifiConsumption, 2, context));
                remoteViews.setTextViewText(R.id.tv_roaming_percentage, calculatePercentage(roamingConsumption, 3, context));


                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // Unset states read as 0, which selects the blue backgrounds.
                int alarmMobile = prefs.getInt("data_state", 0);
                int alarmWifi = prefs.getInt("wifi_state", 0);
                int alarmRoaming = prefs.getInt("roaming_state", 0);

                remoteViews.setInt(R.id.ll_data, "setBackgroundResource", getAlarmColorLeft(alarmMobile));
                remoteViews.setInt(R.id.ll_wifi, "setBackgroundResource", getAlarmColorCenter(alarmWifi));
                remoteViews.setInt(R.id.ll_roaming, "setBackgroundResource", getAlarmColorRight(alarmRoaming));


                //Lanzar actividad al pulsar sobre la información correspondiente de mobile data, wifi o itinerancia
                Intent intentMobile = new Intent(context, MainActivity_.class)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetConfig.getWidgetid())
                        .putExtra("typeData", 1);
                // The three tiles use request codes id, id*100 and id*100+1, because
                // PendingIntents differing only in extras would otherwise be one and the same.
                // FLAG_UPDATE_CURRENT refreshes the extras on each update. Widget 12 gets 12, 1200
                // and 1201.
                PendingIntent mobilePendingIntent = PendingIntent.getActivity(context, appWidgetId, intentMobile, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.ll_data, mobilePendingIntent);

                //wifi
                Intent intentWifi = new Intent(context, MainActivity_.class)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetConfig.getWidgetid())
                        .putExtra("typeData", 2);
                PendingIntent wifiPendingIntent = PendingIntent.getActivity(context, appWidgetId*100, intentWifi, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.ll_wifi, wifiPendingIntent);

                //roaming
                Intent intentRoaming = new Intent(context, MainActivity_.class)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetConfig.getWidgetid())
                        .putExtra("typeData", 3);
                PendingIntent roamingPendingIntent = PendingIntent.getActivity(context, (appWidgetId*100)+1, intentRoaming, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.ll_roaming, roamingPendingIntent);



                // Launch the global search
                Intent intentSearch = new Intent();
                intentSearch.setAction("android.search.action.GLOBAL_SEARCH");
                // Request code 0 is also used for the voice search intent below, but the two
                // intents carry different actions, so they still yield separate PendingIntents.
                // FLAG_IMMUTABLE keeps the intent from being filled in by whoever fires it.
                PendingIntent pendingintentGlobalSearch = PendingIntent.getActivity(context, 0, intentSearch, PendingIntent.FLAG_IMMUTABLE);                // Capture global search button click
                remoteViews.setOnClickPendingIntent(R.id.layoutSearch, pendingintentGlobalSearch);

                //Lanzar el reconocimiento de voz para google
                Intent intentVoiceSearch = new Intent();
                // The intent names only an action and no component, so the system picks which
                // installed app handles the voice web search.
                intentVoiceSearch.setAction("android.speech.action.WEB_SEARCH");
                PendingIntent pendingintentVoiceSearch = PendingIntent.getActivity(context, 0, intentVoiceSearch, PendingIntent.FLAG_IMMUTABLE);                // Capture voice search button click
                remoteViews.setOnClickPendingIntent(R.id.imageViewSearchVoice, pendingintentVoiceSearch);

                // Tell the AppWidgetManager to perform an update on the current app widget
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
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
        // Removes the stored configuration row of each removed instance; ids with no row are
        // skipped.
        WidgetRepository widgetRepository = new WidgetRepository(context);
        for (int id : appWidgetIds) {
            WidgetConfig w = widgetRepository.findByWidgetId(id);
            if (w != null) {
                widgetRepository.deleteById(w.getWidgetid());
            }
        }
    }

    /**
     * Converts bytes to the largest binary unit reached, with each step 1024. Whole bytes print
     * with no decimals, and larger units print with up to two. Example: 5242880 bytes is at least
     * 1048576 and below 1073741824, so it prints 5242880/1048576 = "5 MB". 2560 bytes prints "2.5
     * KB".
     */
    private String calculateConsumption(float bytes) {
        String value = "";
        final int b_IN_GB = 1024 * 1024 * 1024;
        final int b_IN_MB = 1024 * 1024;
        final int b_IN_KB = 1024;

        if (bytes < b_IN_KB) {
            DecimalFormat df = new DecimalFormat("#");
            value = df.format(bytes) + " B";
        } else if (bytes < b_IN_MB) {
            DecimalFormat df = new DecimalFormat("#.##");
            value = df.format(bytes / b_IN_KB) + " KB";
        } else if (bytes < b_IN_GB) {
            DecimalFormat df = new DecimalFormat("#.##");
            value = df.format(bytes / b_IN_MB) + " MB";
        } else {
            DecimalFormat df = new DecimalFormat("#.##");
            value = df.format(bytes / b_IN_GB) + " GB";
        }

        return value;
    }

    /**
     * Computes usage as a truncated whole percentage of a limit. Both usage and a stored limit are
     * first cut to whole MB by integer division. Example: 512 MB used against a limit stored as
     * 2147483648 bytes (2048 MB) gives 51200/2048 = 25, shown as "25%".
     */
    private String calculatePercentage(long consumption, int type, Context context) {
        long limit = 0;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        switch (type) {
            case 1:
                limit = preferences.getLong("limitMobile", 0);
                break;
            case 2:
                limit = preferences.getLong("limitWifi", 0);
                break;
            case 3:
                limit = preferences.getLong("limitRoaming", 0);
                break;
        }

        consumption = consumption / (1024 * 1024);

        // A limit of 0 means none is configured, so the rounded-up scale from calcularMax is used
        // instead. With 180 MB used, the scale is 200 and the text is "90%".
        if (limit == 0) {
            limit = calcularMax(consumption);
        } else {
            limit = limit / (1024 * 1024);
        }

        int result = (int) ((consumption * 100) / limit);
        String retorno;

        // Results over 300 are prefixed with >, as in ">420%"; 300 and below print plainly.
        if (result > 300)
            retorno = ">" + result + "%";
        else
            retorno = result + "%";

        return retorno;
    }

    /**
     * Picks the smallest step of 10, 20, 50, 100, 150, 200, 500, 1000, 2000, 5000 or 10000 MB that
     * is at least the usage, and 1000000 above 10000. Example: 0 maps to 10, 150 stays 150, 151
     * maps to 200.
     */
    private int calcularMax(long consumo) {
        int limite;

        if (consumo <= 10)
            limite = 10;
        else if

                (consumo <= 20)
            limite = 20;
        else if

                (consumo <= 50)
            limite = 50;

        else if

                (consumo <= 100)
            limite = 100;
        else if

                (consumo <= 150)
            limite = 150;

        else if

                (consumo <= 200)
            limite = 200;

        else if

                (consumo <= 500)
            limite = 500;
        else if

                (consumo <= 1000)
            limite = 1000;

        else if

                (consumo <= 2000)
            limite = 2000;
        else if

                (consumo <= 5000)
            limite = 5000;
        else if

                (consumo <= 10000)
            limite = 10000;
        else

            limite = 1000000;

        return limite;
    }

    /**
     * Left tile background by alarm state: 0 blue, 1 green, 2 orange, 3 red. Other values return
     * 0, which clears the background when passed to setBackgroundResource.
     */
    private int getAlarmColorLeft(int alarm) {
        int res = 0;

        switch (alarm) {
            case 1:
                res = R.drawable.background_left_corner_green;
                break;
            case 0:
                res = R.drawable.background_left_corner_blue;
                break;
            case 2:
                res = R.drawable.background_left_corner_orange;
                break;
            case 3:
                res = R.drawable.background_left_corner_red;
                break;
        }

        return res;
    }

    /**
     * Middle tile background, using the same state-to-colour mapping with square corners.
     */
    private int getAlarmColorCenter(int alarm) {
        int res = 0;

        switch (alarm) {
            case 1:
                res = R.drawable.background_none_corner_green;
                break;
            case 0:
                res = R.drawable.background_none_corner_blue;
                break;
            case 2:
                res = R.drawable.background_none_corner_orange;
                break;
            case 3:
                res = R.drawable.background_none_corner_red;
                break;
        }

        return res;
    }

    /**
     * Right tile background, using the same state-to-colour mapping with right-corner shapes.
     */
    private int getAlarmColorRight(int alarm) {
        int res = 0;

        switch (alarm) {
            case 1:
                res = R.drawable.background_right_corner_green;
                break;
            case 0:
                res = R.drawable.background_right_corner_blue;
                break;
            case 2:
                res = R.drawable.background_right_corner_orange;
                break;
            case 3:
                res = R.drawable.background_right_corner_red;
                break;
        }

        return res;
    }
}
