/*
 * Configuration screen shown when a 1x2 widget is placed. It reads the new widget id from the
 * launching intent and lets the user pick mobile data, Wi-Fi or roaming with radio buttons. On OK
 * it stores a WidgetConfig, wires the widget's click to the main activity, returns the id to the
 * host and broadcasts a data-change action so providers redraw. Leaving any other way keeps the
 * cancelled result set at start.
 */
package com.albelio.datamanagermonitor.ui.widgets;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RemoteViews;

import com.albelio.datamanagermonitor.R;
import com.albelio.datamanagermonitor.database.greendao.WidgetConfig;
import com.albelio.datamanagermonitor.database.repository.WidgetRepository;
import com.albelio.datamanagermonitor.ui.activities.MainActivity_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_widget_configuration)
public class Widget_1_2ConfigurationActivity extends Activity {

    private Context context;
    /**
     * Starts at 1, so pressing OK without touching a radio button stores mobile data.
     */
    private int option = 1; //1 = mobile data, 2 = wifi, 3 = roaming.
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @AfterViews
    public void afterViews() {

        // The cancelled result is set first, so leaving without OK tells the host the widget was
        // not configured.
        setResult(RESULT_CANCELED);
        context = this;

        // Find the widget id from the intent.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
    }

    @Click(R.id.buttonCancelWidget)
    public void buttonCancelWidgetClick() {
        finish();
    }

    @Click(R.id.buttonOKWidget)
    public void buttonOKWidgetClick() {
        if (option != 0) {
            WidgetRepository widgetRepository = new WidgetRepository(context);
            WidgetConfig widgetConfig = new WidgetConfig();

            //Borrar datos anteriores (si los hay de ese id)
            WidgetConfig auxWidgetConfig = widgetRepository.findByWidgetId(mAppWidgetId);
            // An earlier row for the same id is deleted first, so the id never holds two
            // configurations.
            if (auxWidgetConfig != null) widgetRepository.delete(auxWidgetConfig);

            widgetConfig.setWidgetid(mAppWidgetId);
            widgetConfig.setTypewidget(1);
            widgetConfig.setTypedata(option);
            widgetRepository.insert(widgetConfig);

            Intent intent = new Intent(getBaseContext(), MainActivity_.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId)
                    .putExtra("typeData", option);
            // The widget id doubles as the request code, keeping each instance's PendingIntent
            // separate.
            PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), mAppWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getBaseContext());
            RemoteViews remoteViews = new RemoteViews(getBaseContext().getPackageName(), R.layout.view_widget_1x2);
            remoteViews.setOnClickPendingIntent(R.id.ll_widget, pendingIntent);
            appWidgetManager.updateAppWidget(mAppWidgetId, remoteViews);

            // Make sure we pass back the original appWidgetId
            setResult(RESULT_OK, intent);

            //Forzar la actualización de los widgets
            Intent intent2 = new Intent();
            // This is the action the widget providers' onReceive listens for; it makes them redraw
            // every instance with current usage.
            intent2.setAction("com.albelio.datamanagermonitor.ACTION_DATA_CHANGE");
            context.sendBroadcast(intent2);
        }
        finish();
    }

    /**
     * Sets option from the clicked radio button only when that button ends up checked. Other view
     * ids leave option unchanged.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.radioButtonData:
                if (checked)
                    this.option = 1;
                break;
            case R.id.radioButtonWifi:
                if (checked)
                    this.option = 2;
                break;
            case R.id.radioButtonRoaming:
                if (checked)
                    this.option = 3;
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
