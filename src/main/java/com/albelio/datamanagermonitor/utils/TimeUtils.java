/*
 * Splits a time range into consecutive intervals of one week, one day or six hours, each returned
 * as an insertion-ordered map from interval start to interval end. The three splitting methods
 * share one loop that steps forward from start and clips the last interval at end. The AsString
 * helpers call them and turn each entry into a text label, so labels come out in time order.
 */
package com.albelio.datamanagermonitor.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TimeUtils {

    /**
     * Intervals begin at start and each ends one week later or at end, whichever comes first; each
     * end becomes the next start. For start on the 1st and end on the 17th at midnight, the map is
     * 1→8, 8→15, 15→17. If start is not before end, the map is empty.
     */
    public static Map<DateTime, DateTime> getWeeksOfTheMonth(DateTime start, DateTime end) {
        Map<DateTime, DateTime> weekDates = new LinkedHashMap<DateTime, DateTime>();
        // The result of withMillis keeps the default time zone of new DateTime(), so every
        // returned date is in the default zone whatever zone start carries.
        DateTime loopDate = new DateTime();
        DateTime auxDate = new DateTime();
        DateTime date1;
        DateTime date2;

        auxDate = start;
        auxDate.withDayOfWeek(DateTimeConstants.MONDAY);
        loopDate = loopDate.withMillis(auxDate.getMillis());

        // Each pass moves auxDate to a later instant (a step ahead or end), so the loop always
        // terminates.
        while (auxDate.getMillis() < end.getMillis()) {
            loopDate = loopDate.plusWeeks(1);
            date1 = new DateTime();
            date2 = new DateTime();
            if (loopDate.getMillis() >= end.getMillis()) {
                date1 = date1.withMillis(auxDate.getMillis());
                date2 = date2.withMillis(end.getMillis());
            } else {
                date1 = date1.withMillis(auxDate.getMillis());
                date2 = date2.withMillis(loopDate.getMillis());
            }
            // Keys never repeat because interval starts strictly increase.
            weekDates.put(date1, date2);
            auxDate = auxDate.withMillis(date2.getMillis());
        }

        return weekDates;
    }

    /**
     * Labels are start and end days of the month, e.g. "1-8", "8-15", "15-17"; adjacent labels
     * share a boundary day.
     */
    public static List<String> getWeeksOfTheMonthAsString(DateTime start, DateTime end) {
        List<String> list = new ArrayList<String>();

        Map<DateTime, DateTime> weekDates = TimeUtils.getWeeksOfTheMonth(start, end);
        for (Map.Entry<DateTime, DateTime> e : weekDates.entrySet()) {
            list.add(e.getKey().getDayOfMonth()+"-"+e.getValue().getDayOfMonth());
        }
        return list;
    }

    public static List<String> getDaysOfTheWeekAsString(DateTime start, DateTime end) {
        List<String> list = new ArrayList<String>();

        // "d E" formats day of month and short weekday name, e.g. "3 Wed"; only the interval
        // starts are formatted, one label per day.
        DateTimeFormatter fmt = DateTimeFormat.forPattern("d E");
        Map<DateTime, DateTime> weekDates = TimeUtils.getDaysOfTheWeek(start, end);
        for (Map.Entry<DateTime, DateTime> e : weekDates.entrySet()) {
            list.add(e.getKey().toString(fmt));
        }
        return list;
    }

    /**
     * Same stepping as the weekly split but one day at a time; from the 1st at midnight to the 3rd
     * at noon it gives 1st→2nd, 2nd→3rd and 3rd midnight→3rd noon.
     */
    public static Map<DateTime, DateTime> getDaysOfTheWeek(DateTime start, DateTime end) {
        Map<DateTime, DateTime> weekDates = new LinkedHashMap<DateTime, DateTime>();

        DateTime loopDate = new DateTime();
        DateTime auxDate = new DateTime();
        DateTime date1;
        DateTime date2;

        auxDate = start;
        auxDate.withDayOfWeek(DateTimeConstants.MONDAY);
        loopDate = loopDate.withMillis(auxDate.getMillis());

        while (auxDate.getMillis() < end.getMillis()) {
            loopDate = loopDate.plusDays(1);
            date1 = new DateTime();
            date2 = new DateTime();
            if (loopDate.getMillis() >= end.getMillis()) {
                date1 = date1.withMillis(auxDate.getMillis());
                date2 = date2.withMillis(end.getMillis());
            } else {
                date1 = date1.withMillis(auxDate.getMillis());
                date2 = date2.withMillis(loopDate.getMillis());
            }
            weekDates.put(date1, date2);
            auxDate = auxDate.withMillis(date2.getMillis());
        }

        return weekDates;
    }

    public static List<String> getSixHoursOfTheDayAsString(DateTime start, DateTime end) {
        List<String> list = new ArrayList<String>();

        // "H:mm" is a 24-hour clock without a leading zero, so a full day from midnight yields
        // "0:00-6:00", "6:00-12:00", "12:00-18:00" and "18:00-0:00".
        DateTimeFormatter fmt = DateTimeFormat.forPattern("H:mm");
        Map<DateTime, DateTime> weekDates = TimeUtils.getSixHoursOfTheDay(start, end);
        for (Map.Entry<DateTime, DateTime> e : weekDates.entrySet()) {
            list.add(e.getKey().toString(fmt)+"-"+e.getValue().toString(fmt));
        }
        return list;
    }

    /**
     * Six-hour steps added with plusHours are exact durations; a day from midnight to the next
     * midnight yields four entries, the last clipped to end if the range is shorter.
     */
    public static Map<DateTime, DateTime> getSixHoursOfTheDay(DateTime start, DateTime end) {
        Map<DateTime, DateTime> hoursDates = new LinkedHashMap<DateTime, DateTime>();

        DateTime loopDate = new DateTime();
        DateTime auxDate = new DateTime();
        DateTime date1;
        DateTime date2;

        auxDate = start;
        auxDate.withDayOfWeek(DateTimeConstants.MONDAY);
        loopDate = loopDate.withMillis(auxDate.getMillis());

        while (auxDate.getMillis() < end.getMillis()) {
            loopDate = loopDate.plusHours(6);
            date1 = new DateTime();
            date2 = new DateTime();
            if (loopDate.getMillis() >= end.getMillis()) {
                date1 = date1.withMillis(auxDate.getMillis());
                date2 = date2.withMillis(end.getMillis());
            } else {
                date1 = date1.withMillis(auxDate.getMillis());
                date2 = date2.withMillis(loopDate.getMillis());
            }
            hoursDates.put(date1, date2);
            auxDate = auxDate.withMillis(date2.getMillis());
        }
        return hoursDates;
    }





}
