package com.tm.bgtraffic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.tm.monitoring.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.Calendar;

/** The hourly mobile traffic per serving cell, reported with the busiest cell of each hour. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTrafficTrackerTest {

	private static GsmCellLocation cell(int lac, int cid) {
		final GsmCellLocation location = new GsmCellLocation();
		location.setLacAndCid(lac, cid);
		return location;
	}

	private static void mobileRx(int total) {
		ShadowTrafficStats.setMobileRxBytes(total);
	}

	@Test
	public void trafficIsSummedPerCellAndTheBusiestCellIsReported() throws Exception {
		final Context app = SdkTestSupport.init();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("26201");
		ShadowTrafficStats.setMobileRxBytes(1000);
		ShadowTrafficStats.setMobileTxBytes(10);
		final BackgroundTrafficTracker tracker = new BackgroundTrafficTracker();

		tracker.updateCellLocation(cell(10, 100));
		mobileRx(4000);
		tracker.recordTraffic();
		tracker.updateCellLocation(cell(10, 200));
		mobileRx(9000);
		tracker.recordTraffic();
		tracker.updateCellLocation(cell(10, 100));
		mobileRx(12000);
		tracker.recordTraffic();

		final StringBuilder report = new StringBuilder();
		tracker.writeReport(report);
		final String hour = "h{" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + "}";
		assertTrue(report.toString(), report.indexOf(hour + "t{6000#0}c{26201|10#100#-1|") > 0);
	}
}
