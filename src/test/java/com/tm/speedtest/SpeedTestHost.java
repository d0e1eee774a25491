package com.tm.speedtest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tm.monitoring.CoreConfig;
import com.tm.monitoring.CoreMediator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the phone does for a speed test and Robolectric doesn't: its clock and main looper run in real time (the
 * transfers time themselves with SystemClock), and its WebView loads the page between onPageStarted and onPageFinished.
 */
public final class SpeedTestHost {

	/** A WebView that fetches the page it is asked to load, telling its client as a WebView does. */
	@Implements(WebView.class)
	public static class PageLoadingWebView extends ShadowWebView {
		@RealObject
		private WebView view;

		@Implementation
		protected void loadUrl(String url) {
			super.loadUrl(url);
			final WebViewClient client = getWebViewClient();
			client.onPageStarted(view, url, null);
			try (InputStream in = new URL(url).openStream()) {
				in.readAllBytes();
			} catch (IOException e) {
				client.onReceivedError(view, WebViewClient.ERROR_CONNECT, e.getMessage(), url);
			}
			client.onPageFinished(view, url);
		}
	}

	/** Points the SDK's server URLs at the stand-in; the ICMP ping host is 127.0.0.1 already. */
	public static void pointAt(String url) {
		final CoreConfig settings = CoreMediator.getSettings();
		settings.set("core.url.cfg", url);
		settings.set("core.url.lz.primary", url);
		settings.set("core.url.lz.secondary", url);
		settings.getSpeedTestConfig().put("core.st.ping.http.url", url + "/favicon.ico");
	}

	/** @return the automatic speed test's CSV log (its file name is never set, so it is "null") */
	public static File csvLog() {
		return new File(Environment.getExternalStorageDirectory(), "sample_engineering/speedtests/null.csv");
	}

	/** Runs the main looper and its clock in real time until the condition holds, for up to a minute. */
	public static void runUntil(BooleanSupplier condition) throws InterruptedException {
		long last = System.currentTimeMillis();
		final long end = last + 60000;
		while (!condition.getAsBoolean() && last < end) {
			Thread.sleep(10);
			final long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
}
