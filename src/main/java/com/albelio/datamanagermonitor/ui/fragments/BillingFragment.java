/*
 * Lets the user pick the day of the month on which a billing cycle starts, prefilled from the
 * saved preference. Continue writes the chosen day under billing_day in the default shared
 * preferences and to a new data library instance, returns the host to its menu and confirms with a
 * toast. Cancel returns to the menu without saving anything. The host must be a
 * ConfigurationActivity, since both buttons cast to it.
 */
package com.albelio.datamanagermonitor.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.albelio.datamanagermonitor.DataControlApplication;
import com.albelio.datamanagermonitor.R;
import com.albelio.datamanagermonitor.ui.activities.ConfigurationActivity;
import com.veldato.datalib.DataLib;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_billing)
public class BillingFragment extends Fragment {

    private SharedPreferences preferences;

    /**
     * Bound by matching field names to view ids, so these fields are usable only from afterViews
     * onward.
     */
    @ViewById
    TextView tv_title, tv_first_cycle;

    @ViewById
    NumberPicker numberPickerBilling;

    @ViewById
    Button continue_button, cancel_button;

    private Context context;

    @AfterViews
    public void afterViews() {

        context = getActivity();
        // Must be read before loadUI, which uses it to prefill the picker.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        loadUI();
    }

    /**
     * Load the all UI elements and stylizes them
     */
    private void loadUI() {
        tv_title.setTypeface(DataControlApplication.font, Typeface.BOLD);
        tv_first_cycle.setTypeface(DataControlApplication.font);
        continue_button.setTypeface(DataControlApplication.font, Typeface.BOLD);
        cancel_button.setTypeface(DataControlApplication.font, Typeface.BOLD);

        numberPickerBilling.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPickerBilling.setMaxValue(31);
        numberPickerBilling.setMinValue(1);

        // Day 1 is shown when no billing day has been saved yet; the range set above keeps the
        // picker between 1 and 31.
        numberPickerBilling.setValue(preferences.getInt("billing_day", 1));
    }

    @Click(R.id.continue_button)
    public void continueButtonClick() {
        int selectedBillingDay = numberPickerBilling.getValue();
        // apply writes asynchronously, so the new day is visible in memory at once but may reach
        // storage only after the toast.
        preferences.edit().putInt("billing_day", selectedBillingDay).apply();

        DataLib dataLib = new DataLib(context);

        dataLib.setBillingDate(selectedBillingDay);

        ((ConfigurationActivity) getActivity()).loadMenu();

        Toast.makeText(context,getString(R.string.billing_saved),Toast.LENGTH_SHORT).show();
    }

    @Click(R.id.cancel_button)
    public void cancelButtonClick() {
        ((ConfigurationActivity) getActivity()).loadMenu();
    }

}
