package com.tm.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.sun.net.httpserver.HttpServer;
import com.tm.d.prefs.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/** The counters, limits and the report the engine drives on its periodic tick. */
@RunWith(RobolectricTestRunner.class)
public class MonitorRulesTest {

	/** The phone's SMS store: the rows of {@code content://sms}. */
	public static final class SmsProvider extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE sms (type INTEGER, date INTEGER, body TEXT, error_code INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return db.rawQuery("SELECT " + TextUtils.join(",", projection) + " FROM sms WHERE (" + selection + ")", args);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			db.insert("sms", null, values);
			return uri;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		SdkTestSupport.init();
	}

	@Test
	public void sentSmsAreCountedAndReachTheDayLimit() throws Exception {
		final SmsProvider sms = Robolectric.setupContentProvider(SmsProvider.class, "sms");
		Preferences.getPrefs().edit().putBoolean("PREF_SMSLIMIT_DAY_ENABLED", true).putLong("PREF_SMSLIMIT_DAY", 2).commit();
		final NetworkMonitor engine = new NetworkMonitor();
		CoreMediator.getInstance().registerStateListener(engine);

		for (int i = 0; i < 3; i++) {
			final ContentValues row = new ContentValues();
			row.put("type", 2);
			row.put("date", System.currentTimeMillis());
			row.put("body", i == 0 ? TextUtils.join("", java.util.Collections.nCopies(170, "x")) : "hi");
			sms.insert(Uri.parse("content://sms"), row);
		}
		engine.onAlarmTick();

		assertEquals(4, SdkTestSupport.sum("iValue", "CdrStatistics", "iType = 3 AND iDir = 0"));
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), Preferences.getPrefs().getInt("PREF_SMSLIMIT_DAY_REACHED", -1));
	}

	@Test
	public void mobileTrafficOverTheDayLimitIsMarkedReached() throws Exception {
		final SharedPreferences prefs = Preferences.getPrefs();
		prefs.edit().putBoolean("PREF_TRAFFICLIMIT_DAY_ENABLED", true).putLong("PREF_TRAFFICLIMIT_DAY", 10000).commit();
		ShadowTrafficStats.setMobileRxBytes(1000);
		ShadowTrafficStats.setMobileTxBytes(1000);
		final NetworkMonitor engine = new NetworkMonitor();
		CoreMediator.getInstance().registerStateListener(engine);

		ShadowTrafficStats.setMobileRxBytes(6000);
		engine.onAlarmTick();
		assertEquals(-1, prefs.getInt("PREF_TRAFFICLIMIT_DAY_REACHED", -1));

		ShadowTrafficStats.setMobileRxBytes(12000);
		engine.onAlarmTick();
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), prefs.getInt("PREF_TRAFFICLIMIT_DAY_REACHED", -1));
	}

	@Test
	public void weekLimitsReachedStayReachedOnTheNextDayOfTheWeek() throws Exception {
		final TimeZone zone = TimeZone.getDefault();
		try {
			// the same instant is one day at UTC-12 and the next at UTC+12, and the week starts on the first of them
			TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
			final SharedPreferences prefs = Preferences.getPrefs();
			final int firstDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
			prefs.edit().putBoolean("PREF_TRAFFICLIMIT_WEEK_ENABLED", true).putLong("PREF_TRAFFICLIMIT_WEEK", 10000)
					.putInt("PREF_STARTDAY_WEEK", firstDay).putBoolean("PREF_SMSLIMIT_WEEK_ENABLED", true)
					.putLong("PREF_SMSLIMIT_WEEK", 1).putInt("PREF_STARTDAY_WEEK_SMS", firstDay).commit();
			ShadowTrafficStats.setMobileRxBytes(1000);
			ShadowTrafficStats.setMobileTxBytes(1000);
			final NetworkMonitor engine = new NetworkMonitor();
			CoreMediator.getInstance().registerStateListener(engine);
			final ContentValues sms = new ContentValues();
			sms.put("type", 2);
			sms.put("date", System.currentTimeMillis());
			sms.put("body", "hi");
			Robolectric.setupContentProvider(SmsProvider.class, "sms").insert(Uri.parse("content://sms"), sms);
			ShadowTrafficStats.setMobileRxBytes(12000);
			engine.onAlarmTick();
			final int reached = prefs.getInt("PREF_TRAFFICLIMIT_WEEK_REACHED", -1);
			final int smsReached = prefs.getInt("PREF_SMSLIMIT_WEEK_REACHED", -1);
			assertTrue(reached != -1 && smsReached != -1);

			TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-12"));
			engine.onAlarmTick();
			assertEquals(reached, prefs.getInt("PREF_TRAFFICLIMIT_WEEK_REACHED", -1));
			assertEquals(smsReached, prefs.getInt("PREF_SMSLIMIT_WEEK_REACHED", -1));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void reportIsSentOncePerDay() throws Exception {
		final AtomicInteger posts = new AtomicInteger();
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/Services/StoreMessage/PostPlain", exchange -> {
			posts.incrementAndGet();
			final byte[] body = "{\"status\": 10}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			final String url = "http://127.0.0.1:" + server.getAddress().getPort();
			CoreMediator.getSettings().set("core.url.lz.primary", url);
			CoreMediator.getSettings().set("core.url.lz.secondary", url);
			final NetworkMonitor engine = new NetworkMonitor();
			CoreMediator.getInstance().registerStateListener(engine);

			engine.onAlarmTick();
			assertTrue(Preferences.getTxLongAggregation() > 0);

			Preferences.setTxLongAggregation(System.currentTimeMillis() - 86400000L - 1000);
			CoreMediator.getInstance().sendMetadata("sms", "e{1}");
			engine.onAlarmTick();
			for (int i = 0; i < 100 && posts.get() == 0; i++) {
				Thread.sleep(50);
			}
			assertEquals(1, posts.get());
			assertFalse(CoreMediator.getInstance().getTraceString().toString().contains("sms"));

			engine.onAlarmTick();
			Thread.sleep(300);
			assertEquals(1, posts.get());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void onlyOneAutomaticSpeedTestRunsAtATime() throws Exception {
		final NetworkMonitor engine = new NetworkMonitor();
		assertTrue(engine.tryThrottleGate());
		assertFalse(engine.tryThrottleGate());
		engine.resetThrottle();
		assertTrue(engine.tryThrottleGate());
	}
}
