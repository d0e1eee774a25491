/*
 * Runs the first-run wizard: a terms link opens an alert, and the continue button opens
 * InitialConfigDialog. The wizard finishes only when a broadcast with the finish action reaches
 * finishWizardReceiver. That method applies default limits and the values from the intent extras,
 * configures a new DataLib, creates placeholder alarms, sets the configured flag and opens
 * MainActivity. context and preferences are assigned in afterViews, so the click handlers and the
 * receiver rely on it having run.
 */
package com.albelio.datamanagermonitor.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import com.albelio.datamanagermonitor.DataControlApplication;
import com.albelio.datamanagermonitor.R;
import com.albelio.datamanagermonitor.ui.customViews.InitialConfigDialog;
import com.veldato.datalib.DataLib;
import com.veldato.datalib.database.greendao.Alarm;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.ViewById;

/**
 * This classes shows a small wizard to the user with the
 * options for the initial configuration.
 */
@EActivity(R.layout.activity_wizard)
public class WizardActivity extends Activity {

    private Context context;
    private SharedPreferences preferences;

    @ViewById
    Button continue_button;
    @ViewById
    TextView conditions_text;

    @AfterViews
    protected void afterViews(){
        context=this;
        preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
    }
    @Click(R.id.conditions_text)
    public void showTerms(){
        // The terms text is a format string; the app name is put into it before display.
        new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.terms_and_conditions_title))
                .setMessage(String.format(context.getResources().getString(R.string.terms_and_conditions),context.getResources().getString(R.string.app_name)))
                .setPositiveButton(context.getResources().getString(android.R.string.ok), null)
                .create().show();
    }
    @Click(R.id.continue_button)
    public void continueToInitialConfig(){
        // The values chosen in this dialog come back to this activity only as extras of the finish
        // broadcast.
        InitialConfigDialog dlg = new InitialConfigDialog(context);
        dlg.show();
    }

    @Receiver(actions = "com.albelio.datamanagermonitor.ACTION_FINISH_WIZARD")
    public void finishWizardReceiver(Intent intent){
        // Defaults are applied first so the chosen values passed to updateLimits below override
        // them.
        DataControlApplication.setDefaultLimits(context);
        // Fallbacks used when the intent has no extras: billing day 1, zero limits and zero cost;
        // the wifi and roaming limits always stay 0 here.
        int billingDateStart= 1;
        long initiaDataLimit = 0;
        long initiaWifiLimit = 0;
        long initiaWifiRoamingLimit = 0;
        Bundle bundle = intent.getExtras();
        double costPerMb= 0;
        if (bundle != null) {
            // Bundle getters return 0 for missing keys, so extras without billingDateStart give
            // billing day 0, not the fallback of 1.
            billingDateStart = bundle.getInt("billingDateStart");
            initiaDataLimit = bundle.getLong("dataLimitSelected");
            costPerMb = bundle.getDouble("costPerMb");
            DataControlApplication.updateLimits(context,initiaDataLimit,initiaWifiLimit,initiaWifiRoamingLimit);

        }
        //dataLib customized
        DataLib dataLib = new DataLib(context);
        dataLib.configurateLibrary(billingDateStart, initiaDataLimit, costPerMb);
        // Each setting is applied as its own edit, stored under limitMobile and billing_day.
        preferences.edit().putLong("limitMobile",initiaDataLimit).apply();
        preferences.edit().putInt("billing_day", billingDateStart).apply();
        //Create alarms with 0 size
        dataLib.createAlarm(0L, "mobile");
        dataLib.createAlarm(0L, "mobile");
        dataLib.createAlarm(0L, "mobile");
        dataLib.createAlarm(0L, "wifi");
        dataLib.createAlarm(0L, "wifi");
        dataLib.createAlarm(0L, "wifi");
        dataLib.createAlarm(0L, "roaming_mobile");
        dataLib.createAlarm(0L, "roaming_mobile");
        dataLib.createAlarm(0L, "roaming_mobile");
        // The list comes from the application-wide DataControlApplication.dataLib, while each
        // alarm is deactivated through the local instance.
        for ( Alarm alarm: DataControlApplication.dataLib.getAllAlarms()){
            dataLib.desactivateAlarm(alarm);
        }
        // SplashActivity reads this flag to open MainActivity instead of the wizard on later
        // launches.
        preferences.edit().putBoolean("configured", true).apply();
        finish();
        // Started after finish with FLAG_ACTIVITY_NEW_TASK.
        MainActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
    }

}
