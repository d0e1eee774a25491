package com.tm.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.telephony.TelephonyManager;

import com.tm.d.prefs.Preferences;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.SdkTestSupport;
import com.tm.standin.MeasurementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** When StoreMessageTask sends a message, keeps it for later or drops it. */
@RunWith(RobolectricTestRunner.class)
public class UploadRulesTest {

	private static final long DAY = 86400000L;

	private MeasurementServer server;
	private StatsDatabase db;

	@Before
	public void setUp() throws Exception {
		SdkTestSupport.init();
		server = new MeasurementServer(0).start();
		CoreMediator.getSettings().set("core.url.lz.primary", server.getUrl());
		CoreMediator.getSettings().set("core.url.lz.secondary", server.getUrl());
		// the real-time server is down
		CoreMediator.getSettings().set("core.url.rt", "http://127.0.0.1:1");
		db = CoreMediator.getStatsStore();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void send(int type, boolean retryable) {
		new StoreMessageTask("m{" + type + "}", type, retryable, 0, 1).run();
	}

	private void keep(int attempts, int flags, long time) {
		final StoreMessageTask.PendingMessage m = new StoreMessageTask.PendingMessage();
		m.payload = PayloadCrypto.encodeString("kept");
		m.type = 101;
		m.timestamp = time;
		m.attempts = attempts;
		m.flags = flags;
		m.channel = 1;
		db.insertTxMessage(m);
	}

	private static int counter(String name) {
		return Preferences.getPrefs().getInt("tx." + name, 0);
	}

	private int keptAttempts() {
		final Cursor c = db.query("TxMessages", new String[] { "iTxFlags" }, null, null, null);
		try {
			return c.moveToFirst() ? c.getInt(0) : -1;
		} finally {
			c.close();
		}
	}

	@Test
	public void retryableOrRoamingMessagesAreKeptUntilASendSucceeds() {
		send(101, true);
		final TelephonyManager tm = (TelephonyManager) CoreMediator.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setIsNetworkRoaming(true);
		send(101, false);
		assertEquals(2, db.countTxMessages());
		assertEquals(0, server.store.getMessages().size());

		// type 102 goes out when roaming too, and takes the kept ones with it
		send(102, false);
		assertEquals(3, server.store.getMessages().size());
		assertEquals(0, db.countTxMessages());
	}

	@Test
	public void aFullQueueDropsTheMessage() {
		server.stop();
		for (int i = 0; i < 30; i++) {
			keep(1, 0, System.currentTimeMillis());
		}
		send(101, false);
		assertEquals(30, db.countTxMessages());
		assertEquals(1, counter("failed"));
		assertEquals(1, counter("dropped"));
	}

	@Test
	public void keptMessagesAreDroppedAfterThirtyDaysOrAThirdFailedAttempt() {
		keep(1, 0, System.currentTimeMillis() - 31 * DAY);
		send(101, false);
		assertEquals(0, db.countTxMessages());
		assertEquals(1, counter("dropped"));

		// kept for the real-time server, which is down
		keep(1, 26200, System.currentTimeMillis());
		send(101, false);
		assertEquals(2, keptAttempts());
		send(101, false);
		assertEquals(0, db.countTxMessages());
		assertEquals(1, counter("failed"));
		assertEquals(1, counter("dropped"));
		assertEquals(3, server.store.getMessages().size());
	}
}
