/*
 * Shows the settings menu and routes each option to the host ConfigurationActivity, which loads
 * the matching limit, billing or about screen. The reset option opens a yes/no dialog. Confirming
 * clears the stored consumption in the shared data library, zeroes the application's in-memory
 * data, Wi-Fi and roaming counters, and sets their saved state preferences to 0. Report error
 * opens its own dialog, and back defers to the activity.
 */
package com.albelio.datamanagermonitor.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.albelio.datamanagermonitor.DataControlApplication;
import com.albelio.datamanagermonitor.R;
import com.albelio.datamanagermonitor.ui.activities.ConfigurationActivity;
import com.albelio.datamanagermonitor.ui.activities.ReportErrorDialog;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * Configuration Fragment
 */

@EFragment(R.layout.fragment_configuration)
public class ConfigurationFragment extends Fragment {

    // UI elements
    @ViewById
    TextView tv_title0, tv_title1, tv_title2;

    /**
     * Bound once the layout is inflated; afterViews only applies the shared font to them.
     */
    @ViewById
    TextView tv_billings_date,
            tv_limits_wifi,
            tv_limits_data,
            tv_limits_roaming,
            tv_reset_data,
            tv_about,
            tv_report_error;

    // App Context
    private Context context;

    @AfterViews
    public void afterViews() {
        // Kept for the reset and report dialogs, which are built later from click handlers.
        context = getActivity();

        // Set the correct typeFace
        tv_limits_data.setTypeface(DataControlApplication.font);
        tv_limits_wifi.setTypeface(DataControlApplication.font);
        tv_limits_roaming.setTypeface(DataControlApplication.font);
        tv_billings_date.setTypeface(DataControlApplication.font);
        tv_about.setTypeface(DataControlApplication.font);
        tv_title0.setTypeface(DataControlApplication.font);
        tv_title1.setTypeface(DataControlApplication.font);
        tv_title2.setTypeface(DataControlApplication.font);
        tv_reset_data.setTypeface(DataControlApplication.font);
        tv_report_error.setTypeface(DataControlApplication.font);
    }

    /**
     * Load the configuration section matching the clicked option
     */

    @Click(R.id.ll_limits_data)
    public void llLimitsDataClick() {
        ((ConfigurationActivity) getActivity()).loadLimitDataFragment();
    }

    /**
     * Like the other option handlers, this casts the host to ConfigurationActivity, so the menu
     * works only inside that activity.
     */
    @Click(R.id.ll_limits_wifi)
    public void llLimitsWifiClick() {
        ((ConfigurationActivity) getActivity()).loadLimitWifiFragment();
    }

    @Click(R.id.ll_limits_roaming)
    public void llLimitsRoamingClick() {
        ((ConfigurationActivity) getActivity()).loadLimitRoamingFragment();
    }

    @Click(R.id.ll_billing_date)
    public void llBillingDateClick() {
        ((ConfigurationActivity) getActivity()).loadBillingFragment();
    }

    @Click(R.id.ll_about)
    public void llAboutClick() { ((ConfigurationActivity) getActivity()).loadAbout();
    }

    @Click(R.id.ibt_back)
    public void ivBackButtonClick() {
        getActivity().onBackPressed();
    }

    /**
     * Opens a dialog to confirm if data reset is desired
     */
    @Click(R.id.ll_reset_data)
    public void llResetDataClick() {
        // A plain dialog that reuses the exit layout with only its description text replaced, so
        // the yes and no buttons keep that layout's labels.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.view_dialog_exit);

        TextView tv_description = (TextView) dialog.findViewById(R.id.tv_description);
        tv_description.setText(context.getString(R.string.configuration_reset_app_data_message));
        Button btYes = (Button) dialog.findViewById(R.id.bt_yes);
        Button btNo = (Button) dialog.findViewById(R.id.bt_no);

        btYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear all consumption data
                DataControlApplication.dataLib.resetConsumptions();
                // The in-memory totals are cleared along with the library's stored consumptions,
                // so both are zero after confirming.
                DataControlApplication.data = 0;
                DataControlApplication.wifi = 0;
                DataControlApplication.roaming = 0;

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // Each state key gets its own editor and apply call, and all three are set to 0
                // together with the totals above.
                preferences.edit().putInt("data_state", 0).apply();
                preferences.edit().putInt("wifi_state", 0).apply();
                preferences.edit().putInt("roaming_state", 0).apply();


                Toast.makeText(context, context.getResources().getString(
                        R.string.configuration_reset_app_data_done), Toast.LENGTH_SHORT).show();
                // Dismiss the dialog
                dialog.dismiss();
            }
        });

        // In case you change your mind the dialog is canceled
        btNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closing this way leaves the consumptions, counters and preferences as they were.
                dialog.dismiss();

            }
        });

        dialog.show();
    }

    @Click(R.id.ll_report_error)
    public void llReportErrorClick() {
        // Built with the activity context stored in afterViews.
        new ReportErrorDialog(context).show();
    }
}
