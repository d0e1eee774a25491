package com.tm.config;

import com.tm.monitoring.CoreConfig;
import com.tm.monitoring.CoreMediator;

/**
 * Switches for the monitoring features, read from the core configuration.
 * The traffic traces are on unless the configuration turns them off;
 * everything else is off until the configuration turns it on.
 */
public final class FeatureFlags {

	private static boolean get(final String key, final boolean def) {
		final CoreConfig cfg = CoreMediator.getSettings();
		return (cfg != null) ? cfg.getBoolean(key, def) : def;
	}

	public static boolean isAppsMobileEnabled() {
		return get("core.feature.apps.mobile", true);
	}

	public static boolean isAppsWifiEnabled() {
		return get("core.feature.apps.wifi", true);
	}

	public static boolean isTotalMobileEnabled() {
		return get("core.feature.total.mobile", true);
	}

	public static boolean isTotalWifiEnabled() {
		return get("core.feature.total.wifi", true);
	}

	public static boolean isBgTputEnabled() {
		return get("core.feature.bgtput", false);
	}

	public static boolean isConntestMobileEnabled() {
		return get("core.feature.conntest.mobile", false);
	}

	public static boolean isConntestWifiEnabled() {
		return get("core.feature.conntest.wifi", false);
	}

	public static boolean isConntestRoamEnabled() {
		return get("core.feature.conntest.roam", false);
	}

	public static boolean isLocationCellEnabled() {
		return get("core.feature.location.cell", false);
	}

	public static boolean isLocationGpsEnabled() {
		return get("core.feature.location.gps", false);
	}

	public static boolean isLocationWifiEnabled() {
		return get("core.feature.location.wifi", false);
	}

	public static boolean isWifiMobilityEnabled() {
		return get("core.feature.wifi.mobility", false);
	}

	public static boolean isWifiSsidEnabled() {
		return get("core.feature.wifi.ssid", false);
	}
}
