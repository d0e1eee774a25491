package com.tm.traffic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tm.d.prefs.Preferences;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.SdkTestSupport;
import com.tm.util.StatsDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.ArrayList;
import java.util.Calendar;

/** The total traffic trace (uid 1): Wi-Fi and mobile deltas of TrafficStats per day, kept through the database. */
@RunWith(RobolectricTestRunner.class)
public class AppTrafficDataTest {

	private StatsDatabase db;

	@Before
	public void setUp() throws Exception {
		final Context app = SdkTestSupport.init();
		db = CoreMediator.getSpeedTestStore();
		final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ShadowTrafficStats.setTotalRxBytes(1000);
		ShadowTrafficStats.setTotalTxBytes(500);
		ShadowTrafficStats.setMobileRxBytes(100);
		ShadowTrafficStats.setMobileTxBytes(100);
	}

	private static void refresh(AppTrafficData data, boolean mobile) {
		data.refreshUids(new ArrayList<Integer>(), System.currentTimeMillis(), mobile);
	}

	private static void assertToday(AppTrafficData data, long wifiRx, long wifiTx, long mobileRx, long mobileTx) {
		final TrafficData today = data.getTotalStats(Calendar.getInstance());
		assertEquals(wifiRx, today.wifiRx);
		assertEquals(wifiTx, today.wifiTx);
		assertEquals(mobileRx, today.mobileRx);
		assertEquals(mobileTx, today.mobileTx);
	}

	@Test
	public void countsWifiAndMobileDeltasAndRestoresThemFromTheDatabase() {
		final AppTrafficData data = new AppTrafficData();
		data.restoreTraces(db);
		refresh(data, false);

		ShadowTrafficStats.setTotalRxBytes(41000);
		ShadowTrafficStats.setTotalTxBytes(2500);
		refresh(data, false);
		assertToday(data, 40000, 2000, 0, 0);

		// the bearer changes: from now on the mobile counters count
		refresh(data, true);
		ShadowTrafficStats.setMobileRxBytes(400);
		ShadowTrafficStats.setMobileTxBytes(150);
		ShadowTrafficStats.setTotalRxBytes(41300);
		ShadowTrafficStats.setTotalTxBytes(2550);
		refresh(data, true);
		assertToday(data, 40000, 2000, 300, 50);

		// merging the records of the same hour keeps the sums
		data.buildVisibleList();
		assertToday(data, 40000, 2000, 300, 50);

		if (data.isReady()) {
			data.writeTo(db);
		}
		final AppTrafficData restored = new AppTrafficData();
		restored.restoreTraces(db);
		assertToday(restored, 40000, 2000, 300, 50);
	}

	@Test
	public void countersThatStartAgainAreNotCountedNegative() {
		final AppTrafficData data = new AppTrafficData();
		data.restoreTraces(db);
		refresh(data, false);
		ShadowTrafficStats.setTotalRxBytes(3000);
		ShadowTrafficStats.setTotalTxBytes(700);
		refresh(data, false);

		// after a reboot the counters start from 0
		ShadowTrafficStats.setTotalRxBytes(200);
		ShadowTrafficStats.setTotalTxBytes(100);
		refresh(data, false);
		ShadowTrafficStats.setTotalRxBytes(1200);
		ShadowTrafficStats.setTotalTxBytes(300);
		refresh(data, false);
		assertToday(data, 3000, 400, 0, 0);
	}

	@Test
	public void restoresBothTheWifiAndTheMobileTrafficOfAnAppFromTheBackup() {
		// uid | mobile down | mobile up | wifi down | wifi up
		Preferences.getPrefs().edit().putString("bck.dapps", "10001|10|20|300|400#").commit();
		final AppTrafficData data = new AppTrafficData();
		data.restoreTraces(db);
		final AppUsage app = data.getUidStats(Calendar.getInstance(), 10001);
		assertEquals(10 + 20, app.mobileBytes);
		assertEquals(300 + 400, app.wifiBytes);
	}
}
