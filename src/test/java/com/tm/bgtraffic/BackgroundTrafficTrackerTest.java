package com.tm.bgtraffic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.tm.android.Services;
import com.tm.monitoring.SdkTestSupport;
import com.tm.util.CodecUtils;
import com.tm.util.IClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.GregorianCalendar;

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

	@Test
	public void trafficOfTheDayBeforeKeepsItsDateAfterAnIdleSampleAfterMidnight() throws Exception {
		final Context app = SdkTestSupport.init();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("26201");
		final Calendar today = new GregorianCalendar();
		today.set(Calendar.HOUR_OF_DAY, 23);
		final long evening = today.getTimeInMillis();
		final long[] now = { evening };
		ReflectionHelpers.setField(ReflectionHelpers.getStaticField(Services.class, "instance"), "clock", new IClock() {
			public long now() {
				return now[0];
			}

			public long currentTimeMillis() {
				return now[0];
			}

			public long uptime() {
				return now[0];
			}
		});
		ShadowTrafficStats.setMobileRxBytes(1000);
		final BackgroundTrafficTracker tracker = new BackgroundTrafficTracker();
		tracker.updateCellLocation(cell(10, 100));

		mobileRx(3000);
		tracker.recordTraffic();
		now[0] = evening + 70 * 60000L; // 0:10 the next day, no traffic
		tracker.recordTraffic();
		now[0] = evening + 11 * 3600000L;
		mobileRx(7000);
		tracker.recordTraffic();

		final StringBuilder report = new StringBuilder();
		tracker.writeReport(report);
		final String yesterday = "e{dt{" + CodecUtils.formatTimeWithOffset(evening) + "}";
		assertTrue(report.toString(), report.indexOf(yesterday + "e{h{23}t{2000#0}") > 0);
		assertTrue(report.toString(), report.indexOf("}e{h{10}t{4000#0}") > 0);
	}
}
