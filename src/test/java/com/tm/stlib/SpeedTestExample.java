package com.tm.stlib;

import android.content.Context;
import android.webkit.WebView;

import com.tm.speedtest.SpeedTestHost;
import com.tm.standin.MeasurementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.EnumMap;
import java.util.Map;

/**
 * Example: an app measuring its connection with the SDK's speed-test API, ROSpeedTest, against the stand-in
 * measurement server on the port of the config asset (8765). The app's part: a listener that lends a WebView to the
 * website test and hears each task's result, then start; at the end it prints what the speed test reported.
 * Run it with: mvn -B test -Dtest=SpeedTestExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeedTestHost.PageLoadingWebView.class)
public class SpeedTestExample implements ROSpeedTestListener {
	public final Map<ROSpeedTest.ROSTType, ROSTTaskResult> results = new EnumMap<>(ROSpeedTest.ROSTType.class);
	public String finishedId;
	private WebView webView;

	@Test
	public void speedTest() throws Exception {
		final MeasurementServer server = new MeasurementServer(MeasurementServer.configuredPort()).start();
		try {
			final ROSpeedTest test = run(RuntimeEnvironment.getApplication());
			System.out.println("speed test " + finishedId + " on " + test.getSpeedtestServerURL() + " ("
					+ test.getSpeedtestServerIsoCountryCode() + ")");
			final ROSTTaskResultDataTransfer dl = test.getDLResult(), ul = test.getULResult();
			final ROSTTaskResultPing http = test.getHttpPingResult(), icmp = test.getPingResult();
			System.out.println("download " + dl.getThroughput() + " kbit/s (average " + dl.getThroughputAverage()
					+ "), upload " + ul.getThroughput() + " kbit/s (average " + ul.getThroughputAverage() + ")");
			System.out.println("HTTP ping min " + http.getMinDelayMillis() + " ms, average " + http.getAverageDelayMillis()
					+ " ms; ICMP ping min " + icmp.getMinDelayMillis() + " ms, average " + icmp.getAverageDelayMillis()
					+ " ms (null: under 1 ms)");
			System.out.println("website loaded in " + test.getWebResult().getDownloadTimeSeconds() + " s; "
					+ ROSTHistory.getSpeedTests().length + " speed test(s) in the history");
		} finally {
			server.stop();
		}
	}

	/** Starts a speed test of all tasks and waits for its end. */
	public ROSpeedTest run(Context context) throws InterruptedException {
		webView = new WebView(context);
		final ROSpeedTest test = new ROSpeedTest(context, this, true, true, true, true, true, true);
		test.startSpeedtest();
		SpeedTestHost.runUntil(() -> finishedId != null);
		return test;
	}

	@Override
	public void onSpeedtestDidStart(String id) {
		System.out.println("started " + id);
	}

	@Override
	public void onSpeedtestDidCancel(String id) {
		System.out.println("cancelled " + id);
	}

	@Override
	public void onSpeedtestDidFinish(String id) {
		finishedId = id;
	}

	@Override
	public void onSpeedtestTask(ROSpeedTest.ROSTType task, double progress, double current) {
	}

	@Override
	public void onSpeedtestTaskDidStart(ROSpeedTest.ROSTType task) {
		System.out.println(task + " started");
	}

	@Override
	public void onSpeedtestTaskDidFinish(ROSpeedTest.ROSTType task, ROSTTaskResult result) {
		System.out.println(task + " finished, valid " + result.isValid());
		results.put(task, result);
	}

	@Override
	public void onSpeedtestServerRequestProgress(int i) {
	}

	@Override
	public void onSpeedtestServerRequestDidFinish() {
	}

	@Override
	public WebView getWebView() {
		return webView;
	}
}
