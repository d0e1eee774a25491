package com.tm.stlib;

import static org.junit.Assert.assertEquals;

import com.tm.monitoring.SdkTestSupport;
import com.tm.speedtest.SpeedTestHistoryEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The speed-test history keeps every result field through the Speedtest table. */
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
		e.setServerId(1500000);
		e.setDuration(600000);
		e.setHttpPingMin(21);
		e.setICMPPingMin(11);
		e.setJitter(25);
		e.setDownloadSpeed(15);
		e.setPacketLoss(40);
		e.setUploadSpeed(19);
		e.setMaxLatency(6);
		e.setLatency(3);
		e.setServerName("http://127.0.0.1:8765/testpage_km/");
		e.setSentCount(220);
		e.setReceivedCount(950);
		e.setErrorCount(4);
		e.setRetryCount(2);
		e.setTimeoutCount(5);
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
		assertEquals(1500000, r.getServerId());
		assertEquals(600000, r.getDuration());
		assertEquals(21, r.getHttpPingMin(), 0.01);
		assertEquals(11, r.getICMPPingMin(), 0.01);
		assertEquals(25, r.getJitter(), 0.01);
		assertEquals(15, r.getDownloadSpeed(), 0.01);
		assertEquals(40, r.getPacketLoss(), 0.01);
		assertEquals(19, r.getUploadSpeed(), 0.01);
		assertEquals(6, r.getMaxLatency(), 0.01);
		assertEquals(3, r.getLatency(), 0.01);
		assertEquals("http://127.0.0.1:8765/testpage_km/", r.getServerName());
		assertEquals(220, r.getSentCount());
		assertEquals(950, r.getReceivedCount());
		assertEquals(4, r.getErrorCount());
		assertEquals(2, r.getRetryCount());
		assertEquals(5, r.getTimeoutCount());
	}
}
