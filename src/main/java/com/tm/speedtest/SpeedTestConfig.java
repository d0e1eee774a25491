/*
 * Holds speed-test settings in a preference store. Getters return stored values or built-in
 * defaults, and applyJson copies recognised keys from a JSON object into the store. Each flag is
 * read as an integer and saved as true only when it equals 1. String arrays fall back to the
 * built-in arrays when parsing fails, and keys absent from the JSON leave stored values untouched.
 */
package com.tm.speedtest;

import com.tm.monitoring.CoreMediator;
import com.tm.util.CodecUtils;
import com.tm.util.PrefStore;

import org.json.JSONObject;

public final class SpeedTestConfig extends PrefStore {

	/**
	 * Defaults used when no array is stored or a JSON array fails to parse.
	 */
	private static final String[] defaultVideoIds = { "MIaORknS1Dk",
			"Ep9Vzb6R_58", "odWBuDaDqIs" };
	private static final String[] defaultWebpages = { "testpage_km",
			"testpage", "testpage_k" };
	private static final String[] defaultUrls = {
			"0;http://cdn2.provider.example;;CDN-2", };

	/**
	 * Falls back to "manual" when unset.
	 */
	public final String getTypeName() {
		return getString("tm.core.st.typename", "manual");
	}

	public final void setVideoFlag(final boolean v) {
		put("tm.core.st.flag.video", Boolean.valueOf(v));
	}

	public final void setWebFlag(final boolean v) {
		put("tm.core.st.flag.web", Boolean.valueOf(v));
	}

	public final void setPingFlag(final boolean v) {
		put("tm.core.st.flag.ping", Boolean.valueOf(v));
	}

	public final void setHttpingFlag(final boolean v) {
		put("tm.core.st.flag.httping", Boolean.valueOf(v));
	}

	public final void setUlFlag(final boolean v) {
		put("tm.core.st.flag.ul", Boolean.valueOf(v));
	}

	public final void setDlFlag(final boolean v) {
		put("tm.core.st.flag.dl", Boolean.valueOf(v));
	}

	public final void setForcedWebFlag(final boolean v) {
		put("tm.core.st.flag.forcedweb", Boolean.valueOf(v));
	}

	public final void setStoreToDbFlag(final boolean v) {
		put("tm.core.st.flag.storetodb", Boolean.valueOf(v));
	}

	public final String[] getWebPages() {
		return getStringArray("core.st.webpages", defaultWebpages);
	}

	public final String[] getUrls() {
		return getStringArray("core.st.urls", defaultUrls);
	}

	public final String getIcmpUrl() {
		return getString("core.st.ping.icmp.url", "www.google.com");
	}

	/**
	 * A null or empty object returns at once. Any exception is logged and stops the remaining
	 * keys, while keys already written stay saved.
	 */
	public final void applyJson(final JSONObject obj) {
		try {
			if (obj == null || obj.length() <= 0) {
				return;
			}

			if (obj.has("tm.core.st.flag.storetodb")) {
				// optInt defaults to 0, so a missing number, a non-numeric value or any value
				// other than 1 saves false.
				setStoreToDbFlag(obj.optInt("tm.core.st.flag.storetodb", 0) == 1);
			}
			if (obj.has("tm.core.st.flag.forcedweb")) {
				setForcedWebFlag(obj.optInt("tm.core.st.flag.forcedweb", 0) == 1);
			}
			if (obj.has("tm.core.st.flag.dl")) {
				setDlFlag(obj.optInt("tm.core.st.flag.dl", 0) == 1);
			}
			if (obj.has("tm.core.st.flag.ul")) {
				setUlFlag(obj.optInt("tm.core.st.flag.ul", 0) == 1);
			}
			if (obj.has("tm.core.st.flag.httping")) {
				setHttpingFlag(obj.optInt("tm.core.st.flag.httping", 0) == 1);
			}
			if (obj.has("tm.core.st.flag.ping")) {
				setPingFlag(obj.optInt("tm.core.st.flag.ping", 0) == 1);
			}
			if (obj.has("tm.core.st.flag.web")) {
				setWebFlag(obj.optInt("tm.core.st.flag.web", 0) == 1);
			}
			if (obj.has("tm.core.st.flag.video")) {
				setVideoFlag(obj.optInt("tm.core.st.flag.video", 0) == 1);
			}
			// These four flags have no setter and are written directly under the same rule.
			if (obj.has("tm.core.st.flag.pinggetway")) {
				put("tm.core.st.flag.pinggetway",
						Boolean.valueOf(obj
								.optInt("tm.core.st.flag.pinggetway", 0) == 1));
			}
			if (obj.has("tm.core.st.flag.exitonerror")) {
				put("tm.core.st.flag.exitonerror",
						Boolean.valueOf(obj.optInt(
								"tm.core.st.flag.exitonerror", 0) == 1));
			}
			if (obj.has("tm.core.st.flag.feedback")) {
				put("tm.core.st.flag.feedback",
						Boolean.valueOf(obj
								.optInt("tm.core.st.flag.feedback", 0) == 1));
			}
			if (obj.has("tm.core.st.flag.guiopt")) {
				put("tm.core.st.flag.guiopt",
						Boolean.valueOf(obj.optInt("tm.core.st.flag.guiopt", 0) == 1));
			}
			if (obj.has("tm.core.st.typename")) {
				put("tm.core.st.typename", obj.optString("tm.core.st.typename",
						"manual"));
			}
			// Stored as an Integer, falling back to 1 when the value is not numeric.
			if (obj.has("tm.core.st.cfgver")) {
				put("tm.core.st.cfgver", Integer.valueOf(obj.optInt(
						"tm.core.st.cfgver", 1)));
			}
			if (obj.has("tm.core.st.start")) {
				put("tm.core.st.start", Boolean.valueOf(obj.optInt(
						"tm.core.st.start", 0) == 1));
			}

			if (obj.has("core.st.video.ids")) {
				// If reading the array throws, the defaults overwrite any stored value rather than
				// keeping it.
				try {
					final String[] ids = CodecUtils.getStringArray(obj,
							"core.st.video.ids", defaultVideoIds);
					put("core.st.video.ids", ids);
				} catch (final Exception ignored) {
					put("core.st.video.ids", defaultVideoIds);
				}
			}
			if (obj.has("core.st.webpages")) {
				try {
					final String[] pages = CodecUtils.getStringArray(obj,
							"core.st.webpages", defaultWebpages);
					put("core.st.webpages", pages);
				} catch (final Exception ignored) {
					put("core.st.webpages", defaultWebpages);
				}
			}

			// Stored as an Integer, falling back to 100 when the value is not numeric.
			if (obj.has("core.st.dbsize")) {
				put("core.st.dbsize", Integer.valueOf(obj.optInt(
						"core.st.dbsize", 100)));
			}
			if (obj.has("core.st.urls")) {
				try {
					final String[] cdnUrls = CodecUtils.getStringArray(obj, "core.st.urls", defaultUrls);
					put("core.st.urls", cdnUrls);
				} catch (final Exception ignored) {
					put("core.st.urls", defaultUrls);
				}
			}
			if (obj.has("core.st.ping.http.url")) {
				put("core.st.ping.http.url",
						obj.optString("core.st.ping.http.url",
								"http://www.google.com/favicon.ico"));
			}
			// Read back by getIcmpUrl, which uses the same fallback host when unset.
			if (obj.has("core.st.ping.icmp.url")) {
				put("core.st.ping.icmp.url",
						obj.optString("core.st.ping.icmp.url", "www.google.com"));
			}
		} catch (final Exception e) {
			CoreMediator.logError(e);
		}
	}
}
