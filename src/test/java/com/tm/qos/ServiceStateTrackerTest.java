package com.tm.qos;

import static org.junit.Assert.assertEquals;

import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.SdkTestSupport;
import com.tm.util.StatsDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The daily times in and out of service, kept in the QOS table. */
@RunWith(RobolectricTestRunner.class)
public class ServiceStateTrackerTest {

	@Test
	public void dailyServiceTimesAreSavedAndLoadedBack() throws Exception {
		SdkTestSupport.init();
		final StatsDatabase db = CoreMediator.getSpeedTestStore();
		final ServiceStateTracker tracker = new ServiceStateTracker();
		final CallCounters day = new CallCounters();
		day.connectCount = 80000;
		day.disconnectCount = 4000;
		day.alertCount = 300;
		day.failCount = 2100;
		tracker.dailyStats.put(72, day);

		if (tracker.isReady()) {
			tracker.writeTo(db);
		}

		final ServiceStateTracker restored = new ServiceStateTracker();
		restored.loadFromDatabase(db);
		final CallCounters loaded = restored.dailyStats.get(72);
		assertEquals(80000, loaded.getConnectCount());
		assertEquals(4000, loaded.getDisconnectCount());
		assertEquals(300, loaded.getAlertCount());
		assertEquals(2100, loaded.getFailCount());
	}
}
