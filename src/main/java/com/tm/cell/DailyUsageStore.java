/*
 * Accumulates traffic per calendar day and sums it over today, yesterday, weeks, months, billing
 * periods, a day range or the last 30 days. addTraffic merges samples into dailyTotals keyed by
 * day of year; each sum method asks TrafficLimitPeriods which keys fall in its period and adds the
 * four counters of those days. prunePending drops days outside a window around now and snapshots
 * the rest, and flushPending then hands that snapshot to StatsDatabase and clears it. One Calendar
 * is reused by every method, so calls must not overlap.
 */
package com.tm.cell;

import com.tm.traffic.TrafficData;
import com.tm.util.DateUtils2;
import com.tm.util.IClock;
import com.tm.util.StatsDatabase;
import com.tm.util.TrafficLimitPeriods;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

public final class DailyUsageStore {
    private final Calendar calendar;
    /**
     * Keys are Calendar.DAY_OF_YEAR values (1 to 366) with no year, so the same day number in a
     * later year lands on the same entry unless it was pruned first.
     */
    TreeMap<Integer, TrafficData> dailyTotals;
    /**
     * Snapshot built by prunePending and written by flushPending; null means nothing is waiting to
     * be saved.
     */
    private TreeMap<Integer, TrafficData> pendingTotals;

	public DailyUsageStore() {
        dailyTotals = new TreeMap<>();
		pendingTotals = null;
		calendar = new GregorianCalendar();
	}// DailyUsageStore

    /**
     * The first sample of a day goes into a fresh TrafficData via add, so the map never stores the
     * caller's object itself.
     */
    public final void addTraffic(long time, TrafficData rx) {
		calendar.setTimeInMillis(time);
		int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

        TrafficData totals = dailyTotals.get(dayOfYear);
		if (totals == null) {
            TrafficData totalTraffic = new TrafficData();
            totalTraffic.add(rx);
            dailyTotals.put(dayOfYear, totalTraffic);
		} else {
            totals.add(rx);
		}// else
	}// addTraffic

    public final TrafficData sumMonth(int startDayMonth) {
		// Every key returned must be present in dailyTotals, because each looked-up entry is
		// dereferenced without a null check; the shared calendar is passed along as working state.
		Set<Integer> monthDays = TrafficLimitPeriods.getMonthDays(dailyTotals, startDayMonth, calendar);
        TrafficData rxSum = new TrafficData();
		for (Integer rxDay : monthDays) {
            final TrafficData trafficDay = dailyTotals.get(rxDay);
            rxSum.mobileRx += trafficDay.mobileRx;
            rxSum.mobileTx += trafficDay.mobileTx;
            rxSum.wifiRx += trafficDay.wifiRx;
            rxSum.wifiTx += trafficDay.wifiTx;
		}// for
		return rxSum;
	}// sumMonth

    public final TrafficData sumWeek(int startDayWeek) {
        Set<Integer> weekDays = TrafficLimitPeriods.getWeekDays(dailyTotals, startDayWeek, calendar);
        TrafficData rxSum = new TrafficData();
        for (Integer rxDay : weekDays) {
            final TrafficData trafficData = dailyTotals.get(rxDay);
            rxSum.mobileRx += trafficData.mobileRx;
            rxSum.mobileTx += trafficData.mobileTx;
            rxSum.wifiRx += trafficData.wifiRx;
            rxSum.wifiTx += trafficData.wifiTx;
        }// for
        return rxSum;
    }// sumWeek

	public final TrafficData sumDayRange(int startDay, int numberOfDays) {
		Set<Integer> dateRangeDays = TrafficLimitPeriods.getDateRangeDays(dailyTotals, startDay, numberOfDays, calendar);
        TrafficData rxSum = new TrafficData();
		for (Integer rxDay : dateRangeDays) {
            final TrafficData trafficDay = dailyTotals.get(rxDay);
            rxSum.mobileRx += trafficDay.mobileRx;
            rxSum.mobileTx += trafficDay.mobileTx;
            rxSum.wifiRx += trafficDay.wifiRx;
            rxSum.wifiTx += trafficDay.wifiTx;
		}// for
		return rxSum;
	}// sumDayRange

    /**
     * Same summation as sumMonth; only the day selection from TrafficLimitPeriods differs.
     */
    public final TrafficData sumBillingMonth(int startDayMonth) {
        TrafficData rxSum = new TrafficData();
		Set<Integer> billingMonthDays = TrafficLimitPeriods.getBillingMonthDays(dailyTotals, startDayMonth, calendar);
		for (Integer rxDay : billingMonthDays) {
            final TrafficData trafficDay = dailyTotals.get(rxDay);
            rxSum.mobileRx += trafficDay.mobileRx;
            rxSum.mobileTx += trafficDay.mobileTx;
            rxSum.wifiRx += trafficDay.wifiRx;
            rxSum.wifiTx += trafficDay.wifiTx;
		}// for
		return rxSum;
    }// sumBillingMonth

    public final TrafficData sumBillingWeek(int startDayWeek) {
        TrafficData rxSum = new TrafficData();
		Set<Integer> billingWeekDays = TrafficLimitPeriods.getBillingWeekDays(dailyTotals, startDayWeek, calendar);
		for (Integer rxDay : billingWeekDays) {
            final TrafficData trafficDay = dailyTotals.get(rxDay);
            rxSum.mobileRx += trafficDay.mobileRx;
            rxSum.mobileTx += trafficDay.mobileTx;
            rxSum.wifiRx += trafficDay.wifiRx;
            rxSum.wifiTx += trafficDay.wifiTx;
		}// for
		return rxSum;
	}// sumBillingWeek

    public final TrafficData sumLast30Days(IClock clock) {
        // The window start is derived from the injected clock, not from the system time.
        long thirtyDaysAgo = DateUtils2.thirtyDaysAgoStart(clock);
        Set<Integer> last30Days = TrafficLimitPeriods.getLast30Days(dailyTotals, thirtyDaysAgo, calendar);
        TrafficData rxSum = new TrafficData();
		for (Integer rxDay : last30Days) {
            final TrafficData trafficDay = dailyTotals.get(rxDay);
            rxSum.mobileRx += trafficDay.mobileRx;
            rxSum.mobileTx += trafficDay.mobileTx;
            rxSum.wifiRx += trafficDay.wifiRx;
            rxSum.wifiTx += trafficDay.wifiTx;
		}// for
		return rxSum;
    }// sumLast30Days

    public final TrafficData getToday(IClock clock) {
        TrafficData today = new TrafficData();
		// Returns a copy, all zeros when today has no entry, so callers can change it without
		// touching the stored totals.
		calendar.setTimeInMillis(clock.now());
        TrafficData rxToday = dailyTotals.get(calendar.get(Calendar.DAY_OF_YEAR));
		if (rxToday != null) {
            today.mobileRx = rxToday.mobileRx;
            today.mobileTx = rxToday.mobileTx;
            today.wifiRx = rxToday.wifiRx;
            today.wifiTx = rxToday.wifiTx;
		}// if
		return today;
	}// getToday

    public final TrafficData getYesterday(IClock clock) {
        TrafficData yesterday = new TrafficData();
		calendar.setTimeInMillis(clock.now());
		// Calendar.add rolls across the year boundary, so on day 1 this looks up day 365 or 366,
		// the last day of the previous year.
		calendar.add(Calendar.DAY_OF_YEAR, -1);
        TrafficData rxYday = dailyTotals.get(calendar.get(Calendar.DAY_OF_YEAR));
		if (rxYday != null) {
            yesterday.mobileRx = rxYday.mobileRx;
            yesterday.mobileTx = rxYday.mobileTx;
            yesterday.wifiRx = rxYday.wifiRx;
            yesterday.wifiTx = rxYday.wifiTx;
		}// if
		return yesterday;
	}// getYesterday

	public final void flushPending(StatsDatabase statsWriter, int cleaningLimit) {
		// Saves only when prunePending has built a snapshot; either way the snapshot is dropped,
		// so a second call writes nothing.
		if (pendingTotals != null) {
			statsWriter.saveTotalTraffic(pendingTotals, cleaningLimit);
		}// if
		pendingTotals = null;
	}// flushPending

	public final boolean prunePending(IClock clock) {
		// Computes two day numbers: 60 days before now and 30 days after now, since the +90 is
		// applied to the already shifted date. Example: now on day 100 gives 40 and 130, so keys
		// below 40 and from 130 up are removed.
		calendar.setTimeInMillis(clock.now());
		calendar.add(Calendar.DAY_OF_YEAR, -60);
		int monthAgo = calendar.get(Calendar.DAY_OF_YEAR);
		calendar.add(Calendar.DAY_OF_YEAR, 90);
		int yearAhead = calendar.get(Calendar.DAY_OF_YEAR);

		Set<Integer> removeDays = new HashSet<>();
		// When the window wraps the year end, e.g. now on day 20 after a 365-day year gives 325
		// and 50, keys 50 to 324 are removed instead and days 325 to 365 and 1 to 49 survive.
		if (monthAgo > 0 && yearAhead > monthAgo) {
			removeDays.addAll(dailyTotals.headMap(monthAgo).keySet());
			removeDays.addAll(dailyTotals.tailMap(yearAhead).keySet());
		} else {
			removeDays.addAll(dailyTotals.subMap(yearAhead, monthAgo).keySet());
		}// else

		for (Integer k : removeDays) {
			dailyTotals.remove(k);
		}// for

		// Entries are copied with copyFrom so later addTraffic calls do not alter the snapshot
		// waiting to be flushed.
		pendingTotals = new TreeMap<>();
		for (Integer k : dailyTotals.keySet()) {
            TrafficData v = new TrafficData();
            TrafficData dailyTraffic = dailyTotals.get(k);
            v.copyFrom(dailyTraffic);
			pendingTotals.put(k, v);
		}// for

		return true;
	}// prunePending

	public final void clearPending() {
		pendingTotals = null;
	}// clearPending

}// DailyUsageStore
