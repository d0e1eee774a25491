package com.albelio.datamanagermonitor;

import static com.albelio.datamanagermonitor.WidgetJobsTest.add;
import static com.albelio.datamanagermonitor.WidgetJobsTest.background;
import static com.albelio.datamanagermonitor.WidgetJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.albelio.datamanagermonitor.database.repository.WidgetRepository;
import com.albelio.datamanagermonitor.ui.widgets.Widget1_1;
import com.albelio.datamanagermonitor.ui.widgets.Widget1_4;
import com.albelio.datamanagermonitor.ui.widgets.Widget_1_4_ConfigurationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules of the widgets: what share of the limit they show, the colour of each alarm state, the 1x2's type. */
public class WidgetRulesTest extends AppTestBase {

    private void dataChange() {
        app.sendBroadcast(new Intent(app.getPackageName() + ".ACTION_DATA_CHANGE"));
        idle();
    }

    @Test
    public void theShareIsOfTheLimitOrElseOfTheNextRoundAmountAndIsMarkedOverThreeTimes() throws Exception {
        runWizard("100", 0, "0", 1);
        View widget = add(app, 1, Widget1_4.class);
        use("mobile", false, 350 * MB, 0);
        use("wifi", false, 150 * MB, 0);
        use("mobile", true, 600 * 1024, 0);
        dataChange();

        assertEquals("350 MB", text(widget, R.id.tv_data));
        assertEquals(">350%", text(widget, R.id.tv_data_percentage));
        assertEquals("150 MB", text(widget, R.id.tv_wifi));
        assertEquals("100%", text(widget, R.id.tv_wifi_percentage));
        assertEquals("600 KB", text(widget, R.id.tv_roaming));
        assertEquals("0%", text(widget, R.id.tv_roaming_percentage));
    }

    @Test
    public void eachAlarmStateHasItsColourOnEachWidget() throws Exception {
        runWizard("2", 1, "0", 1);
        View one = add(app, 1, Widget1_1.class, R.id.radioButtonData, R.id.buttonOKWidget);
        View three = add(app, 2, Widget1_4.class);
        int[] colours = {R.color.primary_color, R.color.background1_color, R.color.background2_color, R.color.background3_color};
        for (int state = 0; state < 4; state++) {
            prefs.edit().putInt("data_state", state).putInt("wifi_state", state).putInt("roaming_state", state).apply();
            dataChange();
            int colour = app.getColor(colours[state]);
            assertEquals(colour, background(one, R.id.ll_widget));
            assertEquals(colour, background(three, R.id.ll_data));
            assertEquals(colour, background(three, R.id.ll_wifi));
            assertEquals(colour, background(three, R.id.ll_roaming));
        }
    }

    @Test
    public void theTypeChosenFor1x2DecidesItsTotalLimitColourAndTap() throws Exception {
        grantPermissions();
        runWizard("2", 1, "0", 1);
        nextStarted();
        prefs.edit().putLong("limitWifi", 300 * MB).putLong("limitRoaming", 40 * MB)
                .putInt("wifi_state", 1).putInt("roaming_state", 3).apply();
        use("mobile", false, 300 * MB, 0);
        use("wifi", false, 100 * MB, 0);
        use("wifi", true, 50 * MB, 0);
        use("mobile", true, 20 * MB, 0);

        int[] choices = {R.id.radioButtonData, R.id.radioButtonWifi, R.id.radioButtonRoaming};
        String[][] shown = {{"300 MB", "14%"}, {"150 MB", "50%"}, {"20 MB", "50%"}};
        int[] colours = {R.color.primary_color, R.color.background1_color, R.color.background3_color};
        for (int type = 1; type <= 3; type++) {
            View widget = add(app, type, Widget1_1.class, choices[type - 1], R.id.buttonOKWidget);
            assertEquals(type, (int) new WidgetRepository(app).getWidgetByIdWidget(type).getTypedata());
            assertEquals(shown[type - 1][0], text(widget, R.id.tv_total));
            assertEquals(shown[type - 1][1], text(widget, R.id.tv_percentage));
            assertEquals(app.getColor(colours[type - 1]), background(widget, R.id.ll_widget));
            widget.findViewById(R.id.ll_widget).performClick();
            assertEquals(type, nextStarted().getIntExtra("typeData", -1));
        }
    }

    @Test
    public void cancellingOrNoWidgetIdStoresNothing() throws Exception {
        Activity cancelled = addWidget(app, 1, Widget1_1.class, R.id.radioButtonWifi, R.id.buttonCancelWidget);
        Activity noId = Robolectric.buildActivity(Widget_1_4_ConfigurationActivity.class).setup().get();

        for (Activity configuration : new Activity[]{cancelled, noId}) {
            assertEquals(Activity.RESULT_CANCELED, shadowOf(configuration).getResultCode());
            assertTrue(configuration.isFinishing());
        }
        assertEquals(0, new WidgetRepository(app).count());
        assertNull(widget(app, 1));
    }
}
