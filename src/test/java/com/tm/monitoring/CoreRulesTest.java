package com.tm.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.tm.config.FeatureFlags;
import com.tm.corelib.ROContext;
import com.tm.d.prefs.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.Collections;

/** Configuration, start rules and metadata of the core. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		SdkTestSupport.reset();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void configDefaultsApplyWithoutCoreOrConfigFile() throws Exception {
		assertTrue(FeatureFlags.isAppsMobileEnabled());
		assertFalse(FeatureFlags.isBgTputEnabled());
		CoreMediator.logError(new IllegalStateException("before init"));

		final CoreConfig defaults = ConfigLoader.loadConfig(app, "core.default");
		assertEquals("ro_core.db", defaults.getDbName());
		assertEquals(0, defaults.getMsgTransPkgs().length);

		SdkTestSupport.init();
		assertTrue(FeatureFlags.isBgTputEnabled());
		final CoreMediator core = CoreMediator.getInstance();
		new ROContext(app, "core.default", null).init();
		assertSame(core, CoreMediator.getInstance());
	}

	@Test
	public void serviceStartsOnlyWhenNotOptedOutAndNotBlocked() throws Exception {
		SdkTestSupport.init();
		Preferences.setOptInout(1);
		ROContext.startService();
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(TMService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		Preferences.setOptInout(0);
		CoreMediator.getSettings().set("core.msgtrans.pkgs", new String[] { "com.other.monitor" });
		final ActivityManager.RunningServiceInfo other = new ActivityManager.RunningServiceInfo();
		other.service = new ComponentName("com.other.monitor", "com.other.monitor.MonitorService");
		final ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setServices(Collections.singletonList(other));
		ROContext.startService();
		assertNull(shadowOf(app).getNextStartedService());

		shadowOf(am).setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
		ROContext.startService();
		assertEquals(TMService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		new TMRebootIntentReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(TMService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(1, Preferences.getRebootNumber());
	}

	@Test
	public void metadataGoesUnderItsMonitorInTheNextReport() throws Exception {
		SdkTestSupport.init();
		final CoreMediator core = CoreMediator.getInstance();
		final SmsLimitTracker sms = new SmsLimitTracker();
		core.sendMetadata("sms", "e{1}");
		core.sendMetadata("sms", "e{2}");
		core.sendMetadata("mobC", "mobC{3}");

		final StringBuilder report = new StringBuilder();
		core.appendMetadata(report, new TMMessage[] { sms, null });
		assertEquals("sms{v{4}e{1}e{2}}mobC{3}", report.toString());

		report.setLength(0);
		core.appendMetadata(report, new TMMessage[] { sms });
		assertEquals("", report.toString());
	}

	@Test
	public void newerServerConfigIsDownloadedAndApplied() throws Exception {
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/mobile_clients/configs/", exchange -> {
			final byte[] body = "{\"core.flag.tmplus\": true, \"core.st.ping.icmp.url\": \"localhost\"}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			SdkTestSupport.init();
			CoreMediator.getSettings().set("core.url.cfg", "http://127.0.0.1:" + server.getAddress().getPort());
			final CoreMediator core = CoreMediator.getInstance();
			final Thread upload = new Thread(() -> core.requestConfigUpdate(20240101L));
			upload.start();
			upload.join();
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < 100 && MonitoringInfo.getConfigId() != 20240101L; i++) {
				Thread.sleep(50);
			}
			assertEquals(20240101L, MonitoringInfo.getConfigId());
			assertTrue(CoreMediator.getSettings().getBoolean("core.flag.tmplus", false));
			assertEquals("localhost", CoreMediator.getSettings().getSpeedTestConfig().getIcmpUrl());

			CoreMediator.getSettings().set("core.flag.tmplus", Boolean.FALSE);
			core.requestConfigUpdate(20230101L);
			Thread.sleep(200);
			assertFalse(CoreMediator.getSettings().getBoolean("core.flag.tmplus", false));
		} finally {
			server.stop(0);
			MonitoringInfo.configId = 0;
		}
	}
}
