/*
 * Turns a raw SSID into the form that may be reported: stripped of surrounding quotes, kept only
 * if it appears in the configured SSID list, and optionally replaced by a configured mask.
 */
package com.tm.wifi;

import com.tm.monitoring.CoreConfig;
import com.tm.monitoring.CoreMediator;

public final class SsidFilter {

	public static String filterSsid(final String ssid) {
		String result = "";

		if (ssid != null && ssid.length() > 0) {
			String tmp = ssid;

			// remove extra quotes (if android returns them)
			if (tmp.startsWith("\"")) {
				tmp = tmp.substring(1, tmp.length());
			}
			if (tmp.endsWith("\"")) {
				tmp = tmp.substring(0, tmp.length() - 1);
			}

			CoreConfig config = CoreMediator.getSettings();
			String[] names = config.getWifiSsidFilter();
			boolean matches = false;

			if (names != null && names.length > 0) {
				for (String name : names) {
					if (name.equals(tmp)) {
						matches = true;
						break;
					}
				}
			}

			// Names not on the list become "", so an empty or missing list hides every SSID.
			tmp = matches ? tmp : "";

			// A non-empty mask replaces only allowed names; e.g. "\"Home\"" with Home listed and
			// mask "***" gives "***".
			String mask = config.getString("core.wifi.ssid.mask", "");

			if (mask != null && mask.length() > 0 && tmp.length() > 0) {
				tmp = mask;
			}

			result = tmp;
		}

		return result;
	}
}
