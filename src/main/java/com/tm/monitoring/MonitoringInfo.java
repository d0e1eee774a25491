package com.tm.monitoring;

/**
 * Identifies the server side configuration currently applied.
 */
public final class MonitoringInfo {

	static long configId;

	/**
	 * @return the date of the last configuration or task definition received from the server, 0 if none
	 */
	public static long getConfigId() {
		return configId;
	}
}
