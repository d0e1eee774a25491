package com.tm.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.tm.traffic.TrafficData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TreeMap;

/** The periods the voice, SMS and traffic limits are counted in. */
@RunWith(RobolectricTestRunner.class)
public class DateUtils2Test {

	private static IClock at(final int year, final int month, final int day) {
		final long t = new GregorianCalendar(year, month, day, 10, 30).getTimeInMillis();
		return new IClock() {
			public long now() {
				return t;
			}

			public long currentTimeMillis() {
				return t;
			}

			public long uptime() {
				return t;
			}
		};
	}

	private static long day(int year, int month, int day) {
		return new GregorianCalendar(year, month, day).getTimeInMillis();
	}

	@Test
	public void weeksAndMonthsStartOnTheirStartDayAndCountTodayIn() {
		// Wednesday, 13 March 2024 (a leap year)
		final IClock clock = at(2024, Calendar.MARCH, 13);

		assertEquals(day(2024, Calendar.MARCH, 11), DateUtils2.weekStart(clock, Calendar.MONDAY));
		assertEquals(3, DateUtils2.dayOfWeekOffset(clock, Calendar.MONDAY));
		assertEquals(day(2024, Calendar.MARCH, 7), DateUtils2.weekStart(clock, Calendar.THURSDAY));
		assertEquals(7, DateUtils2.dayOfWeekOffset(clock, Calendar.THURSDAY));
		assertEquals(day(2024, Calendar.MARCH, 4), DateUtils2.previousWeekStart(clock, Calendar.MONDAY));

		assertEquals(day(2024, Calendar.MARCH, 1), DateUtils2.monthStart(clock, 1));
		assertEquals(13, DateUtils2.daysIntoMonth(clock, 1));
		assertEquals(day(2024, Calendar.FEBRUARY, 15), DateUtils2.monthStart(clock, 15));
		assertEquals(28, DateUtils2.daysIntoMonth(clock, 15));
		assertEquals(day(2024, Calendar.JANUARY, 15), DateUtils2.previousMonthStart(clock, 15));
		assertEquals(31, DateUtils2.previousMonthDays(clock, 15));
		assertEquals(29, DateUtils2.previousMonthDays(clock, 1));

		assertEquals(day(2024, Calendar.MARCH, 12), DateUtils2.yesterdayStart(clock));
		assertEquals(day(2024, Calendar.FEBRUARY, 13), DateUtils2.thirtyDaysAgoStart(clock));
		assertArrayEquals(new long[] { day(2024, Calendar.MARCH, 10), day(2024, Calendar.MARCH, 15) - 1 },
				DateUtils2.keyRange(clock, 10, 5));
	}

	@Test
	public void monthsStartNoLaterThanTheirLastDayAndBillingWeeksHaveSevenDays() {
		// 1 March 2023: a start day of 30 falls on the last day of February
		assertEquals(day(2023, Calendar.FEBRUARY, 28), DateUtils2.monthStart(at(2023, Calendar.MARCH, 1), 30));

		// Wednesday, 13 March 2024: the previous Monday-week is 4 to 10 March, days 64 to 70
		final TreeMap<Integer, TrafficData> traffic = new TreeMap<Integer, TrafficData>();
		for (int doy = 60; doy <= 75; doy++) {
			traffic.put(doy, new TrafficData());
		}
		ReflectionHelpers.setStaticField(TrafficLimitPeriods.class, "clock", at(2024, Calendar.MARCH, 13));
		try {
			assertEquals(Arrays.asList(64, 65, 66, 67, 68, 69, 70), new ArrayList<Integer>(
					TrafficLimitPeriods.getBillingWeekDays(traffic, Calendar.MONDAY, Calendar.getInstance())));
		} finally {
			ReflectionHelpers.setStaticField(TrafficLimitPeriods.class, "clock", new SystemClock2());
		}
	}

	@Test
	public void last30DaysReachBackOverTheNewYear() {
		final TreeMap<Integer, String> byDayOfYear = new TreeMap<Integer, String>();
		for (int doy : new int[] { 1, 5, 6, 340, 341, 360 }) {
			byDayOfYear.put(doy, "");
		}
		// 5 January 2025: the 30 days start on 7 December 2024, day 342 of a leap year
		assertEquals(Arrays.asList(1, 5, 360),
				new ArrayList<Integer>(DateUtils2.keysInLast30Days(at(2025, Calendar.JANUARY, 5), byDayOfYear)));
	}
}
