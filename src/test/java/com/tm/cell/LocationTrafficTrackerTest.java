package com.tm.cell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.SdkTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowTrafficStats;

/** The mobile traffic used while roaming outside the home network's group of countries. */
@RunWith(RobolectricTestRunner.class)
public class LocationTrafficTrackerTest {

	private ShadowTelephonyManager phone;

	@Before
	public void setUp() throws Exception {
		final Context app = SdkTestSupport.init();
		phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setSimOperator("26201");
		ShadowTrafficStats.setMobileRxBytes(1000);
		ShadowTrafficStats.setMobileTxBytes(1000);
	}

	private void network(String operator, boolean roaming) {
		phone.setNetworkOperator(operator);
		phone.setIsNetworkRoaming(roaming);
	}

	private static void mobileBytes(int rx, int tx) {
		ShadowTrafficStats.setMobileRxBytes(rx);
		ShadowTrafficStats.setMobileTxBytes(tx);
	}

	@Test
	public void stateFollowsRoamingAndTheGroupsOfCountries() {
		final LocationTrafficTracker tracker = new LocationTrafficTracker();
		network("", false);
		assertEquals(0, tracker.getState());
		network("26202", false);
		assertEquals(2, tracker.getState());
		network("23201", true);
		assertEquals(1, tracker.getState());

		phone.setSimOperator("31026");
		network("311480", true);
		assertEquals(3, tracker.getState());
	}

	@Test
	public void countsOnlyRoamingTrafficAndKeepsItInTheDatabase() {
		network("23201", true);
		final LocationTrafficTracker tracker = new LocationTrafficTracker();
		mobileBytes(6000, 3000);
		tracker.refresh();

		network("26201", false);
		mobileBytes(9000, 3500);
		tracker.refresh();

		// roaming again after a reboot: the counters start from 0
		network("23201", true);
		mobileBytes(700, 100);
		tracker.refresh();
		assertEquals(5700, tracker.getTrafficToday().mobileRx);
		assertEquals(2100, tracker.getTrafficToday().mobileTx);
		assertEquals(5700, tracker.getTrafficForMonth(1).mobileRx);

		if (tracker.isReady()) {
			tracker.writeTo(CoreMediator.getSpeedTestStore());
		}
		assertEquals(2100, new LocationTrafficTracker().getTrafficLast30Days().mobileTx);
	}
}
