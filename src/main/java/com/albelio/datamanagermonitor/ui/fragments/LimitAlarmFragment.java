/*
 * Lets the user set a data limit for one connection kind (mobile, wifi or roaming, chosen by the
 * type argument) and up to three alarms placed at percentages of that limit. On start it loads the
 * stored limit from shared preferences into the text field and unit spinner, then turns each
 * stored alarm quantity into a seek bar position. The seek bar handlers keep the three bars in
 * ascending order, and the limit text decides whether the alarm section can be used. Continue
 * converts everything back to bytes, saves the limit to preferences and a static field, updates or
 * deactivates each alarm, and returns to the menu.
 */
package com.albelio.datamanagermonitor.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.albelio.datamanagermonitor.DataControlApplication;
import com.albelio.datamanagermonitor.R;
import com.albelio.datamanagermonitor.ui.activities.ConfigurationActivity;
import com.veldato.datalib.database.greendao.Alarm;

import java.math.BigDecimal;
import java.util.List;

import org.androidannotations.annotations.AfterTextChange;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.SeekBarProgressChange;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_limits_alarm)
public class LimitAlarmFragment extends Fragment {

    /**
     * Connection kind: "mobile", "wifi" or "roaming_mobile". It picks the texts, the preference
     * keys and the alarm list; any other value matches no case, leaving the texts unset and the
     * loaded limit at 0.
     */
    @FragmentArg("")
    String type;

    @ViewById
    TextView tv_title;

    @ViewById
    TextView tv_limit;

    @ViewById
    TextView tv_alarms;

    @ViewById
    EditText et_total;

    @ViewById
    Button cancel_button;

    @ViewById
    Button continue_button;

    @ViewById
    Spinner spinner_data_type;

    @ViewById
    CheckBox cb_alarm_all;

    @ViewById
    LinearLayout ll_alarms;

    @ViewById
    CheckBox cb_alarm1;
    @ViewById
    CheckBox cb_alarm2;
    @ViewById
    CheckBox cb_alarm3;


    @ViewById
    SeekBar sb_alarm1;

    @ViewById
    SeekBar sb_alarm2;

    @ViewById
    SeekBar sb_alarm3;

    @ViewById
    TextView tv_data1;
    @ViewById
    TextView tv_data2;
    @ViewById
    TextView tv_data3;

    private Context context;
    private SharedPreferences preferences;

    /**
     * Alarms for the connection kind; the code expects three, matched in order to the three bars.
     */
    List<Alarm> lAlarms;

    @AfterViews
    public void afterViews() {

        context = getActivity();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // loadAlarms reads the limit that loadData has put into the text field and spinner, so
        // loadData must run first.
        loadUI();
        loadData();
        loadAlarms();
    }

    private void loadUI() {

        lAlarms = DataControlApplication.dataLib.getAllAlarmsByType(type);

        switch (type) {
            case "mobile":
                tv_title.setText(getString(R.string.title_limit_data));
                tv_limit.setText(getString(R.string.data_limit_threshold));
                tv_alarms.setText(getString(R.string.configuration_data_alarms));
                break;
            case "wifi":
                tv_title.setText(getString(R.string.title_limit_wifi));
                tv_limit.setText(getString(R.string.wifi_limit_threshold));
                tv_alarms.setText(getString(R.string.configuration_wifi_alarms));
                break;
            case "roaming_mobile":
                tv_title.setText(getString(R.string.title_limit_roaming));
                tv_limit.setText(getString(R.string.roaming_limit_threshold));
                tv_alarms.setText(getString(R.string.configuration_roaming_alarms));
                break;
        }

        tv_title.setTypeface(DataControlApplication.font, Typeface.BOLD);

        tv_limit.setTypeface(DataControlApplication.font, Typeface.BOLD);

        tv_alarms.setTypeface(DataControlApplication.font, Typeface.BOLD);

        cancel_button.setTypeface(DataControlApplication.font, Typeface.BOLD);
        continue_button.setTypeface(DataControlApplication.font, Typeface.BOLD);

        tv_data1.setTypeface(DataControlApplication.font);
        tv_data2.setTypeface(DataControlApplication.font);
        tv_data3.setTypeface(DataControlApplication.font);
        et_total.setTypeface(DataControlApplication.font);
    }

    private void loadData() {

        long bytes = 0;

        switch (type) {
            case "mobile":
                bytes = preferences.getLong("limitMobile", 0);
                break;
            case "wifi":
                bytes = preferences.getLong("limitWifi", 0);
                break;
            case "roaming_mobile":
                bytes = preferences.getLong("limitRoaming", 0);
                break;
        }

        // Both divisions are on longs, so part megabytes are dropped before the float conversion;
        // e.g. 1610612736 bytes give 1536.
        float result = bytes / 1024 / 1024;

        // From 1024 MB up, the value is shown in gigabytes with spinner position 1, otherwise in
        // megabytes with position 0. Both are cut to two decimals rounding down, e.g. 3000 MB
        // gives 2.9296875 and then 2.92 GB. Going through Float.toString keeps the float's binary
        // expansion out of the BigDecimal.
        if (result >= 1024) {
            result = result / 1024;
            String a = Float.toString(result);
            BigDecimal b = new BigDecimal(a);
            result = b.setScale(2, BigDecimal.ROUND_FLOOR).floatValue();
            // Setting the text also fires afterTotalTextChanged, which runs testLimitValue on the
            // same value.
            et_total.setText(String.valueOf(result));
            spinner_data_type.setSelection(1);
        } else {
            String a = Float.toString(result);
            BigDecimal b = new BigDecimal(a);
            result = b.setScale(2, BigDecimal.ROUND_FLOOR).floatValue();
            et_total.setText(String.valueOf(result));
            spinner_data_type.setSelection(0);
        }

        testLimitValue(result);

    }

    private void loadAlarms() {

        // Spinner position, 0 for MB and 1 for GB; this local hides the connection-kind field.
        int type = spinner_data_type.getSelectedItemPosition();
        long limit = getLimitEditText(type);

        if (lAlarms != null && lAlarms.size() == 3) {
            // Stored quantities are bytes; each becomes a percent of the limit rounded up, e.g.
            // 1717986918 of 2147483648 gives 80. Each setProgress fires that bar's handler, which
            // updates its label and may move the other bars.
            sb_alarm1.setProgress((int) Math.ceil(lAlarms.get(0).getQuantity() * 100.0 / limit));
            sb_alarm2.setProgress((int) Math.ceil(lAlarms.get(1).getQuantity() * 100.0 / limit));
            sb_alarm3.setProgress((int) Math.ceil(lAlarms.get(2).getQuantity() * 100.0 / limit));
        }
    }

    @Click(R.id.continue_button)
    public void continueButtonClick() {
        long quantity;
        int type = spinner_data_type.getSelectedItemPosition();
        long limit = getLimitEditText(type);

        // The limit is saved both to preferences, which loadData reads next time, and to a static
        // field on DataControlApplication.
        switch (this.type) {
            case "mobile":
                preferences.edit().putLong("limitMobile", limit).apply();
                DataControlApplication.limitData = limit;
                break;
            case "wifi":
                preferences.edit().putLong("limitWifi", limit).apply();
                DataControlApplication.limitWifi = limit;
                break;
            case "roaming_mobile":
                preferences.edit().putLong("limitRoaming", limit).apply();
                DataControlApplication.limitRoaming = limit;
                break;
        }

        // Alarms are kept only when the master box is checked and enabled. testLimitValue disables
        // the box for a zero limit, so a zero limit deactivates all three alarms. lAlarms must
        // hold at least three entries here, since get(0) to get(2) are called without a size
        // check.
        if (cb_alarm_all.isChecked() && cb_alarm_all.isEnabled()) {
            if (cb_alarm1.isChecked()) {
                // Worked in long because limit is long: 80% of 2147483648 gives 1717986918. A
                // result of 0, from a 0% bar or a tiny limit, deactivates the alarm instead,
                // though the preference below still stores the 0.
                quantity = sb_alarm1.getProgress() * limit / 100;

                if (quantity != 0) {
                    lAlarms.get(0).setActivated(true);
                    lAlarms.get(0).setQuantity(quantity);
                    DataControlApplication.dataLib.updateAlarm(lAlarms.get(0));
                } else
                    DataControlApplication.dataLib.desactivateAlarm(lAlarms.get(0));

                // The per-kind preference key holds the alarm quantity in bytes.
                switch (this.type) {
                    case "mobile":
                        preferences.edit().putLong("mobile_alarm_1", quantity).apply();
                        break;
                    case "wifi":
                        preferences.edit().putLong("wifi_alarm_1", quantity).apply();
                        break;
                    case "roaming_mobile":
                        preferences.edit().putLong("roaming_alarm_1", quantity).apply();
                        break;
                }
            } else
                DataControlApplication.dataLib.desactivateAlarm(lAlarms.get(0));
            // Alarm 2 follows the same steps as alarm 1.
            if (cb_alarm2.isChecked()) {
                quantity = sb_alarm2.getProgress() * limit / 100;

                if (quantity != 0) {
                    lAlarms.get(1).setActivated(true);
                    lAlarms.get(1).setQuantity((sb_alarm2.getProgress() * limit) / 100);
                    DataControlApplication.dataLib.updateAlarm(lAlarms.get(1));
                } else
                    DataControlApplication.dataLib.desactivateAlarm(lAlarms.get(1));

                switch (this.type) {
                    case "mobile":
                        preferences.edit().putLong("mobile_alarm_2", quantity).apply();
                        break;
                    case "wifi":
                        preferences.edit().putLong("wifi_alarm_2", quantity).apply();
                        break;
                    case "roaming_mobile":
                        preferences.edit().putLong("roaming_alarm_2", quantity).apply();
                        break;
                }

            } else
                DataControlApplication.dataLib.desactivateAlarm(lAlarms.get(1));
            if (cb_alarm3.isChecked()) {
                quantity = sb_alarm3.getProgress() * limit / 100;

                if (quantity != 0) {
                    lAlarms.get(2).setActivated(true);
                    lAlarms.get(2).setQuantity((sb_alarm3.getProgress() * limit) / 100);
                    DataControlApplication.dataLib.updateAlarm(lAlarms.get(2));
                } else
                    DataControlApplication.dataLib.desactivateAlarm(lAlarms.get(2));

                switch (this.type) {
                    case "mobile":
                        preferences.edit().putLong("mobile_alarm_3", quantity).apply();
                        break;
                    case "wifi":
                        preferences.edit().putLong("wifi_alarm_3", quantity).apply();
                        break;
                    case "roaming_mobile":
                        preferences.edit().putLong("roaming_alarm_3", quantity).apply();
                        break;
                }
            } else
                DataControlApplication.dataLib.desactivateAlarm(lAlarms.get(2));
        } else {
            DataControlApplication.dataLib.desactivateAlarm(lAlarms.get(0));
            DataControlApplication.dataLib.desactivateAlarm(lAlarms.get(1));
            DataControlApplication.dataLib.desactivateAlarm(lAlarms.get(2));
        }

        Toast.makeText(context, getString(R.string.rate_saved), Toast.LENGTH_SHORT).show();
        ((ConfigurationActivity) getActivity()).loadMenu();
    }

    /**
     * Keeps bar 1 at or below bar 2. Raising bar 2 fires sbAlarm2ProgressChange, which raises bar
     * 3 in turn, so the order carries through all three bars.
     */
    @SeekBarProgressChange(R.id.sb_alarm1)
    void sbAlarm1ProgressChange(SeekBar seekBar, int progress) {
        int progress2 = sb_alarm2.getProgress();
        int progress3 = sb_alarm3.getProgress();

        tv_data1.setText(String.format(getString(R.string.progress), progress));

        if (progress > progress2)
            sb_alarm2.setProgress(progress);
        if (progress2 > progress3)
            sb_alarm3.setProgress(progress);

    }

    /**
     * Keeps bar 2 between bars 1 and 3 by moving whichever neighbour is out of order to the same
     * value.
     */
    @SeekBarProgressChange(R.id.sb_alarm2)
    void sbAlarm2ProgressChange(SeekBar seekBar, int progress) {
        int progress1 = sb_alarm1.getProgress();
        int progress3 = sb_alarm3.getProgress();

        tv_data2.setText(String.format(getString(R.string.progress), progress));

        if (progress1 > progress)
            sb_alarm1.setProgress(progress);
        if (progress > progress3)
            sb_alarm3.setProgress(progress);
    }

    /**
     * Pulls bars 1 and 2 down to bar 3 when they are above it, so bar 3 is never below them.
     */
    @SeekBarProgressChange(R.id.sb_alarm3)
    void sbAlarm3ProgressChange(SeekBar seekBar, int progress) {

        int progress1 = sb_alarm1.getProgress();
        int progress2 = sb_alarm2.getProgress();

        tv_data3.setText(String.format(getString(R.string.progress), progress));

        if (progress1 > progress) {
            sb_alarm1.setProgress(progress);
            tv_data1.setText(String.format(getString(R.string.progress), progress));
        }
        if (progress2 > progress)
            sb_alarm2.setProgress(progress);
    }

    @CheckedChange(R.id.cb_alarm_all)
    public void cbAlarmAllCheckedChange(CompoundButton buttonView, boolean isChecked) {
        // INVISIBLE keeps the alarm rows' space in the layout.
        if (isChecked)
            ll_alarms.setVisibility(View.VISIBLE);
        else
            ll_alarms.setVisibility(View.INVISIBLE);
    }

    /**
     * A bar can only be moved while its box is checked.
     */
    @CheckedChange(R.id.cb_alarm1)
    public void cbAlarm1CheckedChange(CompoundButton buttonView, boolean isChecked) {

        if (isChecked)
            sb_alarm1.setEnabled(true);
        else
            sb_alarm1.setEnabled(false);
    }

    @CheckedChange(R.id.cb_alarm2)
    public void cbAlarm2CheckedChange(CompoundButton buttonView, boolean isChecked) {

        if (isChecked)
            sb_alarm2.setEnabled(true);
        else
            sb_alarm2.setEnabled(false);
    }

    @CheckedChange(R.id.cb_alarm3)
    public void cbAlarm3CheckedChange(CompoundButton buttonView, boolean isChecked) {

        if (isChecked)
            sb_alarm3.setEnabled(true);
        else
            sb_alarm3.setEnabled(false);
    }

    @Click(R.id.cancel_button)
    public void cancelButtonClick() {

        ((ConfigurationActivity) getActivity()).loadMenu();
    }

    @AfterTextChange(R.id.et_total)
    void afterTotalTextChanged(Editable editable, TextView totalView) {
        double total = 0;

        String aux = editable.toString();

        // Empty text and a lone dot both count as 0, since Double.parseDouble rejects them.
        if (!aux.equals("") && !aux.equals("."))
            total = Double.parseDouble(aux);

        testLimitValue(total);
    }

    /**
     * Only a positive limit enables the master box. Hiding the rows does not uncheck the box, so a
     * later positive limit shows them again if it is still checked.
     */
    private void testLimitValue(double total) {
        if (total > 0) {
            cb_alarm_all.setEnabled(true);
            if (cb_alarm_all.isChecked())
                ll_alarms.setVisibility(View.VISIBLE);
        } else {
            cb_alarm_all.setEnabled(false);
            ll_alarms.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Turns the field's text into bytes using the spinner position: 0 for MB and 1 for GB, e.g.
     * 1.5 at position 1 gives 1610612736. Text that does not parse, zero and negatives all give 0;
     * any other position leaves the number unscaled. The scaling is done in float, so large values
     * carry float rounding before the cast to long.
     */
    public long getLimitEditText(int type) {
        long limit = 0;

        float dat = 0;
        try {
            dat = Float.parseFloat(et_total.getText().toString());
        } catch (Exception e) {
        }

        if (dat > 0) {
            if (type == 0) {
                dat = dat * 1024 * 1024;
            } else if (type == 1) {
                dat = dat * 1024 * 1024 * 1024;
            }
            limit = (long) dat;
        }

        return limit;
    }

}
