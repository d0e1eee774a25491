/*
 * Static helpers that read, add and clear speed test history through the CoreMediator singleton,
 * converting a generic entry into a SpeedTestHistoryEntry before storing it.
 */
package com.tm.stlib;

import com.tm.monitoring.CoreMediator;
import com.tm.speedtest.SpeedTestHistoryEntry;

public abstract class ROSTHistory {

	public static void clearSpeedTests() {
		CoreMediator.getInstance().clearSpeedTestHistory();
	}

	public static void saveSpeedTest(ROSTHistoryEntry entry) {
		SpeedTestHistoryEntry result;
		// An entry that is already of the stored type is passed on as is, with no field copying.
		if (entry instanceof SpeedTestHistoryEntry) {
			result = (SpeedTestHistoryEntry) entry;
		} else {
			// a plain entry has no website, feedback or detailed ping values to store
			result = new SpeedTestHistoryEntry();
			// Only these nine fields are copied; any other fields keep what the new entry starts
			// with.
			result.setTime(entry.getTime());
			result.setNetwork(entry.getNetwork());
			result.setNetworkDetail(entry.getNetworkDetail());
			result.setSpeedDownlink(entry.getSpeedDownlink());
			result.setSpeedUplink(entry.getSpeedUplink());
			result.setICMPPingMin(entry.getICMPPingMin());
			result.setHttpPingMin(entry.getHttpPingMin());
			result.setLatitude(entry.getLatitude());
			result.setLongitude(entry.getLongitude());
		}
		CoreMediator.getInstance().addSpeedTestResult(result);
	}

	public static ROSTHistoryEntry[] getSpeedTests() {
		return CoreMediator.getInstance().getSpeedTestResults();
	}
}
