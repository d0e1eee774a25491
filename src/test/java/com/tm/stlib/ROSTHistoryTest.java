package com.tm.stlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.SdkTestSupport;
import com.tm.speedtest.SpeedTestHistoryEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The speed-test history keeps every result field through the Speedtest table; API users sort, trim and clear it. */
@RunWith(RobolectricTestRunner.class)
public class ROSTHistoryTest {

	@Test
	public void savedSpeedTestsComeBackFieldByField() throws Exception {
		SdkTestSupport.init();
		final SpeedTestHistoryEntry e = new SpeedTestHistoryEntry();
		e.setTime(1700000000000L);
		e.setNetwork("mobile");
		e.setNetworkDetail("LTE");
		e.setSpeedDownlink(12000);
		e.setSpeedUplink(3000);
		e.setLatitude(51.05);
		e.setLongitude(13.74);
		e.setDownloadSize(1500000);
		e.setUploadSize(600000);
		e.setHttpPingMin(21);
		e.setICMPPingMin(11);
		e.setHttpPingAvg(25);
		e.setIcmpPingAvg(15);
		e.setHttpPingMax(40);
		e.setIcmpPingMax(19);
		e.setHttpPingStdDev(6);
		e.setIcmpPingStdDev(3);
		e.setWebsiteUrl("http://127.0.0.1:8765/testpage_km/");
		e.setWebsiteSize(220);
		e.setWebsiteTime(950);
		e.setDownloadFeedback(4);
		e.setUploadFeedback(2);
		e.setPingFeedback(5);
		ROSTHistory.clearSpeedTests();
		ROSTHistory.saveSpeedTest(e);

		final ROSTHistoryEntry[] all = ROSTHistory.getSpeedTests();
		assertEquals(1, all.length);
		final SpeedTestHistoryEntry r = (SpeedTestHistoryEntry) all[0];
		assertEquals(1700000000000L, r.getTime());
		assertEquals("mobile", r.getNetwork());
		assertEquals("LTE", r.getNetworkDetail());
		assertEquals(12000, r.getSpeedDownlink());
		assertEquals(3000, r.getSpeedUplink());
		assertEquals(51.05, r.getLatitude(), 1e-9);
		assertEquals(13.74, r.getLongitude(), 1e-9);
		assertEquals(1500000, r.getDownloadSize());
		assertEquals(600000, r.getUploadSize());
		assertEquals(21, r.getHttpPingMin(), 0.01);
		assertEquals(11, r.getICMPPingMin(), 0.01);
		assertEquals(25, r.getHttpPingAvg(), 0.01);
		assertEquals(15, r.getIcmpPingAvg(), 0.01);
		assertEquals(40, r.getHttpPingMax(), 0.01);
		assertEquals(19, r.getIcmpPingMax(), 0.01);
		assertEquals(6, r.getHttpPingStdDev(), 0.01);
		assertEquals(3, r.getIcmpPingStdDev(), 0.01);
		assertEquals("http://127.0.0.1:8765/testpage_km/", r.getWebsiteUrl());
		assertEquals(220, r.getWebsiteSize());
		assertEquals(950, r.getWebsiteTime());
		assertEquals(4, r.getDownloadFeedback());
		assertEquals(2, r.getUploadFeedback());
		assertEquals(5, r.getPingFeedback());
	}

	/** a plain entry, as an API user makes it */
	private static ROSTHistoryEntry entry(long time, String network, int down, int up, double icmp, double http) {
		final ROSTHistoryEntry e = new ROSTHistoryEntry();
		e.setTime(time);
		e.setNetwork(network);
		e.setSpeedDownlink(down);
		e.setSpeedUplink(up);
		e.setICMPPingMin(icmp);
		e.setHttpPingMin(http);
		return e;
	}

	private static long[] sortedTimes(int order) {
		final ROSTHistoryEntry[] all = ROSTHistory.getSpeedTests();
		Arrays.sort(all, new ROSTEntryComparator(order));
		final long[] times = new long[all.length];
		for (int i = 0; i < all.length; i++) {
			times[i] = all[i].getTime();
		}
		return times;
	}

	@Test
	public void listingSortsByEachOrderAndClearingEmptiesIt() throws Exception {
		SdkTestSupport.init();
		ROSTHistory.saveSpeedTest(entry(1000, "mobile", 5000, 700, 30, 0));
		ROSTHistory.saveSpeedTest(entry(3000, "wlan", 20000, 300, 0, 12));
		ROSTHistory.saveSpeedTest(entry(2000, "mobile", 9000, 900, 25, 40));

		assertArrayEquals(new long[] { 3000, 2000, 1000 }, sortedTimes(ROSTEntryComparator.ORDER_BY_DATE));
		assertEquals(3000, sortedTimes(ROSTEntryComparator.ORDER_BY_NETWORK)[2]);
		assertArrayEquals(new long[] { 3000, 2000, 1000 }, sortedTimes(ROSTEntryComparator.ORDER_BY_DOWNLOAD));
		assertArrayEquals(new long[] { 2000, 1000, 3000 }, sortedTimes(ROSTEntryComparator.ORDER_BY_UPLOAD));
		// the lower of the ICMP and HTTP minimum, ignoring a 0, lowest first
		assertArrayEquals(new long[] { 3000, 2000, 1000 }, sortedTimes(ROSTEntryComparator.ORDER_BY_PING));

		ROSTHistory.clearSpeedTests();
		assertEquals(0, ROSTHistory.getSpeedTests().length);
	}

	@Test
	public void historyKeepsTheNewestTestsOfItsSize() throws Exception {
		SdkTestSupport.init();
		CoreMediator.getSettings().getSpeedTestConfig().put("core.st.dbsize", 5);
		for (int i = 1; i <= 14; i++) {
			ROSTHistory.saveSpeedTest(entry(i, "wlan", 1, 1, 1, 1));
		}
		assertEquals(14, ROSTHistory.getSpeedTests().length);
		ROSTHistory.saveSpeedTest(entry(15, "wlan", 1, 1, 1, 1));
		assertArrayEquals(new long[] { 15, 14, 13, 12, 11 }, sortedTimes(ROSTEntryComparator.ORDER_BY_DATE));
	}
}
