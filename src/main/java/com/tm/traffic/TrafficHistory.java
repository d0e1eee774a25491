/*
 * Keeps a map of per-day traffic totals keyed by day of year, loads it from the stats database and
 * refreshes today and yesterday from the data provider. It sums chosen days into totals for the
 * month, billing month, week, billing week, custom range, today, yesterday and the last 30 days,
 * or into daily chart series. Period settings are read from shared preferences at construction and
 * reloaded by the change listener once registerListener has been called. Saving takes two steps:
 * isReady refreshes recent days and copies the map into a snapshot, then writeTo stores and drops
 * that snapshot, while flush drops it unstored.
 */
package com.tm.traffic;

import android.content.SharedPreferences;
import android.database.Cursor;

import com.tm.d.prefs.Preferences;
import com.tm.monitoring.CoreMediator;
import com.tm.util.CodecUtils;
import com.tm.util.DateUtils2;
import com.tm.util.IClock;
import com.tm.util.IDBSerialization;
import com.tm.util.StatsDatabase;
import com.tm.util.SystemClock2;
import com.tm.util.TrafficLimitPeriods;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stats collection :-)
 */
public final class TrafficHistory implements SharedPreferences.OnSharedPreferenceChangeListener, IDBSerialization {

    /**
     * Supplies the totals for a given calendar date; only updateRecentDays asks it for data.
     */
    private final AppTrafficData dataProvider;
    /**
     * Deep copy of dailyTraffic made by isReady; null when no save is pending, so writeTo stores
     * nothing unless isReady ran since the last writeTo or flush.
     */
    private TreeMap<Integer, TrafficData> snapshot;

    // One key per day.
    TreeMap<Integer, TrafficData> dailyTraffic;

    /**
     * Shared working calendar; putDay and the today and yesterday lookups set it from the clock
     * before reading a day of year, so its value between calls carries no meaning.
     */
    private final Calendar calendar;

    /**
     * Static time source for today and for the DateUtils2 period calculations, shared by all
     * instances.
     */
    private static IClock clock = new SystemClock2();

    /**
     * Static and reassigned by every constructor, so all instances read and listen on the
     * preferences fetched last.
     */
    private static SharedPreferences preferences;

    private int startDayMonth;
    /**
     * Held as the stored preference plus one, here and in the listener; a stored 1 gives 2.
     */
    private int startDayWeek;
    private int startDayCustom;
    private int numberDayCustom;

    /**
     * Different time period the user can select.
     */

    public static int periodMonth = 0;
    /**
     * Codes compared in getDailySeries; a value matching none of them leaves the day count at 0
     * and yields empty series.
     */
    public static int periodWeek = 1;
    public static int periodCustom = 3;
    public static int periodLast30Days = 9;

    public TrafficHistory(AppTrafficData trafficHistory) {
        dailyTraffic = new TreeMap<>();
        snapshot = null;

        this.calendar = new GregorianCalendar();
        dataProvider = trafficHistory;

        preferences = Preferences.getPrefs();

        startDayMonth = 1;
        startDayWeek = 1;
        startDayCustom = 1;
        numberDayCustom = 1;

        startDayMonth = preferences.getInt("PREF_STARTDAY_MONTH", 1);
        // The week start is the stored preference plus one, e.g. a stored 1 gives 2.
        startDayWeek = preferences.getInt("PREF_STARTDAY_WEEK", 1) + 1;
        startDayCustom = preferences.getInt("PREF_STARTDAY_CUSTOM", 1);
        numberDayCustom = preferences.getInt("PREF_NUMBERDAY_CUSTOM", 1);
    }

    /**
     * Updates total traffic for monitoring period
     */
    public final void updateRecentDays() {
        // Set summary for today's date.
        calendar.setTimeInMillis(clock.currentTimeMillis());
        // The provider's totals for the calendar's date are stored under that date's day of year,
        // replacing any earlier entry for that day.
        TrafficData trafficData = dataProvider.getTotalStats(calendar);
        putDay(calendar.get(Calendar.DAY_OF_YEAR), trafficData.mobileRx, trafficData.mobileTx, trafficData.wifiRx, trafficData.wifiTx);

        // Set summary for yesterday's date.
        calendar.setTimeInMillis(clock.currentTimeMillis());
        // The calendar is reset from the clock just before this line because putDay moved it 30
        // days ahead; stepping back one day then crosses month and year ends, so 1 January gives
        // day 365 or 366.
        calendar.add(Calendar.DATE, -1);
        trafficData = dataProvider.getTotalStats(calendar);
        putDay(calendar.get(Calendar.DAY_OF_YEAR), trafficData.mobileRx, trafficData.mobileTx, trafficData.wifiRx, trafficData.wifiTx);
    }

    /**
     * @return Monthly traffic
     */
    public final TrafficData getMonthTraffic() {
        TrafficData trafficData = new TrafficData();

        // TrafficLimitPeriods picks the day keys of the period that starts on startDayMonth; each
        // key's entry is added into one running total.
        for (Integer current : TrafficLimitPeriods.getMonthDays(dailyTraffic, startDayMonth, calendar)) {
            trafficData.add(dailyTraffic.get(current));
        }

        return trafficData;
    }

    /**
     * @return Monthly traffic for billing month
     */
    public final TrafficData getBillingMonthTraffic() {
        TrafficData trafficData = new TrafficData();

        for (Integer current : TrafficLimitPeriods.getBillingMonthDays(dailyTraffic, startDayMonth, calendar)) {
            trafficData.add(dailyTraffic.get(current));
        }

        return trafficData;
    }

    /**
     * @return Custom traffic
     */
    public final TrafficData getCustomTraffic() {
        TrafficData trafficData = new TrafficData();
        Set<Integer> customDays = TrafficLimitPeriods.getDateRangeDays(dailyTraffic, startDayCustom, numberDayCustom, calendar);

        // getDateRangeDays may return null, in which case every field of the result stays zero.
        if (customDays != null) {
            for (Integer current : customDays) {
                trafficData.add(dailyTraffic.get(current));
            }
        }

        return trafficData;
    }

    /**
     * @return Weekly traffic
     */
    public final TrafficData getWeekTraffic() {
        Set<Integer> weekDays = TrafficLimitPeriods.getWeekDays(dailyTraffic, startDayWeek, calendar);
        TrafficData weekTraffic = new TrafficData();

        // Same field-by-field sum that TrafficData.add performs.
        for (Integer current : weekDays) {
            TrafficData dayTraffic = dailyTraffic.get(current);
            weekTraffic.mobileRx += dayTraffic.mobileRx;
            weekTraffic.mobileTx += dayTraffic.mobileTx;
            weekTraffic.wifiRx += dayTraffic.wifiRx;
            weekTraffic.wifiTx += dayTraffic.wifiTx;
        }

        return weekTraffic;
    }

    /**
     * @return Traffic for the billing week
     */
    public final TrafficData getBillingWeekTraffic() {
        Set<Integer> weekDays = TrafficLimitPeriods.getBillingWeekDays(dailyTraffic, startDayWeek, calendar);
        TrafficData weekTraffic = new TrafficData();

        for (Integer current : weekDays) {
            TrafficData dayTraffic = dailyTraffic.get(current);
            weekTraffic.mobileRx += dayTraffic.mobileRx;
            weekTraffic.mobileTx += dayTraffic.mobileTx;
            weekTraffic.wifiRx += dayTraffic.wifiRx;
            weekTraffic.wifiTx += dayTraffic.wifiTx;
        }

        return weekTraffic;
    }

    /**
     * @return Traffic data for today.
     */
    public final TrafficData getTodayTraffic() {
        TrafficData today = new TrafficData();
        calendar.setTimeInMillis(clock.currentTimeMillis());

        // Keys hold only the day of year, with no year; a day with no entry yields all zeros.
        Integer key = calendar.get(Calendar.DAY_OF_YEAR);
        TrafficData dayTraffic = dailyTraffic.get(key);

        if (dayTraffic != null) {
            today.add(dayTraffic);
        }

        return today;
    }

    /**
     * @return Traffic data for yesterday.
     */
    public final TrafficData getYesterdayTraffic() {
        TrafficData yesterday = new TrafficData();
        calendar.setTimeInMillis(clock.currentTimeMillis());
        // Stepping back a day through the calendar handles month and year boundaries before the
        // key is taken.
        calendar.add(Calendar.DATE, -1);
        Integer key = calendar.get(Calendar.DAY_OF_YEAR);

        TrafficData dayTraffic = dailyTraffic.get(key);

        if (dayTraffic != null) {
            yesterday.add(dayTraffic);
        }

        return yesterday;
    }

    /**
     * @return Last 30 days traffic
     */
    public final TrafficData getLast30DaysTraffic() {
        TrafficData trafficData = new TrafficData();
        // Start of the window 30 days back, worked out from the same clock as the other periods.
        long thirtyDaysAgo = DateUtils2.thirtyDaysAgoStart(clock);

        for (Integer current : TrafficLimitPeriods.getLast30Days(dailyTraffic, thirtyDaysAgo, calendar)) {
            trafficData.add(dailyTraffic.get(current));
        }

        return trafficData;
    }

    /**
     * Get a list of data consumption per days.
     *
     * @param period: as defined in period variable (Monthly, Weekly, 30 days, custom)
     * @return Hashtable of series (mobile, wifi), each holding [date, bytes] per day
     */
    public final Hashtable<String, Hashtable<String, Object>> getDailySeries(int period) {

        // Each period sets the first day and the number of rows; for the month and week the count
        // is the number of days reached so far in the current period.
        int days = 0;
        long pStart = 0L;
        long[][] aMobile;
        long[][] aWifi;

        if (period == periodMonth) {
            pStart = DateUtils2.monthStart(clock, startDayMonth);
            days = DateUtils2.daysIntoMonth(clock, startDayMonth);

        }

        if (period == periodWeek) {
            pStart = DateUtils2.weekStart(clock, startDayWeek);
            days = DateUtils2.dayOfWeekOffset(clock, startDayWeek);
        }

        if (period == periodCustom) {
            // Only the first element of the key range is used, as the start; the row count comes
            // from numberDayCustom.
            long[] dates = DateUtils2.keyRange(clock, startDayCustom, numberDayCustom);
            pStart = dates[0];
            days = numberDayCustom;
        }

        if (period == periodLast30Days) {
            // Thirty days back plus today gives 31 rows.
            pStart = System.currentTimeMillis() - (30L * DateUtils2.MILLIS_PER_DAY);
            days = 31;
        }

        pStart = CodecUtils.dayStart(pStart);

        aMobile = new long[days][2];
        aWifi = new long[days][2];

        calendar.setTimeInMillis(pStart);

        // Each row holds the day's calendar time and the rx plus tx sum, or 0 when the day has no
        // entry; e.g. 3 days starting at day 100 give rows for days 100, 101 and 102.
        for (int i = 0; i < days; i++) {

            TrafficData stats = dailyTraffic.get(calendar.get(Calendar.DAY_OF_YEAR));

            aMobile[i][0] = calendar.getTimeInMillis();
            aWifi[i][0] = calendar.getTimeInMillis();

            if (stats != null) {
                aMobile[i][1] = stats.mobileRx + stats.mobileTx;
                aWifi[i][1] = stats.wifiRx + stats.wifiTx;
            } else {
                aMobile[i][1] = 0;
                aWifi[i][1] = 0;
            }

            calendar.add(Calendar.DATE, 1);

        }

        // The mobile series goes under "Series_0" and the wifi series under "Series_1", each
        // holding its array under "values".
        Hashtable<String, Hashtable<String, Object>> ahDataSources = new Hashtable<>();

        Hashtable<String, Object> ahMobileSeries = new Hashtable<>();
        Hashtable<String, Object> ahWifiSeries = new Hashtable<>();

        ahMobileSeries.put("values", aMobile);
        ahWifiSeries.put("values", aWifi);

        ahDataSources.put("Series_0", ahMobileSeries);
        ahDataSources.put("Series_1", ahWifiSeries);

        return ahDataSources;
    }

    /**
     * Add a line in the map Each line is complete summary status in bytes for one day.
     *
     * @param date        the day of year
     * @param mobileDown  amount of bytes downloaded in mobile
     * @param mobileUp    amount of bytes uploaded in mobile
     * @param wifiDown    amount of bytes downloaded in wifi
     * @param wifiUp      amount of bytes uploaded in wifi
     */
    private void putDay(Integer date, long mobileDown, long mobileUp, long wifiDown, long wifiUp) {

        // Replaces the day's entry outright, then trims the map to a window from 60 days ago to 30
        // days ahead.
        TrafficData aTrafficData;

        aTrafficData = new TrafficData();
        aTrafficData.mobileRx = mobileDown;
        aTrafficData.mobileTx = mobileUp;
        aTrafficData.wifiRx = wifiDown;
        aTrafficData.wifiTx = wifiUp;

        this.dailyTraffic.put(date, aTrafficData);

        // Window bounds: today at day 200 gives start 140 and end 230, so keys below 140 and from
        // 230 up are removed.
        calendar.setTimeInMillis(clock.currentTimeMillis());
        calendar.add(Calendar.DATE, -60);
        int start = calendar.get(Calendar.DAY_OF_YEAR);
        calendar.add(Calendar.DATE, 90); // Future date.
        int end = calendar.get(Calendar.DAY_OF_YEAR);

        // Remove old records from the map
        Set<Integer> deleteSet = new HashSet<>();

        // Day of year is never below 1, so the else branch is taken when the window wraps the
        // year; today at day 20 gives start 325 and end 50, and keys 50 through 324 are removed.
        if (start > 0 && end > start) {
            deleteSet.addAll(dailyTraffic.headMap(start).keySet());
            deleteSet.addAll(dailyTraffic.tailMap(end).keySet());
        } else {
            deleteSet.addAll(dailyTraffic.subMap(end, start).keySet());
        }

        // Keys are collected first because headMap, tailMap and subMap are live views of the map
        // being changed.
        for (Integer current : deleteSet) {
            dailyTraffic.remove(current);
        }
    }

    /**
     * Clears the stats data
     */
    public final void clear() {
        // Only the daily map is emptied; a pending snapshot stays.
        dailyTraffic.clear();
    }

    /**
     * Reloads the period settings when they change.
     */
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each key refreshes only its own field, with the same defaults and week offset as the
        // constructor.
        if ("PREF_STARTDAY_MONTH".equals(key)) startDayMonth = preferences.getInt("PREF_STARTDAY_MONTH", 1);
        if ("PREF_STARTDAY_WEEK".equals(key)) startDayWeek = preferences.getInt("PREF_STARTDAY_WEEK", 1) + 1;
        if ("PREF_STARTDAY_CUSTOM".equals(key)) startDayCustom = preferences.getInt("PREF_STARTDAY_CUSTOM", 1);
        if ("PREF_NUMBERDAY_CUSTOM".equals(key)) numberDayCustom = preferences.getInt("PREF_NUMBERDAY_CUSTOM", 1);
    }

    /**
     * The preference listener fires only after this call; unregisterListener detaches it.
     */
    public final void registerListener() {
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    public final void unregisterListener() {
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * When replaceTotalTraffic throws, the null assignment is skipped, so the snapshot stays for a
     * later writeTo.
     */
    @Override
    public final void writeTo(StatsDatabase db) {
        try {
            if (snapshot != null) {
                db.replaceTotalTraffic(snapshot);
            }

            snapshot = null;
        } catch (Exception e) {
        }
    }

    /**
     * Refreshes today and yesterday and deep-copies every day so that later changes to the map
     * cannot alter what writeTo stores; always reports ready.
     */
    @Override
    public final boolean isReady() {
        updateRecentDays();

        snapshot = new TreeMap<>();

        for (Integer current : dailyTraffic.keySet()) {
            TrafficData trafficData = new TrafficData();
            trafficData.copyFrom(dailyTraffic.get(current));
            snapshot.put(current, trafficData);
        }

        return true;
    }

    /**
     * Drops the pending snapshot without storing it.
     */
    @Override
    public final void flush() {
        snapshot = null;
    }

    /**
     * Loads the stored daily totals from the database into the map.
     *
     * @param db the stats database
     */
    public final void readFromDatabase(StatsDatabase db) {
        // Rows are merged into the existing map: days already present are overwritten, other days
        // are kept, and no trimming is done.
        try {
            TreeMap<Integer, TrafficData> data = this.dailyTraffic;

            Integer iDate = 0;
            TrafficData traffic = null;

            // Each row: day of year, then mobile rx/tx and wifi rx/tx
            Cursor query = null;

            try {
                // Only rows with iType 1 are read; columns are the day of year, then mobile rx,
                // mobile tx, wifi rx and wifi tx.
                query = db.query("TotalTraffic", null, "iType = 1", null, null);

                // The count check keeps the do-while from reading a row of an empty cursor.
                if (query.getCount() > 0) {
                    query.moveToFirst();

                    do {
                        iDate = query.getInt(0);
                        traffic = new TrafficData();
                        traffic.mobileRx = query.getLong(1);
                        traffic.mobileTx = query.getLong(2);
                        traffic.wifiRx = query.getLong(3);
                        traffic.wifiTx = query.getLong(4);

                        data.put(iDate, traffic);
                    } while (query.moveToNext());
                }
            } catch (Exception e) {
                // Query errors are logged and stop loading; rows read before the error stay in the
                // map.
                CoreMediator.logError(e);
            } finally {
                // The cursor is closed on every path, including after an error.
                if (query != null) {
                    query.close();
                }
            }
        } catch (Exception e) {
        }
    }

}
