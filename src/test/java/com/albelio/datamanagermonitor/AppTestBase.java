package com.albelio.datamanagermonitor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.albelio.datamanagermonitor.ui.activities.WizardActivity_;
import com.veldato.datalib.DataLibApplication;
import com.veldato.datalib.database.greendao.AppDataList;
import com.veldato.datalib.database.greendao.DataRegister;
import com.veldato.datalib.database.repository.AppDataListRepository;
import com.veldato.datalib.database.repository.DataRegisterRepository;

import de.greenrobot.dao.AbstractDaoSession;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.xmlpull.v1.XmlPullParser;

import java.time.Duration;

/** What the app's tests share: a fresh app, the wizard run as the user runs it, and use recorded as DataLib records it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final long MB = 1024 * 1024;
    protected static final long GB = 1024 * MB;
    protected static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};
    protected Application app;
    protected SharedPreferences prefs;

    @Before
    public void freshProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        restartProcess();
        DataControlApplication.limitAlarmDataState = 0;
        DataControlApplication.limitAlarmWifiState = 0;
        DataControlApplication.limitAlarmRoamingState = 0;
    }

    /** Drops the static database sessions (and the entities they hold) as a new process would. */
    protected void restartProcess() throws Exception {
        for (Class<?> type : new Class<?>[]{DataLibApplication.class, DataControlApplication.class}) {
            java.lang.reflect.Field session = type.getDeclaredField("daoSession");
            session.setAccessible(true);
            if (session.get(null) != null) ((AbstractDaoSession) session.get(null)).getDatabase().close();
            session.set(null, null);
        }
    }

    protected void grantPermissions() {
        shadowOf(app).grantPermissions(PERMISSIONS);
    }

    /** Fills in the welcome wizard's configuration dialog as the user does; unit 0 = MB, 1 = GB. */
    protected Activity runWizard(String quota, int unit, String costPerMb, int billingDay) {
        return runWizard(Robolectric.buildActivity(WizardActivity_.class).setup().get(), quota, unit, costPerMb, billingDay);
    }

    protected Activity runWizard(Activity wizard, String quota, int unit, String costPerMb, int billingDay) {
        wizard.findViewById(R.id.continue_button).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_total)).setText(quota);
        ((Spinner) dialog.findViewById(R.id.spinner_data_type)).setSelection(unit);
        ((EditText) dialog.findViewById(R.id.et_cost_per_mb)).setText(costPerMb);
        ((NumberPicker) dialog.findViewById(R.id.numberPickerBilling)).setValue(billingDay);
        dialog.findViewById(R.id.continue_button).performClick();
        idle();
        return wizard;
    }

    /** Records use as DataLib's monitors do, now. */
    protected void use(String type, boolean roaming, long bytes, double cost) {
        useAt(System.currentTimeMillis(), type, roaming, bytes, cost);
    }

    protected void useAt(long time, String type, boolean roaming, long bytes, double cost) {
        new DataRegisterRepository(app).insert(new DataRegister(null, time, type, roaming, cost, bytes / 2, bytes - bytes / 2));
    }

    protected void appUse(int uid, String packageName, String name, long mobile, long wifi, long roaming) {
        new AppDataListRepository(app).insert(new AppDataList(null, uid, packageName, name, false, mobile, roaming, wifi, 0, false));
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The app list, once its background load has filled it. */
    protected ListView appList(Activity main) throws InterruptedException {
        ListView list = main.findViewById(R.id.listview_apps);
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        return list;
    }

    /** A finger's tap: the touch down and up, then the click the view makes of them. */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Adds a widget as a launcher does: finds the provider as the system lists them (receivers of APPWIDGET_UPDATE with
     * appwidget-provider meta-data), binds the id to it, starts the configuration activity its info names with the id
     * and taps these views there; returns the activity once its broadcasts are delivered.
     */
    public static Activity addWidget(Context context, int id, Class<? extends AppWidgetProvider> provider, int... taps)
            throws Exception {
        PackageManager pm = context.getPackageManager();
        for (ResolveInfo receiver : pm.queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE), PackageManager.GET_META_DATA)) {
            if (!receiver.activityInfo.name.equals(provider.getName())) continue;
            XmlResourceParser info = receiver.activityInfo.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
            while (info.next() != XmlPullParser.START_TAG) ;
            shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(id, new ComponentName(context, provider));
            Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                    .setClassName(context, info.getAttributeValue("http://schemas.android.com/apk/res/android", "configure"))
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            String name = pm.resolveActivity(configure, 0).activityInfo.name;
            Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), configure).setup().get();
            for (int tap : taps) activity.findViewById(tap).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        }
        throw new AssertionError(provider + " is not a widget provider");
    }

    /** What the home screen shows for this widget. */
    public static View widget(Context context, int id) {
        return shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id);
    }

    /** The system's own broadcast to one provider (APPWIDGET_UPDATE, APPWIDGET_DELETED), handed to a new instance of it. */
    public static void toProvider(Context context, Class<? extends AppWidgetProvider> provider, Intent intent) throws Exception {
        provider.getDeclaredConstructor().newInstance().onReceive(context, intent.setComponent(new ComponentName(context, provider)));
    }
}
