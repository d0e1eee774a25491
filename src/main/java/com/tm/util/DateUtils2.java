package com.tm.util;

import java.util.Calendar;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Start times of the periods the limits are counted in (local midnight), with the same start-day conventions as
 * {@link TrafficLimitPeriods}: a week starts on a {@link Calendar#DAY_OF_WEEK}, a month on a day of the month.
 */
public final class DateUtils2 {

	public static final long MILLIS_PER_DAY = 86400000L;

	public static long addDays(final long ts, final int days) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(ts);
		calendar.add(Calendar.DAY_OF_YEAR, days);
		return calendar.getTimeInMillis();
	}

	public static long dayStart(final IClock clock) {
		return CodecUtils.dayStart(clock.now());
	}

	public static long yesterdayStart(final IClock clock) {
		return addDays(dayStart(clock), -1);
	}

	public static long weekStart(final IClock clock, final int firstDayOfWeek) {
		return addDays(dayStart(clock), 1 - dayOfWeekOffset(clock, firstDayOfWeek));
	}

	public static long previousWeekStart(final IClock clock, final int firstDayOfWeek) {
		return addDays(weekStart(clock, firstDayOfWeek), -7);
	}

	/** @return the days of the current week so far, today included (1..7) */
	public static int dayOfWeekOffset(final IClock clock, final int firstDayOfWeek) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(clock.now());
		return (calendar.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7 + 1;
	}

	public static long monthStart(final IClock clock, final int startDay) {
		return monthStart(clock, startDay, 0);
	}

	public static long previousMonthStart(final IClock clock, final int startDay) {
		return monthStart(clock, startDay, -1);
	}

	/** @return the days of the current month period so far, today included */
	public static int daysIntoMonth(final IClock clock, final int startDay) {
		return daysBetween(monthStart(clock, startDay), dayStart(clock)) + 1;
	}

	/** @return the length of the previous month period in days */
	public static int previousMonthDays(final IClock clock, final int startDay) {
		return daysBetween(previousMonthStart(clock, startDay), monthStart(clock, startDay));
	}

	/**
	 * @return {start, end} of a custom period of numberOfDays days that begins on the day startDay of the month
	 *         (of the current month, or of the previous one before that day); end is the last ms of its last day
	 */
	public static long[] keyRange(final IClock clock, final int startDay, final int numberOfDays) {
		final long start = monthStart(clock, startDay);
		return new long[] { start, addDays(start, numberOfDays) - 1 };
	}

	/** @return the start of the 30 days that end today */
	public static long thirtyDaysAgoStart(final IClock clock) {
		return addDays(dayStart(clock), -29);
	}

	/** @return the keys (day of year) of the map that fall into the 30 days that end today */
	public static <V> Set<Integer> keysInLast30Days(final IClock clock, final TreeMap<Integer, V> byDayOfYear) {
		final Set<Integer> keys = new TreeSet<Integer>();
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(thirtyDaysAgoStart(clock));
		for (int i = 0; i < 30; i++) {
			final Integer day = Integer.valueOf(calendar.get(Calendar.DAY_OF_YEAR));
			if (byDayOfYear.containsKey(day)) {
				keys.add(day);
			}
			calendar.add(Calendar.DAY_OF_YEAR, 1);
		}
		return keys;
	}

	private static long monthStart(final IClock clock, final int startDay, final int monthsBack) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(dayStart(clock));
		if (calendar.get(Calendar.DAY_OF_MONTH) < startDay) {
			calendar.add(Calendar.MONTH, -1);
		}
		calendar.add(Calendar.MONTH, monthsBack);
		calendar.set(Calendar.DAY_OF_MONTH, Math.min(startDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
		return calendar.getTimeInMillis();
	}

	private static int daysBetween(final long from, final long to) {
		return (int) Math.round((to - from) / (double) MILLIS_PER_DAY);
	}
}
