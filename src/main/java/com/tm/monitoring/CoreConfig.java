package com.tm.monitoring;

import com.tm.speedtest.SpeedTestConfig;
import com.tm.util.PrefStore;

/**
 * Configuration of the monitoring core, loaded by {@link ConfigLoader}.
 */
public final class CoreConfig extends PrefStore {

	/** the speed test settings of the configuration */
	private final SpeedTestConfig speedTestConfig = new SpeedTestConfig();

	public final void set(String key, Object value) {
		put(key, value);
	}

	public final void setLibFlag(boolean lib) {
		put("core.flag.islib", Boolean.valueOf(lib));
	}

	public final String getConfigString(String key, String def) {
		return getString(key, def);
	}

	public final long getLong(String key) {
		return getLong(key, 0L);
	}

	public final int getVersionCode() {
		return getInt("core.app.vcode", 0);
	}

	public final String getVersionName() {
		return getString("core.app.ver", "");
	}

	/**
	 * @return build number of the SDK
	 */
	public static int getBuildVersionCode() {
		return 386;
	}

	public final String getPrimaryLzUrl() {
		return getString("core.url.lz.primary", "");
	}

	public final String getSecondaryLzUrl() {
		return getString("core.url.lz.secondary", getPrimaryLzUrl());
	}

	public final String getRtUrl() {
		return getString("core.url.rt", getPrimaryLzUrl());
	}

	public final String getRticUrl() {
		return getString("core.url.rtic", getPrimaryLzUrl());
	}

	public final String getCfgUrl() {
		return getString("core.url.cfg", getPrimaryLzUrl());
	}

	public final String getDbName() {
		return getString("core.db.name", "ro_core.db");
	}

	public final int getMaxSampleCount() {
		return getInt("core.bgt.maxsamples", 30);
	}

	/**
	 * @return packages whose running service keeps this instance from transmitting
	 */
	public final String[] getMsgTransPkgs() {
		return getStringArray("core.msgtrans.pkgs", new String[0]);
	}

	/**
	 * @return SSIDs that are reported in clear
	 */
	public final String[] getWifiSsidFilter() {
		return getStringArray("core.wifi.ssid.filter", new String[0]);
	}

	public final SpeedTestConfig getSpeedTestConfig() {
		return speedTestConfig;
	}
}
