package com.tm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.TelephonyManager;

import com.tm.corelib.ROContext;
import com.tm.d.prefs.Preferences;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.SdkTestSupport;
import com.tm.monitoring.TMService;
import com.tm.standin.MeasurementServer;
import com.tm.standin.StoreMessageHandler.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The SDK's daily report reaching the measurement server (the stand-in), from the service the app starts. */
@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest {

	private Application app;
	private MeasurementServer server;
	private ServiceController<TMService> service;

	@Before
	public void setUp() throws Exception {
		app = (Application) SdkTestSupport.init();
		server = new MeasurementServer(0).start();
		CoreMediator.getSettings().set("core.url.lz.primary", server.getUrl());
		CoreMediator.getSettings().set("core.url.lz.secondary", server.getUrl());
		final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setNetworkOperator("26201");
		shadowOf(tm).setSimOperator("26202");
		shadowOf(tm).setSimOperatorName("Net");
		shadowOf(tm).setSimCountryIso("de");
		final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ShadowTrafficStats.setTotalRxBytes(1000);
		ROContext.startService();
		service = Robolectric.buildService(TMService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// the first tick marks the start of the day's report
		tick();
		ShadowTrafficStats.setTotalRxBytes(41000);
		shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder()
				.setCellSignalStrengths(Collections.singletonList(new CellSignalStrengthGsm(-100, 0, 0))).build());
		shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder()
				.setCellSignalStrengths(Collections.singletonList(new CellSignalStrengthGsm(-90, 0, 0))).build());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void tick() {
		service.withIntent(new Intent(app, TMService.class).putExtra("com.tm.widget.idIntent", "RO.AMTick")).startCommand(0, 2);
	}

	/** The alarm's tick a day after the last report. */
	private void nextDay() {
		Preferences.setTxLongAggregation(System.currentTimeMillis() - 86400000L - 1000);
		tick();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void dailyReportArrivesAndDecodes() throws Exception {
		nextDay();
		await(() -> Preferences.getPrefs().getInt("tx.success", 0) == 1);

		final Message m = server.store.getMessages().get(0);
		assertEquals("1", m.fields.get("channel"));
		assertEquals("0", m.fields.get("message number"));
		assertEquals("1", m.fields.get("attempt"));
		assertEquals(Preferences.getRandomId2(), m.fields.get("random id 2"));
		assertEquals("262-1", m.fields.get("network"));
		assertEquals("262-2", m.fields.get("SIM"));
		assertEquals("2015092101", m.fields.get("config id"));
		assertEquals(app.getPackageName(), m.fields.get("package"));
		assertEquals("2.1.5", m.fields.get("config version"));
		// the gzip is sealed for the real server's RSA key: key block, IV, whole AES blocks
		assertEquals(0, (m.sealedBytes - 256 - 16) % 16);
	}

	@Test
	public void reportKeptWhileServerIsDownArrivesWhenItIsBack() throws Exception {
		final WifiInfo connected = ShadowWifiInfo.newInstance();
		shadowOf(connected).setBSSID("00:11:22:33:44:55");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(connected);
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED)));
		shadowOf(Looper.getMainLooper()).idle();
		server.stop();
		nextDay();
		final StatsDatabase db = CoreMediator.getStatsStore();
		await(() -> db.countTxMessages() == 1);
		assertEquals(1, Preferences.getPrefs().getInt("tx.failed", 0));
		final Cursor c = db.query("TxMessages", new String[] { "sMessageGzipped" }, null, null, null);
		c.moveToFirst();
		final String kept = PayloadCrypto.decodeString(c.getString(0));
		c.close();
		// the device report, the traffic counters and the signal histograms
		assertTrue(kept, kept.startsWith("dev{v{1}") && kept.contains("net{26201#26202#") && kept.contains("sdkt{41000#")
				&& kept.contains("CellsWifi{Size{1}"));
		// the Wi-Fi connection's record and the report's own go under the Wi-Fi key, none without a key; what the
		// report's callback logs meanwhile waits for the next report
		assertTrue(kept, kept.contains("Wifi{v{4}e{001122334455|"));
		assertEquals(kept, 2, kept.split("e\\{001122334455", -1).length - 1);
		assertTrue(CoreMediator.getInstance().getTraceString().toString().startsWith("Wifi{e{001122334455|"));

		server.start();
		nextDay();
		await(() -> server.store.getMessages().size() == 2 && db.countTxMessages() == 0);
		final List<Message> got = server.store.getMessages();
		assertEquals("1", got.get(0).fields.get("message number"));
		assertEquals("1", got.get(0).fields.get("tx failed"));
		assertEquals("0", got.get(1).fields.get("message number"));
		assertEquals("2", got.get(1).fields.get("attempt"));
	}
}
