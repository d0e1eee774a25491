/*
 * Builds a ranking of apps by traffic over about the last 30 days from the AppTrafficHistory held
 * by the NetworkMonitor. getTopApps filters history entries by day of year and merges them per
 * label. It then records the mobile and Wi-Fi totals of all merged apps and returns up to ten
 * entries ranked by AppUsageComparator. Only getTopApps sets the totals, so getTotalMobile and
 * getTotalWifi reflect the last ranking computed. Preferences are read once in the constructor;
 * without a monitor, history stays null and getTopApps returns null.
 */
package com.tm.traffic;

import android.content.SharedPreferences;

import com.tm.d.prefs.Preferences;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.NetworkMonitor;
import com.tm.util.DateUtils2;
import com.tm.util.IClock;
import com.tm.util.NetworkConfig;
import com.tm.util.SystemClock2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.PriorityQueue;

public final class PeriodCalculator {
    public static int TYPE_ALL = 0;
    public static int TYPE_MOBILE = 1;
    public static int TYPE_WIFI = 2;

    /**
     * Static, so each new instance replaces it for all instances.
     */
    private static SharedPreferences prefs;
    boolean debug = true;
    NetworkMonitor monitor;
    AppTrafficHistory history;

    private final Calendar calendar = new GregorianCalendar();
    private int startDayWeek = 1;
    private int startDayMonth = 1;
    private int startDayCustom = 1;

    private int numberDayCustom = 1;
    private String excludedKey;

    private static IClock clock = new SystemClock2();

    /**
     * Set only by computeTotals during getTopApps; 0 until then.
     */
    private long totalMobile = 0;
    private long totalWifi = 0;

    /**
     * Without a monitor, history and excludedKey stay null; filterByDayRange returns an empty list
     * before touching either.
     */
    public PeriodCalculator() {
        monitor = CoreMediator.getStateListener();
        if (monitor != null) {
            history = monitor.getStatsStore();
            prefs = Preferences.getPrefs();
            // The stored week value is offset by one before use; the other three settings are read
            // as stored.
            startDayWeek = prefs.getInt("PREF_STARTDAY_WEEK", 1) + 1;
            startDayMonth = prefs.getInt("PREF_STARTDAY_MONTH", 1);
            startDayCustom = prefs.getInt("PREF_STARTDAY_CUSTOM", 1);
            numberDayCustom = prefs.getInt("PREF_NUMBERDAY_CUSTOM", 1);
            excludedKey = "6";
        }
    }

    /**
     * Selects history entries whose day lies in dayA..dayB inclusive, skipping the excluded label.
     * When dayA > dayB the range wraps past year end: with dayA 350 and dayB 15, days 10 and 355
     * are kept and day 200 is dropped.
     */
    private ArrayList<AppUsage> filterByDayRange(int dayA, int dayB) {
        ArrayList<AppUsage> result = new ArrayList<>();
        if (history == null) {
            return result;
        }
        for (AppUsage usage : history.appUsages) {
            if (!usage.label.equals(excludedKey)) {
                if (dayA > dayB) {
                    if (usage.day > dayB && usage.day < dayA) continue;
                    result.add(usage);
                    continue;
                }
                if (usage.day <= dayB && usage.day >= dayA) {
                    result.add(usage);
                }
            }
        }
        return result;
    }

    public final ArrayList<AppUsage> getTopApps(int sortMode) {
        long timeMs = DateUtils2.thirtyDaysAgoStart(clock);
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(timeMs);
        int dayA = cal.get(Calendar.DAY_OF_YEAR);
        // The lenient calendar normalizes dayB: 350 + 30 = 380 rolls into the next year and reads
        // back as 15 in a 365-day year, which gives the wrapped range that filterByDayRange
        // handles.
        int dayB = dayA + 30;
        cal.set(Calendar.DAY_OF_YEAR, dayB);
        dayB = cal.get(Calendar.DAY_OF_YEAR);
        ArrayList<AppUsage> filtered = filterByDayRange(dayA, dayB);
        // Stays null when no entry matches, so callers get null rather than an empty list.
        ArrayList<AppUsage> aggregated = null;
        if (filtered.size() != 0) {
            aggregated = new ArrayList<>();

            for (AppUsage entry : filtered) {
                new AppUsage();
                if (aggregated.size() == 0) {
                    aggregated.add(entry);
                    continue;
                }
                int index = aggregated.size();
                boolean merged = false;
                for (int i = 0; i < index; i++) {
                    String label = aggregated.get(i).label;
                    if (!label.equals(entry.label)) continue;
                    // A merge builds a new AppUsage and stores it with set, so history entries
                    // added here are never modified; e.g. one app with 100 and 250 mobile bytes on
                    // two days becomes a new entry with 350.
                    AppUsage base = new AppUsage();
                    // For label "6" the later entry replaces the earlier one instead of being
                    // summed.
                    if (!label.equals(Integer.toString(6))) {
                        base.label = entry.label;
                        base.mobileBytes = aggregated.get(i).mobileBytes + entry.mobileBytes;
                        base.wifiBytes = aggregated.get(i).wifiBytes + entry.wifiBytes;
                    } else {
                        base.label = entry.label;
                        base.mobileBytes = entry.mobileBytes;
                        base.wifiBytes = entry.wifiBytes;
                    }
                    aggregated.set(i, base);
                    merged = true;
                    break;
                }
                if (!merged) {
                    aggregated.add(entry);
                }
            }
            // The totals cover every merged app, not only the ten returned.
            computeTotals(aggregated);
            // aggregated is non-empty here, as PriorityQueue requires a capacity of at least 1;
            // the comparator puts the largest value at the head.
            PriorityQueue<AppUsage> sorted = new PriorityQueue<>(aggregated.size(), new AppUsageComparator(sortMode));
            for (AppUsage usage : aggregated) {
                new AppUsage();
                sorted.add(usage);
            }
            ArrayList<AppUsage> top = new ArrayList<>();
            // Stops at ten entries or when the queue is empty, giving descending order.
            while (sorted.size() != 0 && top.size() < 10) {
                top.add(sorted.remove());
            }
            logSorted(top,sortMode);
            NetworkConfig.getInstance();
            aggregated = NetworkConfig.identityCellList(top);
        }
        return aggregated;
    }

    private void computeTotals(ArrayList<AppUsage> usages) {
        long totalMobile = 0;
        long totalWifi = 0;
        for (AppUsage usage : usages) {
            totalMobile += usage.mobileBytes;
            totalWifi += usage.wifiBytes;
        }
        this.totalMobile = totalMobile;
        this.totalWifi = totalWifi;
    }

    public final long getTotalMobile() {
        NetworkConfig.getInstance();
        return NetworkConfig.identityLongD(totalMobile);
    }

    public final long getTotalWifi() {
        NetworkConfig.getInstance();
        return NetworkConfig.identityLongA(totalWifi);
    }

    private void logSorted(ArrayList<AppUsage> entries, int sortMode) {
        String sortLabel;
        if (debug) {
            // Mode 0 and any unknown mode both map to the combined label.
            switch (sortMode) {
                case 0:
                    sortLabel = "MOBIL + WIFI";
                    break;
                case 1:
                    sortLabel = "MOBIL";
                    break;
                case 2:
                    sortLabel = "WIFI";
                    break;
                default:
                    sortLabel = "MOBIL + WIFI";
                    break;
            }
            new StringBuilder().append("--- SORT ").append(sortLabel).append(" --------------------");
            for (AppUsage usage : entries) {
                new StringBuilder().append(usage.label).append("; ").append(usage.mobileBytes).append("; ").append(usage.wifiBytes);
            }
            new StringBuilder().append("--- SORT ").append(sortLabel).append(" END --------------------");
        }
    }
}
