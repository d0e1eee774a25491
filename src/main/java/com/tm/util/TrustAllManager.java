package com.tm.util;

import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** Accepts every server certificate and host name (the feedback servers' HTTPS requests). */
public final class TrustAllManager implements X509TrustManager {

	public static final TrustManager[] TRUST_MANAGERS = { new TrustAllManager() };

	public static final HostnameVerifier ALLOW_ALL_HOSTNAMES = new HostnameVerifier() {
		@Override
		public final boolean verify(final String hostname, final SSLSession session) {
			return true;
		}
	};

	@Override
	public final void checkClientTrusted(final X509Certificate[] chain, final String authType) {
	}

	@Override
	public final void checkServerTrusted(final X509Certificate[] chain, final String authType) {
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
