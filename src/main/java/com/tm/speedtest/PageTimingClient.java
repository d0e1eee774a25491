/*
 * Forwards WebView page-load events to the Handler as messages: a start timestamp, a finish
 * timestamp followed one second later by an empty message, and the error code as text on a load
 * error.
 */
package com.tm.speedtest;

import android.graphics.Bitmap;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class PageTimingClient extends WebViewClient {

	private final Handler handler;

	public PageTimingClient(final Handler handler) {
		this.handler = handler;
	}

	@Override
	public final void onPageStarted(final WebView view, final String url,
			final Bitmap favicon) {
		// Wall-clock milliseconds, so the receiver can subtract the start value from the finish
		// value.
		final long timestamp = System.currentTimeMillis();
		handler.obtainMessage(402, Long.valueOf(timestamp)).sendToTarget();
	}

	@Override
	public final void onPageFinished(final WebView view, final String url) {
		final long timestamp = System.currentTimeMillis();
		handler.obtainMessage(403, Long.valueOf(timestamp)).sendToTarget();
		handler.sendEmptyMessageDelayed(400, 1000);
	}

	@Override
	public final void onReceivedError(final WebView view, final int errorCode,
			final String description, final String failingUrl) {
		handler.obtainMessage(507, String.valueOf(errorCode)).sendToTarget();
	}
}
