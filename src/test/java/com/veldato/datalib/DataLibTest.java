package com.veldato.datalib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.veldato.datalib.database.greendao.Alarm;
import com.veldato.datalib.database.greendao.AppDataList;
import com.veldato.datalib.database.greendao.AppDataRegister;
import com.veldato.datalib.database.greendao.DataRegister;
import com.veldato.datalib.database.repository.AppDataListRepository;
import com.veldato.datalib.database.repository.AppDataRegisterRepository;
import com.veldato.datalib.database.repository.DataRegisterRepository;
import com.veldato.datalib.database.repository.RateDataRepository;
import com.veldato.datalib.infoManagement.CalculateCostData;
import com.veldato.datalib.infoManagement.DataIntentService;
import com.veldato.datalib.infoManagement.DataReceiver;
import com.veldato.datalib.infoManagement.ObserversLauncherService;
import com.veldato.datalib.infoManagement.PackageAddedReceiver;
import com.veldato.datalib.infoManagement.PackageRemovedReceiver;
import com.veldato.datalib.utils.AppDataRegisterBlock;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** DataLib as the app calls it, on the application context. */
@RunWith(RobolectricTestRunner.class)
public class DataLibTest {
    private static final long MB = 1024 * 1024;
    private static final String PKG = "com.albelio.datamanagermonitor";

    private Application app;
    private SharedPreferences prefs;
    private DataLib lib;

    @Before
    public void setUp() throws Exception {
        // the session is a process-wide static: open it on this test's database
        Field session = DataLibApplication.class.getDeclaredField("daoSession");
        session.setAccessible(true);
        session.set(null, null);
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 3, 15, 12, 0).getMillis());
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        lib = new DataLib(app);
    }

    @After
    public void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    private void register(DateTime date, String type, boolean roaming, long bytes, double cost) {
        DataRegister r = new DataRegister(null, date.getMillis(), type, roaming, cost, 0L, bytes);
        new DataRegisterRepository(app).insert(r);
    }

    private AppDataList appEntry(String pkg, int uid, long mobile, long wifi, long roaming) {
        AppDataList a = new AppDataList(null, uid, pkg, pkg, true, mobile, roaming, wifi, 0, false);
        a.setId(new AppDataListRepository(app).insert(a));
        return a;
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ((PKG + action).equals(i.getAction())) found.add(i);
        }
        return found;
    }

    @Test
    public void configurateLibrarySetsBillingWindowRatesAndStartsCollection() {
        lib.configurateLibrary(10, 500 * MB, 0.02);

        assertEquals(new DateTime(2026, 3, 10, 0, 0).getMillis(), lib.getStartBillingDateDataLib());
        assertEquals(new DateTime(2026, 4, 9, 23, 59, 59, 999).getMillis(), lib.getEndBillingDateDataLib());
        assertEquals(500 * MB, (long) new RateDataRepository().getRateDataByType(1).getLimitData());
        assertEquals(0.02, new RateDataRepository().getRateDataByType(1).getCostBlock(), 1e-9);
        assertTrue(prefs.getBoolean("configured_dataLib", false));
        assertEquals(ObserversLauncherService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void billingWindowRules() {
        // billing day still ahead this month: the period ends the day before it
        assertTrue(lib.setBillingDate(20));
        assertEquals(new DateTime(2026, 2, 20, 0, 0).getMillis(), lib.getStartBillingDateDataLib());
        assertEquals(new DateTime(2026, 3, 19, 23, 59, 59, 999).getMillis(), lib.getEndBillingDateDataLib());
        // billing day today: the period starts today
        assertTrue(lib.setBillingDate(15));
        assertEquals(new DateTime(2026, 3, 15, 0, 0).getMillis(), lib.getStartBillingDateDataLib());
        // a day past the month's end is clamped to its last day
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 4, 30, 12, 0).getMillis());
        assertTrue(lib.setBillingDate(31));
        assertEquals(new DateTime(2026, 4, 30, 0, 0).getMillis(), lib.getStartBillingDateDataLib());
        // out of range: refused, the window stays
        long start = lib.getStartBillingDateDataLib();
        assertFalse(lib.setBillingDate(0));
        assertFalse(lib.setBillingDate(32));
        assertEquals(start, lib.getStartBillingDateDataLib());
    }

    @Test
    public void consumptionOfThePeriodByTypeAndRoaming() {
        lib.setBillingDate(1);
        register(new DateTime(2026, 3, 2, 10, 0), "mobile", false, 3 * MB, 0.5);
        register(new DateTime(2026, 3, 3, 10, 0), "mobile", false, 2 * MB, 0.25);
        register(new DateTime(2026, 3, 3, 11, 0), "mobile", true, 7 * MB, 0);
        register(new DateTime(2026, 3, 4, 10, 0), "wifi", false, 11 * MB, 0);
        register(new DateTime(2026, 3, 4, 10, 0), "wifi", true, 13 * MB, 0);
        register(new DateTime(2026, 2, 27, 10, 0), "mobile", false, 100 * MB, 9); // previous period

        assertEquals(5 * MB, lib.getMobileConsumption());
        assertEquals(7 * MB, lib.getMobileRoamingConsumption());
        assertEquals(11 * MB, lib.getWifiConsumption());
        assertEquals(13 * MB, lib.getWifiRoamingConsumption());
        assertEquals(0.75, lib.getTotalCostBetweenDatesByType("mobile", false), 1e-9);

        HashMap<Long, Long> days = lib.getListTotalDataByDays("mobile", false,
                new DateTime(2026, 3, 1, 0, 0).getMillis(), new DateTime(2026, 3, 4, 0, 0).getMillis());
        assertEquals(4, days.size());
        assertEquals(0L, (long) days.get(new DateTime(2026, 3, 1, 0, 0).getMillis()));
        assertEquals(3 * MB, (long) days.get(new DateTime(2026, 3, 2, 0, 0).getMillis()));
        assertEquals(2 * MB, (long) days.get(new DateTime(2026, 3, 3, 0, 0).getMillis()));
    }

    @Test
    public void costChargesOnlyWhatPassesTheQuota() {
        lib.configurateLibrary(1, 10 * MB, 0.5);
        register(new DateTime(2026, 3, 2, 10, 0), "mobile", false, 8 * MB, 0);
        // 8 MB used: 4 more MB pass the 10 MB quota by 2 MB, charged per MB
        DataRegister next = new DataRegister(null, new DateTime(2026, 3, 3, 10, 0).getMillis(), "mobile", false, 0.0, 0L, 4 * MB);
        assertEquals(1.0, new CalculateCostData(app, next).setCost(), 1e-9);
        // as the collector does: the stored 8 MB register rises to 12 MB and is priced; its stored bytes count once
        DataRegisterRepository registers = new DataRegisterRepository(app);
        DataRegister stored = registers.get("mobile", false).get(0);
        stored.setReceived(12 * MB);
        stored.setCost(new CalculateCostData(app, stored).setCost());
        registers.update(stored);
        assertEquals(1.0, stored.getCost(), 1e-9);
        // the quota is used up: a new register is charged whole
        DataRegister past = new DataRegister(null, new DateTime(2026, 3, 3, 11, 0).getMillis(), "mobile", false, 0.0, 0L, 3 * MB);
        assertEquals(1.5, new CalculateCostData(app, past).setCost(), 1e-9);
        // Wi-Fi has no quota and no price
        DataRegister wifi = new DataRegister(null, new DateTime(2026, 3, 3, 10, 0).getMillis(), "wifi", false, 0.0, 0L, 40 * MB);
        assertEquals(0.0, new CalculateCostData(app, wifi).setCost(), 1e-9);
    }

    @Test
    public void perApplicationFigures() {
        lib.setBillingDate(1);
        AppDataList mail = appEntry("com.example.mail", 10001, 5 * MB, 1 * MB, 0);
        AppDataList video = appEntry("com.example.video", 10002, 2 * MB, 9 * MB, 3 * MB);
        appEntry("com.example.idle", 10003, 0, 0, 0);

        assertEquals(2, lib.getApplications().size());
        assertEquals("com.example.mail", lib.getMostConsumptionMobileApplication().getPackageName());
        assertEquals("com.example.video", lib.getMostConsumptionWifiApplication().getPackageName());
        assertEquals("com.example.video", lib.getMostConsumptionRoamingApplication().getPackageName());

        AppDataRegisterRepository registers = new AppDataRegisterRepository(app);
        long day = new DateTime(2026, 3, 2, 0, 0).getMillis();
        registers.insert(new AppDataRegister(null, day, "mobile", false, 1 * MB, 2 * MB, mail.getId()));
        registers.insert(new AppDataRegister(null, day + 3600000, "mobile", false, 0L, 3 * MB, mail.getId()));
        registers.insert(new AppDataRegister(null, day, "mobile", false, 0L, 2 * MB, video.getId()));
        registers.insert(new AppDataRegister(null, day, "mobile", false, 0L, 1000L, video.getId())); // below the minimum
        registers.insert(new AppDataRegister(null, day, "wifi", false, 0L, 9 * MB, video.getId()));

        List<AppDataRegisterBlock> blocks = lib.getConsumptionBetweenDatesByAppAndType(
                new DateTime(2026, 3, 1, 0, 0), new DateTime(2026, 3, 15, 0, 0), 1);
        assertEquals(2, blocks.size());
        assertEquals((long) mail.getId(), blocks.get(0).getAppid());
        assertEquals(6 * MB, blocks.get(0).getReceived() + blocks.get(0).getTransmit());
        assertEquals(75.0, blocks.get(0).getPercentage(), 1e-9);
        assertEquals(25.0, blocks.get(1).getPercentage(), 1e-9);
    }

    @Test
    public void alarmsAreCreatedListedUpdatedAndDeactivated() {
        assertTrue(lib.createAlarm(100 * MB, "mobile"));
        assertTrue(lib.createAlarm(50 * MB, "wifi"));
        assertEquals(2, lib.getAllAlarms().size());
        assertNull(lib.getAllAlarmsByType("bluetooth"));

        Alarm mobile = lib.getAllAlarmsByType("mobile").get(0);
        mobile.setQuantity(200 * MB);
        assertTrue(lib.updateAlarm(mobile));
        assertEquals(200 * MB, (long) lib.getAllAlarmsByType("mobile").get(0).getQuantity());

        assertTrue(lib.desactivateAlarm(mobile));
        assertFalse(lib.getAllAlarmsByType("mobile").get(0).getActivated());
        assertFalse(lib.desactivateAlarm(null));
        assertFalse(lib.updateAlarm(new Alarm(999L, 1L, true, "mobile")));
    }

    @Test
    public void alarmThresholdsBroadcastOncePerTypeIncludingRoaming() {
        lib.setBillingDate(1);
        lib.createAlarm(4 * MB, "mobile");
        lib.createAlarm(50 * MB, "wifi");
        lib.createAlarm(1 * MB, "roaming_mobile");
        register(new DateTime(2026, 3, 2, 10, 0), "mobile", false, 5 * MB, 0);
        register(new DateTime(2026, 3, 2, 10, 0), "wifi", false, 10 * MB, 0);
        register(new DateTime(2026, 3, 2, 11, 0), "mobile", true, 2 * MB, 0);

        DataLibApplication.getLimitsAlarmsStates(app);

        List<Intent> sent = broadcasts(".ACTION_ALARM_ACTIVATED");
        assertEquals(2, sent.size());
        assertEquals("mobile", sent.get(0).getStringExtra("typeNetwork"));
        assertEquals(4 * MB, sent.get(0).getLongExtra("limit", 0));
        assertEquals("roaming_mobile", sent.get(1).getStringExtra("typeNetwork"));
        assertEquals(1 * MB, sent.get(1).getLongExtra("limit", 0));
        // the passed alarms are spent; the Wi-Fi one is still armed
        for (Alarm a : lib.getAllAlarms()) {
            assertEquals(a.getService().equals("wifi"), a.getActivated());
        }
        DataLibApplication.getLimitsAlarmsStates(app);
        assertEquals(2, broadcasts(".ACTION_ALARM_ACTIVATED").size());
    }

    @Test
    public void resetConsumptionsEmptiesTheRecords() {
        lib.configurateLibrary(1, 10 * MB, 0.5);
        register(new DateTime(2026, 3, 2, 10, 0), "mobile", false, 5 * MB, 0);
        appEntry("com.example.mail", 10001, 5 * MB, 0, 0);

        lib.resetConsumptions();

        assertEquals(0, lib.getMobileConsumption());
        assertEquals(0, lib.getApplications().size());
        assertEquals(0, new DataRegisterRepository(app).count());
    }

    @Test
    public void hardResetForgetsTheUseBeforeIt() {
        lib.configurateLibrary(1, 10 * MB, 0.5);
        runCollection();
        AppDataList mail = appEntry("com.example.mail", 10001, 1 * MB, 0, 0);
        long day = new DateTime(2026, 3, 2, 10, 0).getMillis();
        new AppDataRegisterRepository(app).insert(new AppDataRegister(null, day, "mobile", false, 0L, 1 * MB, mail.getId()));
        register(new DateTime(day), "mobile", false, 1 * MB, 0);
        assertEquals(1 * MB, lib.getMobileConsumption());

        lib.hardResetDataLib();
        shadowOf(app).clearStartedServices();
        lib.configurateLibrary(1, 10 * MB, 0.5);
        runCollection();

        assertEquals(0, lib.getMobileConsumption());
        assertEquals(0, lib.getApplications().size());
        assertTrue(lib.getConsumptionBetweenDatesByAppAndType(new DateTime(day), new DateTime(), 1).isEmpty());
    }

    /** Runs the collection chain the way the system does: service, receiver, alarm, intent service. */
    private void runCollection() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf(cm).setActiveNetworkInfo(mobile);
        Intent launcher = shadowOf(app).getNextStartedService();
        assertEquals(ObserversLauncherService.class.getName(), launcher.getComponent().getClassName());
        Robolectric.buildService(ObserversLauncherService.class, launcher).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent data = shadowOf(app).getNextStartedService();
        assertEquals(DataIntentService.class.getName(), data.getComponent().getClassName());
        Robolectric.buildIntentService(DataIntentService.class, data).create().handleIntent();
    }

    @Test
    public void backgroundCollectionRecordsAndAnnouncesChanges() {
        lib.configurateLibrary(1, 10 * MB, 0.5);
        shadowOf(app).clearStartedServices();
        new DataLib(app);
        runCollection();

        ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        assertEquals(300000L, next.getIntervalMs());
        assertEquals(DataReceiver.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
        // no /proc/uid_stat here: the first run's baseline writes the period's Wi-Fi and mobile registers, with nothing counted
        assertEquals(2, new DataRegisterRepository(app).count());
        assertEquals(0, lib.getMobileConsumption());
        assertEquals(1, broadcasts(".ACTION_DATA_CHANGE").size());
        assertTrue(broadcasts(".ACTION_NEW_BILLING_CYCLE").isEmpty());
    }

    @Test
    public void billingCycleRollsOverWhenItEnds() {
        lib.configurateLibrary(1, 10 * MB, 0.5);
        lib.createAlarm(1 * MB, "mobile");
        lib.desactivateAlarm(lib.getAllAlarms().get(0));
        AppDataList mail = appEntry("com.example.mail", 10001, 5 * MB, 0, 0);
        long oldStart = lib.getStartBillingDateDataLib();
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 4, 1, 0, 5).getMillis());

        runCollection();

        assertEquals(1, broadcasts(".ACTION_NEW_BILLING_CYCLE").size());
        assertEquals(new DateTime(oldStart).plusMonths(1).getMillis(), lib.getStartBillingDateDataLib());
        assertEquals(new DateTime(oldStart).plusMonths(2).getMillis() - 1, lib.getEndBillingDateDataLib());
        assertTrue(lib.getAllAlarms().get(0).getActivated());
        assertEquals(0, new AppDataListRepository(app).getAppById(mail.getId()).getTotalMobile());
    }

    @Test
    public void packageReceiversKeepTheApplicationList() {
        DataLibApplication.setAppContext(app);
        install("com.example.mail", 10077);
        AppDataList mail = appEntry("com.example.mail", 10001, 5 * MB, 0, 0);
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.mail"));
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.mail"));

        new PackageRemovedReceiver().onReceive(app, removed);
        assertTrue(new AppDataListRepository(app).getAppById(mail.getId()).getUninstall());

        new PackageAddedReceiver().onReceive(app, added);
        AppDataList back = new AppDataListRepository(app).getAppById(mail.getId());
        assertFalse(back.getUninstall());
        assertEquals(10077, back.getUid());

        install("com.example.maps", 10078);
        new PackageAddedReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.maps")));
        assertEquals(10078, new AppDataListRepository(app).getAppByPackageName("com.example.maps").getUid());
    }

    private void install(String pkg, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
