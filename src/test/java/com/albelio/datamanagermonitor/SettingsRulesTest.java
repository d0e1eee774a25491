package com.albelio.datamanagermonitor;

import static com.albelio.datamanagermonitor.AppJobsTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.albelio.datamanagermonitor.ui.activities.ConfigurationActivity_;
import com.albelio.datamanagermonitor.ui.activities.MainActivity_;
import com.albelio.datamanagermonitor.ui.fragments.ConfigurationFragment_;
import com.veldato.datalib.DataLib;
import com.veldato.datalib.database.greendao.Alarm;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The rules of the settings pages: limits and alarms, billing day, reset, about, problem reports, going back. */
public class SettingsRulesTest extends AppTestBase {

    private Activity settings() {
        Activity settings = Robolectric.buildActivity(ConfigurationActivity_.class).setup().get();
        idle();
        return settings;
    }

    private void open(Activity settings, int item) {
        settings.findViewById(item).performClick();
        idle();
    }

    private void save(Activity settings) {
        settings.findViewById(R.id.continue_button).performClick();
        idle();
    }

    @Test
    public void alarmsSetToZeroOrSwitchedOffAreDeactivatedInTheLibrary() throws Exception {
        runWizard("1", 1, "0", 1);
        Activity settings = settings();
        open(settings, R.id.ll_limits_data);
        ((SeekBar) settings.findViewById(R.id.sb_alarm1)).setProgress(50);
        ((SeekBar) settings.findViewById(R.id.sb_alarm2)).setProgress(70);
        ((SeekBar) settings.findViewById(R.id.sb_alarm3)).setProgress(90);
        save(settings);
        open(settings, R.id.ll_limits_data);
        ((SeekBar) settings.findViewById(R.id.sb_alarm1)).setProgress(0);
        ((CheckBox) settings.findViewById(R.id.cb_alarm2)).setChecked(false);
        save(settings);
        restartProcess();

        List<Alarm> alarms = new DataLib(app).getAllAlarmsByType("mobile");
        assertFalse(alarms.get(0).getActivated());
        assertFalse(alarms.get(1).getActivated());
        assertTrue(alarms.get(2).getActivated());

        open(settings, R.id.ll_limits_data);
        ((CheckBox) settings.findViewById(R.id.cb_alarm_all)).setChecked(false);
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.ll_alarms).getVisibility());
        save(settings);
        restartProcess();
        for (Alarm alarm : new DataLib(app).getAllAlarmsByType("mobile")) assertFalse(alarm.getActivated());
        assertEquals(app.getString(R.string.rate_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void limitIsShownInTheLargestUnitAndWithoutOneTheAlarmsAreOff() {
        runWizard("1536", 0, "0", 1);
        Activity settings = settings();
        open(settings, R.id.ll_limits_data);
        assertEquals("1.5", text(settings, R.id.et_total));
        assertEquals(1, ((Spinner) settings.findViewById(R.id.spinner_data_type)).getSelectedItemPosition());

        ((EditText) settings.findViewById(R.id.et_total)).setText("");

        assertFalse(settings.findViewById(R.id.cb_alarm_all).isEnabled());
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.ll_alarms).getVisibility());
        open(settings, R.id.cancel_button);
        open(settings, R.id.ll_limits_roaming);
        assertEquals("0.0", text(settings, R.id.et_total));
        assertFalse(settings.findViewById(R.id.cb_alarm_all).isEnabled());
    }

    @Test
    public void billingDayIsShownSavedAndMovesTheLibrarysBillingWindow() {
        runWizard("1", 1, "0", 5);
        Activity settings = settings();
        open(settings, R.id.ll_billing_date);
        NumberPicker picker = settings.findViewById(R.id.numberPickerBilling);
        assertEquals(5, picker.getValue());

        picker.setValue(20);
        save(settings);

        assertEquals(20, prefs.getInt("billing_day", -1));
        assertEquals(20, new DateTime(new DataLib(app).getStartBillingDateDataLib()).getDayOfMonth());
        assertEquals(app.getString(R.string.billing_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(settings.getFragmentManager().findFragmentById(R.id.configuration_container) instanceof ConfigurationFragment_);
    }

    @Test
    public void resetAsksFirstThenClearsTheConsumptionAndAlarmStates() {
        runWizard("1", 1, "0", 1);
        use("mobile", false, 5 * MB, 0);
        prefs.edit().putInt("data_state", 2).apply();
        Activity settings = settings();

        open(settings, R.id.ll_reset_data);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.configuration_reset_app_data_message),
                ((android.widget.TextView) confirm.findViewById(R.id.tv_description)).getText().toString());
        confirm.findViewById(R.id.bt_no).performClick();
        assertEquals(5 * MB, new DataLib(app).getMobileConsumption());

        open(settings, R.id.ll_reset_data);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_yes).performClick();
        idle();
        assertEquals(0, new DataLib(app).getMobileConsumption());
        assertEquals(0, prefs.getInt("data_state", -1));
        assertEquals(app.getString(R.string.configuration_reset_app_data_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutSharesTheAppsStoreLink() {
        Activity settings = settings();
        open(settings, R.id.ll_about);

        open(settings, R.id.bt_share_about);

        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(String.format(app.getString(R.string.share), app.getPackageName()), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aProblemReportMailsTheDescriptionWithTheDatabaseCopy() {
        Activity settings = settings();
        open(settings, R.id.ll_report_error);
        Dialog report = ShadowDialog.getLatestDialog();
        ((EditText) report.findViewById(R.id.problem_description_edittext)).setText("The totals stay at 0");

        report.findViewById(R.id.send_button).performClick();

        Intent chooser = nextStarted();
        assertEquals(app.getString(R.string.send_using), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"support@reports.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Problem report for Data Manager", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("The totals stay at 0\n"));
        assertTrue(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()
                .endsWith("/Android/data/" + app.getPackageName() + "/veldato.trc"));
        assertFalse(report.isShowing());
    }

    @Test
    public void backFromAPageShowsTheMenuAndFromTheMenuTheDashboard() {
        runWizard("1", 1, "0", 1);
        nextStarted();
        Activity settings = settings();
        open(settings, R.id.ll_about);

        settings.onBackPressed();
        idle();
        assertTrue(settings.getFragmentManager().findFragmentById(R.id.configuration_container) instanceof ConfigurationFragment_);
        assertFalse(settings.isFinishing());

        settings.onBackPressed();
        assertEquals(MainActivity_.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }
}
