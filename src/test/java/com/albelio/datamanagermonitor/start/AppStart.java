package com.albelio.datamanagermonitor.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.albelio.datamanagermonitor.AppTestBase;
import com.albelio.datamanagermonitor.R;
import com.albelio.datamanagermonitor.database.greendao.WidgetConfig;
import com.albelio.datamanagermonitor.database.repository.WidgetRepository;
import com.albelio.datamanagermonitor.ui.widgets.Widget1_1;
import com.albelio.datamanagermonitor.ui.widgets.Widget1_4;
import com.albelio.datamanagermonitor.ui.widgets.Widget2_4;
import com.tm.d.prefs.Preferences;
import com.tm.monitoring.TMService;
import com.tm.standin.MeasurementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The start: does the host's part as a person with a phone would. It opens the app from the launcher, grants the
 * permissions it asks for, waits out the splash, fills in the wizard, and on the dashboard looks at the graphs and the
 * settings. Each screen it reaches is saved under target/start/ as a PNG and as the list of its visible texts. The
 * stand-in measurement server runs meanwhile, and the SDK's service sends it the day's report.
 * Run it with: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    private static final File OUT = new File("target/start");
    private final Application app = RuntimeEnvironment.getApplication();
    private int screens;

    @Test
    public void start() throws Exception {
        MeasurementServer server = new MeasurementServer(MeasurementServer.configuredPort()).start();
        try {
            use(server);
        } finally {
            server.stop();
        }
    }

    private void use(MeasurementServer server) throws Exception {
        OUT.mkdirs();
        // the launcher's tap on the icon
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = open(launch);
        save("splash", splash.getWindow().getDecorView());

        // the splash timer (2 s) runs on its own thread, then asks for the permissions
        Thread.sleep(2500);
        idle(Duration.ZERO);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        System.out.println("permissions asked: " + String.join(", ", request.requestedPermissions));
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);

        Activity wizard = follow();
        save("wizard", wizard.getWindow().getDecorView());
        tap(wizard.findViewById(R.id.conditions_text));
        idle(Duration.ZERO);
        saveDialog("wizard-terms");
        ShadowDialog.getLatestDialog().dismiss();

        tap(wizard.findViewById(R.id.continue_button));
        idle(Duration.ZERO);
        Dialog config = ShadowDialog.getLatestDialog();
        ((EditText) config.findViewById(R.id.et_total)).setText("2");
        ((Spinner) config.findViewById(R.id.spinner_data_type)).setSelection(1);
        ((EditText) config.findViewById(R.id.et_cost_per_mb)).setText("0.01");
        ((NumberPicker) config.findViewById(R.id.numberPickerBilling)).setValue(1);
        saveDialog("wizard-configuration");
        tap(config.findViewById(R.id.continue_button));
        idle(Duration.ZERO);

        Activity main = follow();
        idle(Duration.ofSeconds(3));
        save("dashboard", main.getWindow().getDecorView());
        tap(main.findViewById(R.id.ll_wifi));
        idle(Duration.ofSeconds(3));
        save("dashboard-wifi", main.getWindow().getDecorView());
        tap(main.findViewById(R.id.ll_data));
        idle(Duration.ZERO);
        tap(main.findViewById(R.id.ll_details));
        idle(Duration.ofSeconds(3));
        save("graph-accumulated", main.getWindow().getDecorView());
        tap(main.findViewById(R.id.chart1));
        idle(Duration.ofSeconds(3));
        save("graph-daily", main.getWindow().getDecorView());

        tap(main.findViewById(R.id.ll_configuration));
        idle(Duration.ZERO);
        Activity settings = follow();
        save("settings", settings.getWindow().getDecorView());
        tap(settings.findViewById(R.id.ll_limits_data));
        idle(Duration.ZERO);
        save("settings-mobile-limit", settings.getWindow().getDecorView());
        java.util.Set<String> services = new java.util.LinkedHashSet<>();
        Intent sdkService = null;
        for (Intent service = shadowOf(app).getNextStartedService(); service != null; service = shadowOf(app).getNextStartedService()) {
            services.add(service.getComponent().getClassName());
            if (service.getComponent().getClassName().equals(TMService.class.getName())) {
                sdkService = service;
            }
        }
        System.out.println("services started: " + services);

        widgets();
        System.out.println(screens + " screens saved in " + OUT.getAbsolutePath());

        // the system runs the SDK's service and fires its alarm; the first tick starts the day of the report. The wall
        // clock can't move under Robolectric, so the report's day is moved back one before the tick that sends it.
        ServiceController<TMService> sdk = Robolectric.buildService(TMService.class, sdkService).create().startCommand(0, 1);
        Intent tick = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if ("RO.AMTick".equals(intent.getStringExtra("com.tm.widget.idIntent"))) {
                tick = intent;
            }
        }
        sdk.withIntent(tick).startCommand(0, 2);
        Preferences.setTxLongAggregation(System.currentTimeMillis() - 86400000L - 1000);
        sdk.withIntent(tick).startCommand(0, 3);
        // the upload runs on a thread of its own; its counters are saved when it is done
        for (int i = 0; i < 100 && Preferences.getPrefs().getInt("tx.number", 0) == 0; i++) {
            Thread.sleep(50);
        }
        System.out.println("messages the stand-in measurement server kept: " + server.store.getMessages().size());
        sdk.destroy();
    }

    /** The home screen: adds the three widgets as a launcher does, lets the system update them, taps and deletes one. */
    private void widgets() throws Exception {
        Activity choice = AppTestBase.addWidget(app, 1, Widget1_1.class, R.id.radioButtonWifi);
        save("widget-1x2-configuration", choice.getWindow().getDecorView());
        tap(choice.findViewById(R.id.buttonOKWidget));
        AppTestBase.addWidget(app, 2, Widget1_4.class);
        AppTestBase.addWidget(app, 3, Widget2_4.class);
        System.out.println("widgets stored: " + rows());
        Class<?>[] providers = {Widget1_1.class, Widget1_4.class, Widget2_4.class};
        String[] names = {"1x2", "1x4", "2x4"};
        int[][] cellsDp = {{180, 100}, {360, 100}, {360, 200}};
        float density = app.getResources().getDisplayMetrics().density;
        for (int id = 1; id <= 3; id++) {
            AppTestBase.toProvider(app, providers[id - 1].asSubclass(AppWidgetProvider.class),
                    new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
            save("widget-" + names[id - 1], AppTestBase.widget(app, id),
                    View.MeasureSpec.makeMeasureSpec((int) (cellsDp[id - 1][0] * density), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec((int) (cellsDp[id - 1][1] * density), View.MeasureSpec.EXACTLY));
        }
        // a widget's views are not in a window here, so a tap is their click
        View search = AppTestBase.widget(app, 3);
        for (int button : new int[]{R.id.layoutSearch, R.id.imageViewSearchVoice}) {
            search.findViewById(button).performClick();
            System.out.println("2x4 search button starts: " + shadowOf(app).getNextStartedActivity().getAction());
        }
        AppTestBase.widget(app, 1).findViewById(R.id.ll_widget).performClick();
        Intent tap = shadowOf(app).peekNextStartedActivity();
        System.out.println("1x2 tap: typeData " + tap.getIntExtra("typeData", -1));
        Activity dashboard = follow();
        idle(Duration.ofSeconds(3));
        save("dashboard-from-widget", dashboard.getWindow().getDecorView());
        AppTestBase.toProvider(app, Widget1_4.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 2));
        System.out.println("widgets stored after deleting the 1x4: " + rows());
    }

    private String rows() {
        StringBuilder rows = new StringBuilder();
        for (WidgetConfig row : new WidgetRepository(app).getAll()) {
            rows.append(" id ").append(row.getWidgetid()).append(" type ").append(row.getTypewidget())
                    .append(" data ").append(row.getTypedata());
        }
        return rows.toString();
    }

    private Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(Duration.ZERO);
        return activity;
    }

    /** Opens the activity that was started last, as the system would. */
    private Activity follow() throws ClassNotFoundException {
        Intent next = shadowOf(app).getNextStartedActivity();
        System.out.println("started: " + next.getComponent().getShortClassName());
        return open(next);
    }

    private void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** A finger's tap, then what it starts on the main thread. */
    private void tap(View view) {
        AppTestBase.tap(view);
        idle(Duration.ZERO);
    }

    private void saveDialog(String name) throws IOException {
        save(name, ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Draws the view as the screen shows it into a PNG and writes its visible texts beside it. */
    private void save(String name, View root) throws IOException {
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        boolean dialog = root.getLayoutParams() != null && root.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT;
        save(name, root, View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, dialog ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY));
    }

    private void save(String name, View root, int widthSpec, int heightSpec) throws IOException {
        root.measure(widthSpec, heightSpec);
        root.jumpDrawablesToCurrentState();
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getMeasuredWidth(), root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = String.format("%02d-%s", ++screens, name);
        try (OutputStream out = new FileOutputStream(new File(OUT, file + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        if (ShadowToast.getTextOfLatestToast() != null) {
            texts.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        Files.write(new File(OUT, file + ".txt").toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println("screen " + file + ":\n" + texts);
    }

    private void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
