package com.albelio.datamanagermonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.albelio.datamanagermonitor.ui.activities.ConfigurationActivity_;
import com.albelio.datamanagermonitor.ui.activities.MainActivity_;
import com.albelio.datamanagermonitor.ui.activities.SplashActivity_;
import com.albelio.datamanagermonitor.ui.activities.WizardActivity_;
import com.albelio.datamanagermonitor.ui.fragments.AppConsumptionFragment_;
import com.albelio.datamanagermonitor.ui.fragments.GraphAcumulativeFragment_;
import com.albelio.datamanagermonitor.ui.fragments.GraphPeriodFragment_;
import com.github.mikephil.charting.charts.BarChart;
import com.tm.corelib.ROContext;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TMService;
import com.github.mikephil.charting.components.LimitLine;
import com.veldato.datalib.DataLib;
import com.veldato.datalib.DataLibApplication;
import com.veldato.datalib.database.greendao.Alarm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** One test a job of the app, each through the app's own screens. */
public class AppJobsTest extends AppTestBase {

    @Test
    public void splashAsksForThePermissionsThenOpensTheWizardOnFirstRun() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity_.class).setup().get();
        Thread.sleep(2500);
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(List.of(PERMISSIONS), List.of(request.requestedPermissions));

        grantPermissions();
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[3]);

        assertEquals(WizardActivity_.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void wizardShowsTheTermsAndItsConfigurationSetsUpLimitsAlarmsAndTheDashboard() {
        Activity wizard = Robolectric.buildActivity(WizardActivity_.class).setup().get();
        wizard.findViewById(R.id.conditions_text).performClick();
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(terms).getMessage().toString().startsWith("Data Manager "));
        terms.dismiss();

        runWizard(wizard, "2", 1, "0.05", 15);

        assertEquals(2 * GB, prefs.getLong("limitMobile", -1));
        assertEquals(2 * GB, DataControlApplication.limitData);
        assertEquals(15, prefs.getInt("billing_day", -1));
        assertTrue(prefs.getBoolean("configured", false));
        DataLib dataLib = new DataLib(app);
        for (String type : new String[]{"mobile", "wifi", "roaming_mobile"}) {
            List<Alarm> alarms = dataLib.getAllAlarmsByType(type);
            assertEquals(3, alarms.size());
            for (Alarm alarm : alarms) assertFalse(alarm.getActivated());
        }
        assertEquals(15, new org.joda.time.DateTime(dataLib.getEndBillingDateDataLib()).plusMillis(1).getDayOfMonth());
        assertTrue(wizard.isFinishing());
        assertEquals(MainActivity_.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void dashboardShowsTheCountdownTotalsCostAndThePieAndAsksBeforeLeaving() {
        grantPermissions();
        runWizard("2", 1, "0.01", 1);
        use("mobile", false, 300 * MB, 3.0);
        use("wifi", false, GB, 0);
        use("mobile", true, 10 * 1024, 7.5);

        Activity main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        idleFor(2);

        long days = (new DataLib(app).getEndBillingDateDataLib() - System.currentTimeMillis()) / 86400000L + 1;
        assertEquals(days + " days until the next billing cycle", text(main, R.id.textViewBillingDate));
        assertEquals("300 MB", text(main, R.id.tv_data));
        assertEquals("1 GB", text(main, R.id.tv_wifi));
        assertEquals("10 KB", text(main, R.id.tv_roaming));
        assertEquals("14", text(main, R.id.tv_percentage));
        assertEquals("of 2 GB", text(main, R.id.tv_total_pie));

        main.findViewById(R.id.ll_roaming).performClick();
        assertEquals(String.format("%.2f", 7.5), text(main, R.id.tv_cost));

        main.onBackPressed();
        android.app.Dialog exit = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        exit.findViewById(R.id.bt_yes).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void graphsShowAccumulatedAndDailyUseWithTheirLimitsAndATapSwitchesThem() {
        grantPermissions();
        runWizard("3584", 0, "0", 1);
        use("mobile", false, 200 * MB, 0);
        appUse(10050, "org.example.video", "Video", 150 * MB, 0, 0);
        Activity main = Robolectric.buildActivity(MainActivity_.class).setup().get();

        main.findViewById(R.id.ll_details).performClick();
        idleFor(3);
        Fragment graph = main.getFragmentManager().findFragmentById(R.id.container);
        assertTrue(graph instanceof GraphAcumulativeFragment_);
        BarChart chart = main.findViewById(R.id.chart1);
        assertEquals(3.5f, chart.getAxisLeft().getLimitLines().get(0).getLimit(), 0f);
        assertEquals("Video", text(main, R.id.tv_app_name));
        assertEquals("150 MB", text(main, R.id.tv_app_data));

        tap(chart);
        idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof GraphPeriodFragment_);
        LimitLine daily = ((BarChart) main.findViewById(R.id.chart1)).getAxisLeft().getLimitLines().get(0);
        DataLib lib = new DataLib(app);
        float days = org.joda.time.Days.daysBetween(new org.joda.time.DateTime(lib.getStartBillingDateDataLib()),
                new org.joda.time.DateTime(lib.getEndBillingDateDataLib() + 1)).getDays();
        assertEquals(3.5f * 1024 / days, daily.getLimit(), 0.01f);
    }

    @Test
    public void appListShowsTheAppsThatUsedMobileDataMostFirst() throws Exception {
        grantPermissions();
        runWizard("1", 1, "0", 1);
        appUse(10050, "org.example.video", "Video", 150 * MB, 0, 0);
        appUse(10060, "org.example.mail", "Mail", 2 * MB, 5 * MB, 0);
        appUse(10070, "org.example.maps", "Maps", 0, 9 * MB, 0);
        Activity main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        main.findViewById(R.id.ll_details).performClick();
        idle();

        main.findViewById(R.id.ll_card).performClick();
        idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof AppConsumptionFragment_);
        ListView list = appList(main);
        assertEquals(2, list.getAdapter().getCount());
        android.view.View first = list.getAdapter().getView(0, null, list);
        assertEquals("Video\nUninstalled app", ((TextView) first.findViewById(R.id.tv_app_name)).getText().toString());
        assertEquals("150 MB", ((TextView) first.findViewById(R.id.tv_app_data)).getText().toString());
        assertEquals(99, ((android.widget.ProgressBar) first.findViewById(R.id.progressbar_app)).getProgress());
    }

    @Test
    public void settingsSaveTheLimitAndAlarmsAndShowThemWhenReopened() {
        runWizard("2", 1, "0", 1);
        Activity settings = Robolectric.buildActivity(ConfigurationActivity_.class).setup().get();
        settings.findViewById(R.id.ll_limits_wifi).performClick();
        idle();
        ((EditText) settings.findViewById(R.id.et_total)).setText("500");
        ((android.widget.Spinner) settings.findViewById(R.id.spinner_data_type)).setSelection(0);
        ((SeekBar) settings.findViewById(R.id.sb_alarm1)).setProgress(50);
        ((SeekBar) settings.findViewById(R.id.sb_alarm2)).setProgress(80);
        ((SeekBar) settings.findViewById(R.id.sb_alarm3)).setProgress(100);
        settings.findViewById(R.id.continue_button).performClick();
        idle();

        assertEquals(500 * MB, prefs.getLong("limitWifi", -1));
        assertEquals(400 * MB, prefs.getLong("wifi_alarm_2", -1));
        List<Alarm> alarms = new DataLib(app).getAllAlarmsByType("wifi");
        assertEquals(250 * MB, (long) alarms.get(0).getQuantity());
        assertTrue(alarms.get(2).getActivated());
        assertTrue(settings.findViewById(R.id.ll_limits_wifi) != null);

        settings.findViewById(R.id.ll_limits_wifi).performClick();
        idle();
        assertEquals("500.0", text(settings, R.id.et_total));
        assertEquals(80, ((SeekBar) settings.findViewById(R.id.sb_alarm2)).getProgress());
        assertEquals("80%", text(settings, R.id.tv_data2));
        assertTrue(((CheckBox) settings.findViewById(R.id.cb_alarm_all)).isEnabled());
    }

    @Test
    public void crossingAnAlarmColoursTheStateAndNotifiesAndANewCycleResetsIt() {
        runWizard("1", 1, "0", 1);
        Activity settings = Robolectric.buildActivity(ConfigurationActivity_.class).setup().get();
        settings.findViewById(R.id.ll_limits_data).performClick();
        idle();
        ((SeekBar) settings.findViewById(R.id.sb_alarm1)).setProgress(50);
        ((SeekBar) settings.findViewById(R.id.sb_alarm2)).setProgress(80);
        ((SeekBar) settings.findViewById(R.id.sb_alarm3)).setProgress(100);
        settings.findViewById(R.id.continue_button).performClick();
        idle();

        use("mobile", false, 600 * MB, 0);
        DataLibApplication.getLimitsAlarmsStates(app);
        idle();

        assertEquals(1, prefs.getInt("data_state", -1));
        assertEquals(1, DataControlApplication.limitAlarmDataState);
        assertEquals("Ha consumido 512 mb de 1024 mb en la red mobile", notificationText(3));

        app.sendBroadcast(new Intent(app.getPackageName() + ".ACTION_NEW_BILLING_CYCLE"));
        idle();
        assertEquals(0, prefs.getInt("data_state", -1));
        assertEquals("A new billing cycle has started", notificationText(1234));
    }

    @Test
    public void theSdkStartsWithTheApplicationAndItsServiceFromTheSplash() throws Exception {
        // a new process: no monitoring core yet, then the Application starts
        java.lang.reflect.Field core = CoreMediator.class.getDeclaredField("instance");
        core.setAccessible(true);
        core.set(null, null);
        app.onCreate();
        assertTrue(CoreMediator.getInstance() != null);
        assertTrue(ROContext.getApplicationContext() == app);

        grantPermissions();
        Robolectric.buildActivity(SplashActivity_.class).setup();
        Thread.sleep(2500);
        idle();

        assertEquals(TMService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** The app's notification of this type (its id is 2014060211 + type). */
    static Notification notification(int type) {
        NotificationManager manager = (NotificationManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(2014060211 + type);
    }

    static String notificationText(int type) {
        return notification(type).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
