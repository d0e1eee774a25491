/*
 * Cuts a time span into consecutive slices of one week, one day or six hours and turns those
 * slices into text labels. Each map method walks forward from start one step at a time. It stores
 * each slice as a start-to-end pair in a LinkedHashMap, so iteration follows time order, and clips
 * the last slice at end. Each string method calls its map method and formats either the slice
 * start alone or both ends. The slice instants are built from new DateTime(), so they carry the
 * default time zone, and the steps and the formatting also use that zone.
 */
package com.veldato.datalib.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TimeUtils {


    /**
     * Returns an empty map when start is not before end. Example: midnight on the 1st to midnight
     * on the 20th gives the slices 1st–8th, 8th–15th and 15th–20th, and each slice's end is the
     * next slice's start.
     */
    public static Map<DateTime, DateTime> getWeeksOfTheMonth(
            DateTime start, DateTime end) {
        Map<DateTime, DateTime> weekDates = new LinkedHashMap<DateTime, DateTime>();
        DateTime min = start;
        DateTime temp = new DateTime();
        // temp holds the running step boundary; because min moves to each slice's end, temp and
        // min hold the same instant at the top of every pass.
        temp = temp.withMillis(min.getMillis());
        while (min.getMillis() < end.getMillis()) {
            temp = temp.plusWeeks(1);
            DateTime startTemp = new DateTime();
            DateTime endTemp = new DateTime();
            // Once a full step would reach or pass end, the slice stops at end, which also ends
            // the loop because min then equals end.
            if (temp.getMillis() >= end.getMillis()) {
                startTemp = startTemp.withMillis(min.getMillis());
                endTemp = endTemp.withMillis(end.getMillis());
            } else {
                startTemp = startTemp.withMillis(min.getMillis());
                endTemp = endTemp.withMillis(temp.getMillis());
            }

            weekDates.put(startTemp, endTemp);
            min = min.withMillis(endTemp.getMillis());
        }

        return weekDates;
    }

    public static List<String> getWeeksOfTheMonthAsString(DateTime start,
                                                          DateTime end) {
        List<String> list = new ArrayList<String>();
        Map<DateTime, DateTime> weekDates = getWeeksOfTheMonth(start, end);
        for (Map.Entry<DateTime, DateTime> e : weekDates.entrySet()) {
            // Labels show only the days of the month, e.g. "1-8", "8-15", "15-20" for the example
            // above; a slice that crosses a month end reads like "29-5".
            list.add(e.getKey().getDayOfMonth() + "-"
                    + e.getValue().getDayOfMonth());
        }

        return list;
    }

    public static List<String> getDaysOfTheWeekAsString(DateTime start,
                                                        DateTime end) {
        List<String> list = new ArrayList<String>();
        // "d E" gives the day of the month and a short weekday name in the default locale, e.g. "5
        // Mon"; only the slice starts are shown.
        DateTimeFormatter format = DateTimeFormat.forPattern("d E");
        Map<DateTime, DateTime> dayDates = getDaysOfTheWeek(start, end);
        for (Map.Entry<DateTime, DateTime> e : dayDates.entrySet()) {
            list.add(e.getKey().toString(format));
        }

        return list;
    }

    /**
     * Same walk as the weekly split with one-day steps, e.g. midnight on the 5th to noon on the
     * 7th gives 5th–6th, 6th–7th and a half-day slice from midnight to noon on the 7th.
     */
    public static Map<DateTime, DateTime> getDaysOfTheWeek(DateTime start,
                                                           DateTime end) {
        Map<DateTime, DateTime> dayDates = new LinkedHashMap<DateTime, DateTime>();
        DateTime min = start;
        DateTime temp = new DateTime();
        temp = temp.withMillis(min.getMillis());
        while (min.getMillis() < end.getMillis()) {
            // plusDays keeps the wall-clock time, so across a daylight-saving change a daily slice
            // can be 23 or 25 hours long.
            temp = temp.plusDays(1);
            DateTime startTemp = new DateTime();
            DateTime endTemp = new DateTime();
            if (temp.getMillis() >= end.getMillis()) {
                startTemp = startTemp.withMillis(min.getMillis());
                endTemp = endTemp.withMillis(end.getMillis());
            } else {
                startTemp = startTemp.withMillis(min.getMillis());
                endTemp = endTemp.withMillis(temp.getMillis());
            }

            dayDates.put(startTemp, endTemp);
            min = min.withMillis(endTemp.getMillis());
        }

        return dayDates;
    }

    public static List<String> getSixHoursOfTheDayAsString(DateTime start,
                                                           DateTime end) {
        List<String> list = new ArrayList<String>();
        // "H:mm" uses a 24-hour clock without a leading zero, so midnight to 15:00 gives
        // "0:00-6:00", "6:00-12:00" and "12:00-15:00".
        DateTimeFormatter format = DateTimeFormat.forPattern("H:mm");
        Map<DateTime, DateTime> weekDates = getSixHoursOfTheDay(start, end);
        for (Map.Entry<DateTime, DateTime> e : weekDates.entrySet()) {
            list.add(e.getKey().toString(format) + "-"
                    + e.getValue().toString(format));
        }

        return list;
    }


    public static Map<DateTime, DateTime> getSixHoursOfTheDay(
                    DateTime start, DateTime end) {
        Map<DateTime, DateTime> hoursDates = new LinkedHashMap<DateTime, DateTime>();
        DateTime min = start;
        DateTime temp = new DateTime();
        temp = temp.withMillis(min.getMillis());
        while (min.getMillis() < end.getMillis()) {
            temp = temp.plusHours(6);
            DateTime startTemp = new DateTime();
            DateTime endTemp = new DateTime();
            if (temp.getMillis() >= end.getMillis()) {
                startTemp = startTemp.withMillis(min.getMillis());
                endTemp = endTemp.withMillis(end.getMillis());
            } else {
                startTemp = startTemp.withMillis(min.getMillis());
                endTemp = endTemp.withMillis(temp.getMillis());
            }

            // The keys increase strictly from one pass to the next, so no slice overwrites
            // another.
            hoursDates.put(startTemp, endTemp);
            min = min.withMillis(endTemp.getMillis());
        }

        return hoursDates;
    }



}
