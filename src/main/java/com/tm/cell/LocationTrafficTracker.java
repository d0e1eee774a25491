package com.tm.cell;

import com.tm.android.ITelephonyManager;
import com.tm.android.ITrafficStats;
import com.tm.android.Services;
import com.tm.monitoring.CoreMediator;
import com.tm.traffic.TrafficData;
import com.tm.util.CodeGroups;
import com.tm.util.IClock;
import com.tm.util.IDBSerialization;
import com.tm.util.StatsDatabase;

/**
 * The mobile traffic used while roaming outside the home network's group of countries, per day (a {@link DailyUsageStore},
 * saved as TotalTraffic type 2). The traffic limits count the mobile traffic less this.
 */
public final class LocationTrafficTracker implements IDBSerialization {

	static final int STATE_DEFAULT = 0;
	static final int STATE_ROAMING = 1;
	static final int STATE_HOME = 2;
	static final int STATE_OTHER = 3;

	private static final int STORE_ROAMING = 0;

	private final DailyUsageStore store = new DailyUsageStore();
	private final IClock clock = Services.getClock();
	private final ITrafficStats trafficStats = Services.getTrafficStats();
	private final ITelephonyManager telephonyManager = Services.getTelephonyManager();
	private long lastRx;
	private long lastTx;

	public LocationTrafficTracker() {
		final StatsDatabase db = CoreMediator.getSpeedTestStore();
		if (db != null) {
			db.loadTotalTraffic(store.dailyTotals, STORE_ROAMING);
		}
		lastRx = trafficStats.getMobileRxBytes();
		lastTx = trafficStats.getMobileTxBytes();
	}

	/**
	 * @return 1 roaming outside the home network's group of countries, 2 at home, 3 roaming inside the group, 0 unknown
	 */
	public final int getState() {
		final String netMcc = telephonyManager.getNetworkMcc();
		if (netMcc == null || netMcc.length() == 0) {
			return STATE_DEFAULT;
		}
		if (!telephonyManager.isNetworkRoaming()) {
			return STATE_HOME;
		}
		return CodeGroups.areExclusive(telephonyManager.getSimMcc(), netMcc) ? STATE_ROAMING : STATE_OTHER;
	}

	/** Adds the mobile traffic since the last call to today, if it was used while roaming. */
	public final void refresh() {
		final long rx = trafficStats.getMobileRxBytes();
		final long tx = trafficStats.getMobileTxBytes();
		final TrafficData delta = new TrafficData();
		// the counters start again from 0 after a reboot
		delta.mobileRx = rx >= lastRx ? rx - lastRx : rx;
		delta.mobileTx = tx >= lastTx ? tx - lastTx : tx;
		lastRx = rx;
		lastTx = tx;
		if ((delta.mobileRx > 0 || delta.mobileTx > 0) && getState() == STATE_ROAMING) {
			store.addTraffic(clock.now(), delta);
		}
	}

	public final TrafficData getTrafficToday() {
		return store.getToday(clock);
	}

	public final TrafficData getTrafficYesterday() {
		return store.getYesterday(clock);
	}

	public final TrafficData getTrafficForWeek(final int startDayWeek) {
		return store.sumWeek(startDayWeek);
	}

	public final TrafficData getTrafficForLastWeek(final int startDayWeek) {
		return store.sumBillingWeek(startDayWeek);
	}

	public final TrafficData getTrafficForMonth(final int startDayMonth) {
		return store.sumMonth(startDayMonth);
	}

	public final TrafficData getTrafficForLastMonth(final int startDayMonth) {
		return store.sumBillingMonth(startDayMonth);
	}

	public final TrafficData getTrafficBetween(final int startDay, final int numDays) {
		return store.sumDayRange(startDay, numDays);
	}

	public final TrafficData getTrafficLast30Days() {
		return store.sumLast30Days(clock);
	}

	@Override
	public final boolean isReady() {
		return store.prunePending(clock);
	}

	@Override
	public final void writeTo(final StatsDatabase db) {
		store.flushPending(db, STORE_ROAMING);
	}

	@Override
	public final void flush() {
		store.clearPending();
	}
}
