package com.albelio.datamanagermonitor;

import static com.albelio.datamanagermonitor.AppJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.albelio.datamanagermonitor.ui.activities.MainActivity_;
import com.albelio.datamanagermonitor.ui.activities.SplashActivity_;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.veldato.datalib.DataLib;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The rules of the dashboard, its pie, graphs and app list. */
public class DashboardRulesTest extends AppTestBase {

    private Activity dashboard() {
        Activity main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        idleFor(2);
        return main;
    }

    private int color(int id) {
        return app.getResources().getColor(id);
    }

    @Test
    public void backgroundFollowsTheAlarmStateOfTheTypeShown() {
        grantPermissions();
        runWizard("1", 1, "0", 1);
        DataControlApplication.limitAlarmDataState = 3;
        DataControlApplication.limitAlarmWifiState = 2;
        Activity main = dashboard();
        View background = main.findViewById(R.id.ll_main);
        assertEquals(color(R.color.background3_color), ((ColorDrawable) background.getBackground()).getColor());

        main.findViewById(R.id.ll_wifi).performClick();

        TransitionDrawable fade = (TransitionDrawable) background.getBackground();
        assertEquals(color(R.color.background3_color), ((ColorDrawable) fade.getDrawable(0)).getColor());
        assertEquals(color(R.color.background2_color), ((ColorDrawable) fade.getDrawable(1)).getColor());
    }

    @Test
    public void wifiTabCostsBothWifiKindsAndRoamingTabOnlyMobileRoaming() {
        grantPermissions();
        runWizard("1", 1, "0", 1);
        use("wifi", false, MB, 1.25);
        use("wifi", true, MB, 2.0);
        use("mobile", true, MB, 4.0);
        use("mobile", false, MB, 8.0);
        Activity main = dashboard();

        main.findViewById(R.id.ll_wifi).performClick();
        assertEquals(String.format("%.2f", 3.25), text(main, R.id.tv_cost));
        main.findViewById(R.id.ll_roaming).performClick();
        assertEquals(String.format("%.2f", 4.0), text(main, R.id.tv_cost));
        main.findViewById(R.id.ll_data).performClick();
        assertEquals(String.format("%.2f", 8.0), text(main, R.id.tv_cost));
    }

    @Test
    public void pieStopsAtThreeHundredPercentAndWithoutALimitScalesToTheUse() {
        grantPermissions();
        runWizard("100", 0, "0", 1);
        use("mobile", false, 400 * MB, 0);
        use("mobile", true, 30 * MB, 0);
        use("wifi", false, 2 * GB, 0);
        Activity main = dashboard();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_more_than).getVisibility());
        assertEquals("300", text(main, R.id.tv_percentage));
        assertEquals("of 100 MB", text(main, R.id.tv_total_pie));

        main.findViewById(R.id.ll_roaming).performClick();
        idleFor(2);
        assertEquals(View.GONE, main.findViewById(R.id.tv_more_than).getVisibility());
        assertEquals("60", text(main, R.id.tv_percentage));
        assertEquals("of 50 MB", text(main, R.id.tv_total_pie));

        // no Wi-Fi limit and 2 GB used: the scale of 5000 MB is shown in GB
        main.findViewById(R.id.ll_wifi).performClick();
        idleFor(2);
        assertEquals("40", text(main, R.id.tv_percentage));
        assertEquals("of 4.88 GB", text(main, R.id.tv_total_pie));
    }

    @Test
    public void backOnTheExitDialogStaysOnTheDashboard() {
        grantPermissions();
        runWizard("1", 1, "0", 1);
        Activity main = dashboard();
        main.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();

        exit.findViewById(R.id.bt_no).performClick();

        assertFalse(exit.isShowing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void dashboardWithoutThePermissionsGoesBackToTheSplash() {
        runWizard("1", 1, "0", 1);
        nextStarted();
        Activity main = dashboard();

        assertEquals(SplashActivity_.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void newDataFromTheLibraryRefreshesTheTotals() {
        grantPermissions();
        runWizard("1", 1, "0", 1);
        Activity main = dashboard();
        use("mobile", false, 3 * MB, 0);
        use("wifi", false, 2048, 0);

        app.sendBroadcast(new Intent(app.getPackageName() + ".ACTION_DATA_CHANGE"));
        idle();

        assertEquals("3 MB", text(main, R.id.tv_data));
        assertEquals("2 KB", text(main, R.id.tv_wifi));
    }

    @Test
    public void accumulatedBarsRunUpWithinEachCycleAndDailyBarsShowEachDay() {
        grantPermissions();
        runWizard("500", 0, "0", 1);
        DateTime start = new DateTime(new DataLib(app).getStartBillingDateDataLib()).minusMonths(1);
        useAt(start.plusHours(1).getMillis(), "mobile", false, 100 * MB, 0);
        useAt(start.plusDays(1).plusHours(1).getMillis(), "mobile", false, 50 * MB, 0);
        use("mobile", false, 30 * MB, 0);
        Activity main = dashboard();

        main.findViewById(R.id.ll_details).performClick();
        idle();
        List<Float> accumulated = bars(main);
        assertTrue(accumulated.contains(150f));
        assertTrue(accumulated.contains(30f));
        assertFalse(accumulated.contains(180f));

        tap(main.findViewById(R.id.chart1));
        idle();
        List<Float> daily = bars(main);
        assertTrue(daily.contains(100f));
        assertTrue(daily.contains(50f));
        assertFalse(daily.contains(150f));
    }

    private List<Float> bars(Activity main) {
        List<Float> values = new ArrayList<>();
        BarChart chart = main.findViewById(R.id.chart1);
        for (BarEntry entry : chart.getData().getDataSets().get(0).getEntries()) values.add(entry.getVal());
        return values;
    }

    @Test
    public void topAppCardIsHiddenWhileNoAppHasUsedData() {
        grantPermissions();
        runWizard("1", 1, "0", 1);
        Activity main = dashboard();

        main.findViewById(R.id.ll_details).performClick();
        idle();

        assertEquals(View.GONE, main.findViewById(R.id.ll_card).getVisibility());
    }

    @Test
    public void wifiAppListCountsWifiRoamingAndGathersSystemUseUnderOneName() throws Exception {
        grantPermissions();
        runWizard("1", 1, "0", 1);
        appUse(1000, "com.android.phone.services", "", 0, 3 * MB, 0);
        appUse(10080, "org.example.maps", "Maps", 0, MB, 0);
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).setApplicationIcon("org.example.maps", new ColorDrawable(0));
        new com.veldato.datalib.database.repository.AppDataListRepository(app).insert(
                new com.veldato.datalib.database.greendao.AppDataList(null, 10090, "org.example.travel", "Travel", false, 0, 0, 0, 6 * MB, false));
        Activity main = dashboard();
        main.findViewById(R.id.ll_wifi).performClick();
        main.findViewById(R.id.ll_details).performClick();
        idle();
        ((com.albelio.datamanagermonitor.ui.activities.MainActivity) main).loadAppConsumption();
        idle();

        ListView list = appList(main);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Android system", row(list, 0, R.id.tv_app_name));
        assertEquals("Maps", row(list, 1, R.id.tv_app_name));
        assertEquals("Travel\nUninstalled app", row(list, 2, R.id.tv_app_name));
        assertEquals("6 MB", row(list, 2, R.id.tv_app_data));
    }

    private String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }
}
