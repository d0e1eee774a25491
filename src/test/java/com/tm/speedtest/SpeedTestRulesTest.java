package com.tm.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Message;

import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.NetworkMonitor;
import com.tm.monitoring.SdkTestSupport;
import com.tm.stlib.ROSTHistory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The rules the speed test rests on: reading ping results, which stages run, and how errors end a test. */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestRulesTest {

	private Context app;

	@Before
	public void setUp() throws Exception {
		app = SdkTestSupport.init();
	}

	@Test
	public void icmpPingOutputGivesMinAvgMaxMdevAndTheMeanOfTheThreeFastest() {
		final SpeedTestConfig config = new SpeedTestConfig();
		config.put("core.st.ping.icmp.url", "127.0.0.1");
		final SpeedTest engine = SpeedTest.create(app, config);
		final SpeedTestHistoryEntry result = engine.getResult();
		final String out = "PING 127.0.0.1 (127.0.0.1) 56(84) bytes of data.\n"
				+ "64 bytes from 127.0.0.1: icmp_seq=1 ttl=64 time=9.0 ms\n"
				+ "64 bytes from 127.0.0.1: icmp_seq=2 ttl=64 time=2.0 ms\n"
				+ "64 bytes from 127.0.0.1: icmp_seq=3 ttl=64 time=50.0 ms\n"
				+ "64 bytes from 127.0.0.1: icmp_seq=4 ttl=64 time=4.0 ms\n"
				+ "64 bytes from 127.0.0.1: icmp_seq=5 ttl=64 time=3.0 ms\n\n"
				+ "--- 127.0.0.1 ping statistics ---\n"
				+ "5 packets transmitted, 5 received, 0% packet loss, time 4005ms\n"
				+ "rtt min/avg/max/mdev = 2.000/13.600/50.000/18.300 ms\n";
		engine.handleMessage(Message.obtain(engine.handler, 304, PingParser.parsePingOutput(out, "127.0.0.1", 0, "")));
		assertEquals(2, engine.getIcmpPingMin());
		assertEquals(13, engine.getIcmpPingAvg());
		assertEquals(3, engine.getWebLatency());
		assertEquals(50, result.getIcmpPingMax(), 0);
		assertEquals(18, result.getIcmpPingStdDev(), 0);

		final PingResult none = PingParser.parsePingOutput(null, "127.0.0.1", 0, "");
		assertEquals(506, none.errorCode);
		assertEquals("Invalid ping response", none.errorMessage);
	}

	private static PingSample sample(int millis, int errorCode) {
		final PingSample s = new PingSample();
		s.totalTime = millis;
		s.bytesReceived = 1150;
		s.errorCode = errorCode;
		s.errorMessage = errorCode > 0 ? "refused" : "";
		return s;
	}

	@Test
	public void httpPingSamplesGiveMinMeanMaxDeviationBestThreeAndTheLastError() {
		final SpeedTest engine = SpeedTest.create(app, new SpeedTestConfig());
		final SpeedTestHistoryEntry result = engine.getResult();
		final ArrayList<PingSample> samples = new ArrayList<>();
		for (int millis : new int[] { 10, 30, 20, 50, 40 }) {
			samples.add(sample(millis, 0));
		}
		engine.handleMessage(Message.obtain(engine.handler, 313, samples));
		assertEquals(10, engine.getHttpPingMin());
		assertEquals(30, engine.getHttpPingAvg());
		assertEquals(20, engine.getJitter());
		assertEquals(50, result.getHttpPingMax(), 0);
		assertEquals(14, result.getHttpPingStdDev(), 0);
		assertEquals(0, engine.lastError);

		samples.set(3, sample(0, 502));
		engine.handleMessage(Message.obtain(engine.handler, 313, samples));
		assertEquals(502, engine.lastError);
		assertEquals("refused", engine.lastErrorMsg);
	}

	@Test
	public void websiteTestRunsWhenForcedOrAfterLargeAndFastTransfers() {
		final SpeedTestConfig config = new SpeedTestConfig();
		final SpeedTest engine = SpeedTest.create(app, config);
		assertFalse(engine.shouldRunWeb());
		final SpeedTestHistoryEntry result = engine.getResult();
		result.setSpeedDownlink(200);
		result.setSpeedUplink(100);
		result.setDownloadSize(150 * 1024);
		result.setUploadSize(75 * 1024);
		assertTrue(engine.shouldRunWeb());
		result.setUploadSize(75 * 1024 - 1);
		assertFalse(engine.shouldRunWeb());
		result.setUploadSize(75 * 1024);
		result.setSpeedDownlink(199);
		assertFalse(engine.shouldRunWeb());
		config.setForcedWebFlag(true);
		assertTrue(engine.shouldRunWeb());
	}

	@Test
	public void failedDownloadEndsTheAutomaticTestWithItsErrorCodeAndStoresNoResult() throws Exception {
		final String closed;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closed = "http://127.0.0.1:" + socket.getLocalPort();
		}
		SpeedTestHost.pointAt(closed);
		CoreMediator.getSettings().getSpeedTestConfig().put("core.st.urls", new String[] { "0;" + closed + ";1;LOCAL" });
		CoreMediator.getInstance().registerStateListener(new NetworkMonitor());

		new SpeedTestManager().start();
		SpeedTestHost.runUntil(() -> SpeedTestHost.csvLog().exists());

		final List<String> csv = Files.readAllLines(SpeedTestHost.csvLog().toPath());
		assertTrue(csv.get(1), csv.get(1).contains(";0;502 - RO.ERROR_CONNECTION_FAILED;Connection refused;-1;-1;-1;;;"));
		assertEquals(0, ROSTHistory.getSpeedTests().length);
		assertTrue(CoreMediator.getStateListener().tryThrottleGate());
		assertFalse("wake lock still held", ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
