/*
 * Static front for the speed test history held by the CoreMediator singleton, which must already
 * exist. saveSpeedTest casts its argument, so only SpeedTestHistoryEntry objects can be stored.
 */
package com.tm.stlib;

import com.tm.monitoring.CoreMediator;
import com.tm.speedtest.SpeedTestHistoryEntry;

public abstract class ROSTHistory {

	public static void clearSpeedTests() {
		CoreMediator.getInstance().clearSpeedTestHistory();
	}

	public static void saveSpeedTest(ROSTHistoryEntry entry) {
		CoreMediator.getInstance().addSpeedTestResult((SpeedTestHistoryEntry) entry);
	}

	public static ROSTHistoryEntry[] getSpeedTests() {
		return CoreMediator.getInstance().getSpeedTestResults();
	}
}
