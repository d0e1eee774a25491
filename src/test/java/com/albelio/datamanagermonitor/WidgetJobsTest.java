package com.albelio.datamanagermonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import com.albelio.datamanagermonitor.database.greendao.WidgetConfig;
import com.albelio.datamanagermonitor.database.repository.WidgetRepository;
import com.albelio.datamanagermonitor.ui.activities.MainActivity_;
import com.albelio.datamanagermonitor.ui.widgets.Widget1_1;
import com.albelio.datamanagermonitor.ui.widgets.Widget1_4;
import com.albelio.datamanagermonitor.ui.widgets.Widget2_4;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** One test a job of the home-screen widgets, each added, updated and tapped as a launcher does it. */
public class WidgetJobsTest extends AppTestBase {

    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    static int background(View widget, int id) {
        return ((GradientDrawable) widget.findViewById(id).getBackground()).getColor().getDefaultColor();
    }

    /** Adds a widget as the launcher does, tapping these views in its configuration, and what it shows then. */
    static View add(Context context, int id, Class<? extends AppWidgetProvider> provider, int... taps) throws Exception {
        ShadowActivity configuration = shadowOf(addWidget(context, id, provider, taps));
        assertEquals(Activity.RESULT_OK, configuration.getResultCode());
        assertEquals(id, configuration.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        return widget(context, id);
    }

    @Test
    public void addingEachWidgetStoresItsConfigurationAndShowsItsFirstUpdate() throws Exception {
        runWizard("2", 1, "0", 1);
        use("mobile", false, 300 * MB, 0);
        use("wifi", false, GB, 0);

        View wifi = add(app, 1, Widget1_1.class, R.id.radioButtonWifi, R.id.buttonOKWidget);
        View all = add(app, 2, Widget1_4.class);
        View search = add(app, 3, Widget2_4.class);

        WidgetRepository rows = new WidgetRepository(app);
        int[][] stored = {{1, 1, 2}, {2, 2, 4}, {3, 3, 4}};
        for (int[] row : stored) {
            WidgetConfig config = rows.getWidgetByIdWidget(row[0]);
            assertEquals(row[1], (int) config.getTypewidget());
            assertEquals(row[2], (int) config.getTypedata());
        }
        assertEquals("1 GB", text(wifi, R.id.tv_total));
        assertEquals("300 MB", text(all, R.id.tv_data));
        assertEquals("300 MB", text(search, R.id.tv_data));
        assertEquals("14%", text(search, R.id.tv_data_percentage));
    }

    @Test
    public void anUpdateShowsTheTotalsTheirShareOfTheLimitsAndTheAlarmColours() throws Exception {
        runWizard("2", 1, "0", 1);
        add(app, 1, Widget2_4.class);
        prefs.edit().putLong("limitWifi", 4 * GB).putLong("limitRoaming", 100 * MB)
                .putInt("data_state", 1).putInt("wifi_state", 2).putInt("roaming_state", 3).apply();
        use("mobile", false, 512 * MB, 0);
        use("wifi", false, GB, 0);
        use("wifi", true, GB, 0);
        use("mobile", true, 30 * MB, 0);

        toProvider(app, Widget2_4.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{1}));

        View widget = widget(app, 1);
        assertEquals("512 MB", text(widget, R.id.tv_data));
        assertEquals("25%", text(widget, R.id.tv_data_percentage));
        assertEquals("2 GB", text(widget, R.id.tv_wifi));
        assertEquals("50%", text(widget, R.id.tv_wifi_percentage));
        assertEquals("30 MB", text(widget, R.id.tv_roaming));
        assertEquals("30%", text(widget, R.id.tv_roaming_percentage));
        assertEquals(app.getColor(R.color.background1_color), background(widget, R.id.ll_data));
        assertEquals(app.getColor(R.color.background2_color), background(widget, R.id.ll_wifi));
        assertEquals(app.getColor(R.color.background3_color), background(widget, R.id.ll_roaming));
    }

    @Test
    public void dataChangeAndANewBillingCycleRefreshEveryInstance() throws Exception {
        runWizard("2", 1, "0", 1);
        add(app, 1, Widget1_1.class, R.id.radioButtonData, R.id.buttonOKWidget);
        add(app, 2, Widget1_1.class, R.id.radioButtonRoaming, R.id.buttonOKWidget);
        add(app, 3, Widget1_4.class);
        add(app, 4, Widget2_4.class);

        String[] fromDataLib = {".ACTION_DATA_CHANGE", ".ACTION_NEW_BILLING_CYCLE"};
        for (int n = 1; n <= 2; n++) {
            use("mobile", false, 100 * MB, 0);
            use("mobile", true, 10 * MB, 0);
            app.sendBroadcast(new Intent(app.getPackageName() + fromDataLib[n - 1]));
            idle();
            assertEquals(100 * n + " MB", text(widget(app, 1), R.id.tv_total));
            assertEquals(10 * n + " MB", text(widget(app, 2), R.id.tv_total));
            assertEquals(10 * n + " MB", text(widget(app, 3), R.id.tv_roaming));
            assertEquals(100 * n + " MB", text(widget(app, 4), R.id.tv_data));
        }
    }

    @Test
    public void aTapOpensTheDashboardOnThatTypeAndTheSearchButtonsStartTheirSearches() throws Exception {
        grantPermissions();
        runWizard("2", 1, "0", 1);
        nextStarted();
        View widget = add(app, 1, Widget2_4.class);
        DataControlApplication.limitAlarmWifiState = 2;

        widget.findViewById(R.id.ll_wifi).performClick();
        Intent tap = nextStarted();
        assertEquals(MainActivity_.class.getName(), tap.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(MainActivity_.class, tap).setup().get();
        assertEquals(app.getColor(R.color.background2_color),
                ((ColorDrawable) main.findViewById(R.id.ll_main).getBackground()).getColor());

        widget.findViewById(R.id.layoutSearch).performClick();
        assertEquals("android.search.action.GLOBAL_SEARCH", nextStarted().getAction());
        widget.findViewById(R.id.imageViewSearchVoice).performClick();
        assertEquals("android.speech.action.WEB_SEARCH", nextStarted().getAction());
    }

    @Test
    public void deletingAWidgetRemovesItsRowOnly() throws Exception {
        runWizard("2", 1, "0", 1);
        add(app, 1, Widget1_1.class, R.id.radioButtonData, R.id.buttonOKWidget);
        add(app, 2, Widget1_4.class);

        toProvider(app, Widget1_1.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));

        WidgetRepository rows = new WidgetRepository(app);
        assertNull(rows.getWidgetByIdWidget(1));
        assertNotNull(rows.getWidgetByIdWidget(2));
    }
}
