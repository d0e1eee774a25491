/*
 * Keeps a per-day, per-app list of mobile and Wi-Fi byte counts and moves it to and from a stats
 * database. refresh reads the UsageTotals list from CoreMediator and turns each chosen uid into a
 * day-stamped AppUsage. Uid 6 is taken directly; uids 5, 7 and those above 12 go through the
 * AppTrafficData source. Each AppUsage is upserted into appUsages, and then entries outside a day
 * window are dropped. For the IDBSerialization methods, isReady must run first: it refreshes and
 * snapshots copies, writeTo stores that snapshot, and flush discards it.
 */
package com.tm.traffic;

import android.content.pm.PackageManager;
import android.database.Cursor;

import com.tm.monitoring.CoreMediator;
import com.tm.util.IClock;
import com.tm.util.IDBSerialization;
import com.tm.util.NetworkUtils;
import com.tm.util.StatsDatabase;
import com.tm.util.SystemClock2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

public final class AppTrafficHistory implements IDBSerialization {
    CoreMediator monitor;
    List<UsageTotals> usageList;
    private List<AppUsage> pendingSnapshot = null;
    private static IClock clock = new SystemClock2();
    private final AppTrafficData trafficSource;
    /**
     * Shared by refresh, the getUidStats call and pruneOldEntries; refresh and pruneOldEntries
     * both reset it to now first, because pruneOldEntries leaves it shifted 30 days ahead.
     */
    private final Calendar calendar = new GregorianCalendar();
    /**
     * PeriodCalculator reads this list directly; addUsage keeps one entry per day and label, while
     * loadFromDatabase appends rows as they are read.
     */
    ArrayList<AppUsage> appUsages = new ArrayList<>();

    public AppTrafficHistory(AppTrafficData trafficSource) {
        this.trafficSource = trafficSource;
    }

    public final void refresh() {
        monitor = CoreMediator.getInstance();
        usageList = monitor.getCellInfoList();
        // A null or empty list adds nothing and skips pruning.
        if (usageList != null && usageList.size() > 0) {
            calendar.setTimeInMillis(clock.now());
            for (int i = 0; i < usageList.size(); i++) {
                int uid = usageList.get(i).getUid();
                int dayOfYear;
                // Uids 5 and 7 and any uid above 12 take the else branch and are looked up through
                // trafficSource; of the remaining uids only 6 is recorded, and the rest are
                // skipped.
                if (uid != 5 && uid != 7 && uid <= 12) {
                    if (uid == 6) {
                        try {
                            // Download and upload are summed per network, e.g. Wi-Fi 300 down plus
                            // 100 up is stored as 400.
                            long totalWifi = usageList.get(i).getWifiDownload() + usageList.get(i).getWifiUpload();
                            long totalMobile = usageList.get(i).getMobileDownload() + usageList.get(i).getMobileUpload();
                            dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
                            addUsage(dayOfYear, usageList.get(i).getUid(), totalMobile, totalWifi);
                        } catch (Exception ex) {
                        }
                    }
                } else {
                    AppUsage stats;
                    try {
                        // The calendar set to now is passed in; a throwing lookup skips only this
                        // uid, and a null result is skipped as well.
                        stats = trafficSource.getUidStats(calendar, usageList.get(i).getUid());
                    } catch (Exception ex) {
                        new StringBuilder().append("RO.AppTraffic.mTrace.getAppTraffic(").append(usageList.get(i).getUid()).append(")");
                        continue;
                    }
                    if (stats == null) continue;
                    try {
                        dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
                        addUsage(dayOfYear, usageList.get(i).getUid(), stats.mobileBytes, stats.wifiBytes);
                    } catch (Exception ex) {
                    }
                }
            }
            // Pruning runs once, after every uid has been processed.
            pruneOldEntries();
        }
    }

    /**
     * Upserts one day's reading: an entry with the same day and label is replaced, not summed, so
     * the latest reading wins; e.g. two refreshes on day 120 giving 500 and then 800 mobile bytes
     * leave 800.
     */
    private void addUsage(int day, int uid, long mobile, long wifi) {
        boolean added = false;

        AppUsage entry = new AppUsage();
        entry.day = day;
        PackageManager packageManager = CoreMediator.getContext().getPackageManager();
        String label = null;
        // System uids get a system name, others the package manager's name, and the uid as text is
        // the fallback, so the new entry's label is never null.
        if (NetworkUtils.isSystemUid(uid)) {
            label = NetworkUtils.getSystemUidName(uid);
        } else if (packageManager != null) {
            label = packageManager.getNameForUid(uid);
        }
        entry.label = label != null ? label : String.valueOf(uid);
        entry.mobileBytes = mobile;
        entry.wifiBytes = wifi;
        if (appUsages.size() == 0) {
            appUsages.add(entry);
        } else {
            int size = appUsages.size();

            for (int i = 0; i < size; i++) {
                int existingDay = appUsages.get(i).day;
                String existingLabel = appUsages.get(i).label;

                // The loop does not stop at the first match; every entry with this day and label
                // is set to the new object.
                if (existingDay == entry.day && existingLabel.equals(entry.label)) {
                    appUsages.set(i, entry);
                    added = true;
                }
            }
            if (!added) {
                appUsages.add(entry);
            }
        }
    }

    /**
     * Keeps entries whose day of year lies from 60 days before today to 30 days after; e.g. today
     * = day 100 gives startDay 40 and endDay 130, so day 35 is removed.
     */
    private void pruneOldEntries() {
        try {
            calendar.setTimeInMillis(clock.now());

            calendar.add(Calendar.DAY_OF_YEAR, -60);
            int startDay = calendar.get(Calendar.DAY_OF_YEAR);

            // Adding 90 to the date already moved back 60 lands 30 days after today.
            calendar.add(Calendar.DAY_OF_YEAR, 90);
            int endDay = calendar.get(Calendar.DAY_OF_YEAR);

            if (startDay > 0 && endDay > startDay) {
                Iterator<AppUsage> iter = appUsages.iterator();
                while (iter.hasNext()) {
                    AppUsage stats = iter.next();
                    if (stats.day < Integer.valueOf(startDay) || stats.day > Integer.valueOf(endDay)) {
                        iter.remove();
                    }
                }
            } else {
                // Reached when the window crosses a year boundary and startDay exceeds endDay,
                // e.g. today = day 20 gives startDay around 325 and endDay 50.
                Iterator<AppUsage> iter = appUsages.iterator();
                while (iter.hasNext()) {
                    AppUsage stats = iter.next();
                    if (stats.day < Integer.valueOf(startDay) && stats.day > Integer.valueOf(endDay)) {
                        iter.remove();
                    }
                }
            }
        } catch (Exception e) {
            CoreMediator.logError(e);
        }
    }

    @Override
    public final void writeTo(StatsDatabase db) {
        // Does nothing unless isReady built a snapshot; the snapshot is cleared in finally, so a
        // failed write is not repeated with the same data.
        if (pendingSnapshot != null) {
            try {
                if (pendingSnapshot != null && pendingSnapshot.size() > 0) {
                    // An empty snapshot is not passed to replaceTraceApps.
                    db.replaceTraceApps(pendingSnapshot);
                }
            } catch (Exception e) {
                CoreMediator.logError(e);
            } finally {
                pendingSnapshot = null;
            }
        }
    }

    @Override
    public final boolean isReady() {
        // Entries are copied field by field, so changes to appUsages between isReady and writeTo
        // do not alter what gets written.
        refresh();
        pendingSnapshot = new ArrayList<>();

        for (AppUsage stats : appUsages) {
            AppUsage copy = new AppUsage();
            copy.mobileBytes = stats.mobileBytes;
            copy.wifiBytes = stats.wifiBytes;
            copy.day = stats.day;
            copy.label = stats.label;
            pendingSnapshot.add(copy);
        }
        return true;
    }

    @Override
    public final void flush() {
        // Dropping the snapshot makes a later writeTo do nothing until isReady runs again.
        pendingSnapshot = null;
    }

    /**
     * Appends every TraceApps row to appUsages without clearing it first, so loading twice
     * duplicates entries; column 0 is not read, and columns 1 to 4 are day, label, mobile bytes
     * and Wi-Fi bytes.
     */
    public final void loadFromDatabase(StatsDatabase database) {
        try {
            ArrayList<AppUsage> entries = appUsages;
            Cursor cursor = null;
            try {
                cursor = database.query("TraceApps", null, null, null, null);
                // With zero rows nothing is read; the cursor is closed in finally even if the
                // query or a read throws.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        AppUsage entry = new AppUsage();
                        entry.day = cursor.getInt(1);
                        entry.label = cursor.getString(2);
                        entry.mobileBytes = cursor.getLong(3);
                        entry.wifiBytes = cursor.getLong(4);
                        entries.add(entry);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                CoreMediator.logError(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            CoreMediator.logError(e);
        }
    }

    public final void clearAppUsages() {
        try {
            appUsages.clear();
        } catch (Exception e) {
            CoreMediator.logError(e);
        }
    }
}
