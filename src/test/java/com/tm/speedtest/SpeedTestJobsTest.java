package com.tm.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.tm.corelib.ROContext;
import com.tm.d.prefs.Preferences;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.SdkTestSupport;
import com.tm.monitoring.TMConstants;
import com.tm.monitoring.TMService;
import com.tm.standin.MeasurementServer;
import com.tm.standin.StoreMessageHandler.Message;
import com.tm.stlib.ROSTHistory;
import com.tm.stlib.ROSpeedTest;
import com.tm.stlib.SpeedTestExample;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.file.Files;
import java.util.List;

/** The speed tests against the stand-in server: the automatic one of engineering mode, and ROSpeedTest's. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeedTestHost.PageLoadingWebView.class)
public class SpeedTestJobsTest {

	private Application app;
	private MeasurementServer server;

	@Before
	public void setUp() throws Exception {
		app = (Application) SdkTestSupport.init();
		server = new MeasurementServer(0).start();
		SpeedTestHost.pointAt(server.getUrl());
		final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimOperator("26202");
		shadowOf(tm).setSimOperatorName("Net");
		shadowOf(tm).setSimCountryIso("de");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Engineering mode (on the known operator's SIM of setUp), video test off: the service arms the hourly alarm. */
	private PendingIntent startEngineeringService() {
		CoreMediator.getSettings().set("core.flag.engapp", true);
		CoreMediator.getSettings().set("core.flag.engmode", true);
		Preferences.getPrefs().edit().putBoolean("PREF_SET_ENABLE_VIDEOTEST", false).commit();
		ROContext.startService();
		Robolectric.buildService(TMService.class, shadowOf(app).getNextStartedService()).create();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (TMConstants.AM_SPEEDTEST_ACTION.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				assertEquals(3600000, alarm.interval);
				return alarm.operation;
			}
		}
		throw new AssertionError("no speed-test alarm");
	}

	/** @return whether a speed-test report of the type (2 manual, 3 automatic) has reached the server; its body is sealed */
	private boolean reported(String type) {
		for (Message m : server.store.getMessages()) {
			if (type.equals(m.fields.get("channel"))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void alarmRunsTheAutomaticSpeedTestAgainstTheServer() throws Exception {
		startEngineeringService().send();
		SpeedTestHost.runUntil(() -> reported("3"));

		final SpeedTestHistoryEntry saved = (SpeedTestHistoryEntry) ROSTHistory.getSpeedTests()[0];
		assertTrue(saved.getSpeedDownlink() > 0 && saved.getSpeedUplink() > 0);
		assertTrue(saved.getDownloadSize() > 1024 * 1024 && saved.getUploadSize() > 1024 * 1024);
		assertEquals(server.getUrl() + "/testpage_km/", saved.getWebsiteUrl());
		final List<String> csv = Files.readAllLines(SpeedTestHost.csvLog().toPath());
		assertEquals(2, csv.size());
		final String line = csv.get(1);
		assertTrue(line, line.contains(";" + saved.getDownloadSize() + ";;;"));
		assertTrue(line, line.contains(";5;5;0;") && line.contains("64 bytes from 127.0.0.1: icmp_seq=5"));
	}

	@Test
	public void roSpeedTestReportsEachTaskToItsCaller() throws Exception {
		final SpeedTestExample caller = new SpeedTestExample();
		final ROSpeedTest test = caller.run(app);

		assertEquals(test.getUniqueSpeedTestId(), caller.finishedId);
		assertEquals(server.getUrl(), test.getSpeedtestServerURL());
		assertEquals(5, caller.results.size());
		assertNotNull(test.getDLResult().getThroughput());
		assertNotNull(test.getULResult().getThroughput());
		assertTrue(test.getHttpPingResult().isValid() && test.getPingResult().isValid());
		assertTrue(test.getWebResult().isValid());
		assertEquals(1, ROSTHistory.getSpeedTests().length);
		SpeedTestHost.runUntil(() -> reported("2"));
	}
}
