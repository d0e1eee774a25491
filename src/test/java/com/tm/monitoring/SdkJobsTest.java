package com.tm.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.evsarix.ProviderReader;
import com.tm.corelib.ROContext;
import com.tm.d.prefs.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.time.Duration;
import java.util.Collections;

/** The SDK's jobs, started as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		SdkTestSupport.reset();
		app = RuntimeEnvironment.getApplication();
	}

	private ServiceController<TMService> startService() throws Exception {
		new ROContext(app, SdkTestSupport.CONFIG, null).init();
		ROContext.startService();
		final Intent started = shadowOf(app).getNextStartedService();
		assertEquals(TMService.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildService(TMService.class, started).create().startCommand(0, 1);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void initReadsTheNamedConfigAndCreatesTheCore() throws Exception {
		final ROContext ctx = new ROContext(app, SdkTestSupport.CONFIG, null);
		ROContext.checkPermissions();
		ctx.init();

		final CoreConfig cfg = CoreMediator.getSettings();
		assertEquals(app, CoreMediator.getContext());
		assertEquals(215, cfg.getVersionCode());
		assertEquals(2015092101L, cfg.getLong("core.config.id"));
		assertFalse(cfg.getBoolean("core.flag.islib", true));
		assertEquals("http://127.0.0.1:8765", cfg.getPrimaryLzUrl());
		assertEquals("http://127.0.0.1:8765/favicon.ico", cfg.getString("core.conntest.url", null));
		assertEquals("http://127.0.0.1:8765", CoreMediator.getInstance().selectSpeedTestServer().urlFor(1));
		assertNotNull(CoreMediator.getSpeedTestStore());
		assertTrue(app.getDatabasePath(cfg.getDbName()).exists());
	}

	@Test
	public void startServiceRunsTheEngineUntilTheServiceStops() throws Exception {
		final ServiceController<TMService> service = startService();
		final NetworkMonitor engine = CoreMediator.getStateListener();
		assertNotNull(engine);

		final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		final Intent tick = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
		assertEquals("RO.AMTick", tick.getStringExtra("com.tm.widget.idIntent"));
		service.withIntent(tick).startCommand(0, 2);
		assertEquals(1, CoreMediator.getDataStats().audioCount);

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertFalse(Preferences.isDisplayOn());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		assertTrue(Preferences.isDisplayOn());
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 37));
		idle();
		assertEquals(37, BatteryInfo.getLevel());

		service.destroy();
		idle();
		assertTrue(engine.stopped);
		assertNull(CoreMediator.getStateListener());
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void runningEngineRecordsTrafficAndSignalStrength() throws Exception {
		final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ShadowTrafficStats.setTotalRxBytes(1000);
		ShadowTrafficStats.setTotalTxBytes(500);
		final ServiceController<TMService> service = startService();
		final Intent tick = new Intent(app, TMService.class).putExtra("com.tm.widget.idIntent", "RO.AMTick");

		final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_GPRS);
		shadowOf(tm).setSignalStrength(signal(-100));
		ShadowTrafficStats.setTotalRxBytes(41000);
		ShadowTrafficStats.setTotalTxBytes(2500);
		shadowOf(tm).setSignalStrength(signal(-90));
		service.withIntent(tick).startCommand(0, 2);

		assertEquals(40000, SdkTestSupport.sum("stoprxbytes - startrxbytes", "TraceEntries", "uid = 1"));
		assertEquals(2000, SdkTestSupport.sum("stoptxbytes - starttxbytes", "TraceEntries", "uid = 1"));
		assertEquals(1, SdkTestSupport.sum("1", "SignalStrength", "dBm_value = -91"));
		// the next save, with no new sample, writes no row again
		service.withIntent(tick).startCommand(0, 3);
		assertEquals(1, SdkTestSupport.sum("1", "SignalStrength", null));
		// samples recorded before the two-hourly reload are still saved at the next tick
		shadowOf(tm).setSignalStrength(signal(-100));
		shadowOf(tm).setSignalStrength(signal(-90));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
		service.withIntent(tick).startCommand(0, 4);
		assertEquals(2, SdkTestSupport.sum("1", "SignalStrength", "dBm_value = -91"));
	}

	private static SignalStrength signal(int rssi) {
		return SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(new CellSignalStrengthGsm(rssi, 0, 0))).build();
	}

	@Test
	public void providerReaderAnswersNoCompanion() throws Exception {
		SdkTestSupport.init();
		assertFalse(ProviderReader.isCompanionInstalled(app));
	}
}
