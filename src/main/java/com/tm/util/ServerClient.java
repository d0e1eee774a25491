/*
 * Runs HTTP GET or POST requests on a new thread. The base address is chosen from settings by
 * method and path, the reply is parsed as JSON after nested quoting is removed, and the outcome is
 * posted to an Android Handler under a message code the caller picks. The four request helpers
 * differ only in the success code, error code, incident index and timeout they pass on.
 * sendToServer hands a command to StoreMessageTask on its own thread.
 */
package com.tm.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;

import com.tm.monitoring.CoreConfig;
import com.tm.monitoring.CoreMediator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public abstract class ServerClient {

	public static void requestDefault(final String url, final String urlkey, final String urlpath, final Handler handler) {
		// Uses 19 as both the success and the error code, with no timeout.
		requestInBackground(url, urlkey, urlpath, handler, 19, null, Integer.valueOf(19), -1);
	}

	public static void requestWithTimeout(final String url, final String urlkey, final String urlpath, final Handler handler, final int timeout) {
		requestInBackground(url, urlkey, urlpath, handler, 601, null, Integer.valueOf(601), timeout);
	}

	public static void requestWithIndex(final String url, final String urlkey, final String urlpath, final Handler handler, final int index) {
		requestInBackground(url, urlkey, urlpath, handler, 601, Integer.valueOf(index),
				Integer.valueOf(601), -1);
	}

	/**
	 * Success and error codes are read from keys 200 and 201 of codes, and a missing key yields
	 * -1.
	 */
	public static void requestWithCodes(final String url, final String urlkey, final String urlpath, final Handler handler, final SparseIntArray codes) {
		requestInBackground(url, urlkey, urlpath, handler, codes.get(200, -1), null,
				Integer.valueOf(codes.get(201, -1)), -1);
	}

	/**
	 * The url argument is the query text appended for a GET or the form body for a POST; urlkey
	 * picks the method and urlpath the service path.
	 */
	private static void requestInBackground(final String url, final String urlkey, final String urlpath, final Handler handler, final int succeeded,
			final Integer incident, final Integer errorCode, final int timeout) {
		new Thread(new Runnable() {
			@Override
			public final void run() {
				JSONObject jsonResponse = new JSONObject();
				try {
					final byte[] response;
					final CoreConfig settings = CoreMediator.getSettings();

					SSLContext sslContext = SSLContext.getInstance("TLS");
					sslContext.init(null, null, new SecureRandom());
					// This replaces the default socket factory for every HttpsURLConnection in the
					// process, not just this request.
					HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

					final String urlFeedback = settings.getString("core.url.service.feedback", "/Services/Feedback/");
					final String urlIncident = settings.getString("core.url.service.incident", "/Services/Incidents/");
					final String urlBase = settings.getString("core.url.fbk.QoS", "https://qos.service.example:443");

					// GET "s2" goes to the QoS base, GET "i2" or "c2" to the incident base, POST
					// to the app base, and GET "sr2" to the SpeedOthers base. Any other
					// combination sends no request, and the handler still gets the success code
					// with an empty JSONObject.
					if ("GET".equals(urlkey) && "s2".equals(urlpath)) {
						response = fetchBytes(urlBase + urlFeedback + urlpath, url, timeout);
					} else if ("GET".equals(urlkey) && ("i2".equals(urlpath) || "c2".equals(urlpath))) {
						response = fetchBytes(settings.getString("core.url.fbk.Incident", "https://incidents.service.example:19292") + urlIncident + urlpath, url,
								timeout);
					} else if ("POST".equals(urlkey)) {
						response = postForm(settings.getString("core.url.fbk.App", "https://app.service.example:443") + urlFeedback + urlpath, url, timeout);
					} else if ("GET".equals(urlkey) && "sr2".equals(urlpath)) {
						response = fetchBytes(settings.getString("core.url.fbk.SpeedOthers", "https://qos.service.example:444") + urlFeedback + urlpath, url,
								timeout);
					} else {
						response = null;
					}
					final String str;

					if (response != null && response.length > 0) {
						// Unwraps nested quoted objects, so {"a":"{\"b\":1}"} becomes
						// {"a":{"b":1}} before parsing.
						str = new String(response).replace("\\\"", "\"").replace("\"{", "{").replace("}\"", "}");
						jsonResponse = new JSONObject(str);
					}

					// Without an incident index the JSONObject travels as the message object. With
					// one, the JSON text and the index go into a Bundle instead.
					if (incident == null) {
						handler.obtainMessage(succeeded, jsonResponse).sendToTarget();
					} else {
						final Bundle bundle = new Bundle();
						bundle.putString("FB_INCIDENT_COMMENTS", jsonResponse.toString());
						bundle.putInt("FB_INCIDENT_COMMENT_INDEX", incident);

						final Message msg = new Message();
						msg.what = succeeded;
						msg.setData(bundle);

						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					// Any failure, including bad JSON, sends the error code with an empty
					// JSONObject.
					handler.obtainMessage(errorCode.intValue(), new JSONObject()).sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * Sends urlParameters as a form-encoded body and returns the whole response body in memory.
	 * The timeout limits only connecting, and zero or below keeps the default. A non-success
	 * status is thrown as IOException by getInputStream.
	 */
	public static byte[] postForm(String urlString, String urlParameters, int timeout) throws IOException {
		URL url = new URL(urlString);
		HttpURLConnection connection;
		if (url.getProtocol().equals("https")) {
			connection = (HttpsURLConnection) url.openConnection();
		} else {
			connection = (HttpURLConnection) url.openConnection();
		}
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.setRequestProperty("Content-Length", String.valueOf(urlParameters.length()));
		if (timeout > 0)
			connection.setConnectTimeout(timeout);
		connection.connect();
		OutputStream wr = connection.getOutputStream();
		wr.write(urlParameters.getBytes());
		wr.flush();
		wr.close();
		InputStream is = connection.getInputStream();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] byteChunk = new byte[1024];
		int x = is.read(byteChunk);
		while (x >= 0) {
			baos.write(byteChunk, 0, x);
			x = is.read(byteChunk);
		}
		connection.disconnect();
		is.close();
		return baos.toByteArray();
	}

	public static byte[] fetchBytes(String urlString, String parameters, int timeout) throws IOException {
		// The parameters are appended to the address verbatim, so the caller supplies any "?" and
		// encoding.
		URL url = new URL(urlString + parameters);
		HttpURLConnection connection;
		if (url.getProtocol().equals("https")) {
			connection = (HttpsURLConnection) url.openConnection();
		} else {
			connection = (HttpURLConnection) url.openConnection();
		}
		connection.setDoInput(true);
		connection.setRequestMethod("GET");
		if (timeout > 0)
			connection.setConnectTimeout(timeout);
		connection.connect();
		InputStream is = connection.getInputStream();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] byteChunk = new byte[1024];
		int x = is.read(byteChunk);
		while (x >= 0) {
			baos.write(byteChunk, 0, x);
			x = is.read(byteChunk);
		}
		connection.disconnect();
		is.close();
		return baos.toByteArray();
	}

	/**
	 * Same as sendToServer with encryption turned off.
	 */
	public static void sendWithDefaults(String command, int action, int priority, int timeout) {
		sendToServer(command, action, false, priority, timeout);
	}

	public static void sendToServer(String command, int action, boolean encrypted, int priority, int timeout) {
		try {
			// A failure to start the thread is swallowed, and the caller gets no signal.
			new Thread(new StoreMessageTask(command, action, encrypted, priority, timeout)).start();
		} catch (Exception e) {
			new StringBuilder("sendToServer: ").append(e.toString());
		}
	}
}
