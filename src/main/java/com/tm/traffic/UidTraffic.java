/*
 * Keeps one UID's network traffic as a list of live records plus daily and monthly counter tables,
 * and turns them into summaries, a compact trace string and database rows. updateEntry is fed
 * sampled byte counters and either folds each sample into the newest record or starts a new one.
 * appendTrace encodes finished records hour by hour and then folds them into the counter tables
 * through aggregateEntry, which removes them from the list. saveTo and loadFrom write and read the
 * same records and tables, and the report builders read both the tables and the records still in
 * the list.
 */
package com.tm.traffic;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.tm.util.CodecUtils;
import com.tm.util.DateFormatter;
import com.tm.util.NetworkUtils;
import com.tm.util.StatsDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class UidTraffic {

    /**
     * Formats the day{...} tag of the trace as eight digits, year then month then day.
     */
    private static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.US);
    private static final CharSequence INDENT = "    ";

    /**
     * Records still in fine-grained form, oldest first; updateEntry only ever changes or replaces
     * the last one, and aggregateEntry removes records once they have been counted.
     */
    private final ArrayList<TrafficRecord> entries;
    /**
     * Foreground byte counters keyed by toDayKey; aggregateEntry adds to them, pruneOldData drops
     * old days and saveTo writes them with type 1.
     */
    private final Hashtable<Integer, TrafficCounters> foregroundStats;
    /**
     * Background byte counters keyed by toDayKey; same life cycle as foregroundStats, but written
     * with type 0.
     */
    private final Hashtable<Integer, TrafficCounters> backgroundStats;
    /**
     * Byte counters keyed by toMonthKey of the billing month, where a day before dayOfMonth counts
     * toward the previous month; written with type 2.
     */
    private final Hashtable<Integer, TrafficCounters> monthlyStats;

    /**
     * Set by resolveNames once a package name (or a system UID name) was found, and stored with
     * the trace row.
     */
    public boolean nameResolved;
    private String appLabel;
    private String packageName;
    private int uid;
    /**
     * Set by resolveNames once a display label was found.
     */
    public boolean labelResolved;
    /**
     * Passed unchanged into every UsageTotals built here and stored by saveTo.
     */
    public boolean flagged;

    /**
     * Starts with empty names and empty tables; uid stays 0 unless another constructor or loadFrom
     * sets it.
     */
    public UidTraffic() {
        this.entries = new ArrayList<TrafficRecord>(10);
        this.foregroundStats = new Hashtable<Integer, TrafficCounters>(3);
        this.backgroundStats = new Hashtable<Integer, TrafficCounters>(3);
        this.monthlyStats = new Hashtable<Integer, TrafficCounters>(2);
        this.appLabel = "";
        this.packageName = "";
        this.flagged = false;
        this.nameResolved = false;
        this.labelResolved = false;
    }

    public UidTraffic(final int uid) {
        this();
        this.uid = uid;
    }

    /**
     * The same string serves as both package name and label until setNames or resolveNames
     * replaces them.
     */
    public UidTraffic(final int uid, final String label) {
        this(uid);
        this.appLabel = label;
        this.packageName = label;
    }

    /**
     * Makes a deep copy: each record is copied through TrafficRecord.copy and each counter is
     * cloned, so later updates to either object do not reach the other.
     */
    public UidTraffic(final UidTraffic copy) {
        this.entries = new ArrayList<TrafficRecord>(copy.entries.size());
        final Iterator<TrafficRecord> iterator = copy.entries.iterator();
        while (iterator.hasNext()) {
            final TrafficRecord record = iterator.next();
            this.entries.add(record.copy());
        }

        this.foregroundStats = new Hashtable<Integer, TrafficCounters>(copy.foregroundStats.size());
        Integer key;
        Enumeration<Integer> keys = copy.foregroundStats.keys();
        while (keys.hasMoreElements()) {
            key = keys.nextElement();
            this.foregroundStats.put(new Integer(key.intValue()), (TrafficCounters) copy.foregroundStats.get(key).clone());
        }
        this.backgroundStats = new Hashtable<Integer, TrafficCounters>(copy.backgroundStats.size());
        keys = copy.backgroundStats.keys();
        while (keys.hasMoreElements()) {
            key = keys.nextElement();
            this.backgroundStats.put(new Integer(key.intValue()), (TrafficCounters) copy.backgroundStats.get(key).clone());
        }
        this.monthlyStats = new Hashtable<Integer, TrafficCounters>(copy.monthlyStats.size());
        keys = copy.monthlyStats.keys();
        while (keys.hasMoreElements()) {
            key = keys.nextElement();
            this.monthlyStats.put(new Integer(key.intValue()), (TrafficCounters) copy.monthlyStats.get(key).clone());
        }
        // labelResolved is not carried over and keeps its default of false.
        this.flagged = copy.flagged;
        this.packageName = copy.packageName;
        this.nameResolved = copy.nameResolved;
        this.appLabel = copy.appLabel;
        this.uid = copy.uid;
    }

    public final void setNames(final String pckName, final String appName) {
        this.packageName = pckName;
        this.appLabel = appName;
    }

    /**
     * Hands out the live list itself, so changes made by the caller land directly in this object.
     */
    protected final ArrayList<TrafficRecord> getEntries() {
        return this.entries;
    }

    public final int getUid() {
        return this.uid;
    }

    /**
     * Looks up package name and label through the PackageManager, falling back to placeholder text
     * that includes the UID.
     */
    protected final void resolveNames(final Context context) {
        try {
            final PackageManager pckManager = context.getPackageManager();
            // Placeholders go in first, so any lookup that throws leaves them in place rather than
            // an empty name.
            this.packageName = "Package name unknown";
            this.appLabel = "[UID=" + this.uid + "] Application name unknown";

            // A system UID gets its fixed name here, but the package lookup below still runs and
            // may replace the label with a real application label.
            if (NetworkUtils.isSystemUid(this.uid)) {
                this.nameResolved = true;
                this.appLabel = NetworkUtils.getSystemUidName(uid);
                this.labelResolved = true;
            }

            // Only the first package sharing the UID is used for both names; a null result keeps
            // the placeholders or the system name.
            final String[] packages = pckManager.getPackagesForUid(uid);
            if (packages != null) {
                this.packageName = packages[0];
                this.nameResolved = true;

                final ApplicationInfo appInfo = pckManager.getApplicationInfo(packages[0], PackageManager.GET_META_DATA);
                if (appInfo != null) {
                    final CharSequence str = pckManager.getApplicationLabel(appInfo);
                    if (str != null) {
                        this.appLabel = str.toString();
                        this.labelResolved = true;
                    }
                }
            }
        } catch (Exception e) {
            new StringBuilder("updateTextData: ").append(e.toString());
        }
    }

    /**
     * Builds the AppInfo shown in reports; returns null only when the fallback lookup itself
     * throws.
     */
    private AppInfo buildAppInfo(final Context context) {
        AppInfo appInfo = null;
        Drawable icon = null;
        CharSequence str = null;
        final PackageManager packageManager = context.getPackageManager();
        // UIDs below 12 get no PackageManager lookup; the stored label is used as is.
        if (uid < 12) {
            appInfo = new AppInfo(appLabel);
        } else if (NetworkUtils.isSystemUid(uid)) {
            final String pckName = NetworkUtils.getPackageNameForUid(packageManager, uid);
            appInfo = new AppInfo(NetworkUtils.getSystemUidName(uid), null, pckName);
        } else {
            try {
                String[] packages = null;
                packages = packageManager.getPackagesForUid(uid);
                // An icon and label are taken only when exactly one package owns the UID; shared
                // UIDs fall through to the name lookup below.
                if (packages != null && packages.length == 1) {
                    ApplicationInfo info = null;
                    info = packageManager.getApplicationInfo(packages[0], PackageManager.GET_META_DATA);
                    if (info != null) {
                        try {
                            icon = packageManager.getApplicationIcon(info);
                        } catch (OutOfMemoryError e) {
                            icon = null;
                        }
                        str = packageManager.getApplicationLabel(info);
                        if (str != null) {
                            appInfo = new AppInfo(str.toString(), icon, packages[0]);
                        }
                    }
                }
            } catch (Exception e) {
                new StringBuilder("getAppDisplayName (1): ").append(e.toString());
            }
            // Fallback chain: the platform name for the UID, then the stored label and package
            // name.
            try {
                if (appInfo == null) {
                    final String s = packageManager.getNameForUid(uid);
                    if (s != null) {
                        appInfo = new AppInfo(s);
                    } else {
                        appInfo = new AppInfo(appLabel, null, packageName);
                    }
                }
            } catch (Exception e) {
                new StringBuilder("getAppDisplayName (2): ").append(e.toString());
                appInfo = null;
            }
        }
        return appInfo;
    }

    /**
     * Returns null when the list is empty.
     */
    protected final TrafficRecord getLastEntry() {
        TrafficRecord lastEntry = null;
        if (this.entries != null) {
            if (this.entries.size() > 0) {
                lastEntry = this.entries.get(this.entries.size() - 1);
            }
        }
        return lastEntry;
    }

    protected final void addEntry(final TrafficRecord lastEntry) {
        if (this.entries != null) {
            this.entries.add(lastEntry);
        }
    }

    /**
     * Folds one sample of cumulative counters into the newest record or starts a new one, and
     * returns the caller's flags with any bits added here. For uid 1 the passed byte values are
     * used directly as deltas; for other UIDs the delta is the passed counter minus the last
     * stored counter. A non-zero flag set or a record that already has a baseline closes the
     * newest record and pushes a fresh one.
     */
    protected final int updateEntry(final long timeStamp, final boolean mobile, final long rxBytes,
                                    final long txBytes, final boolean foreground, int flags) {
        int index = this.entries.size() - 1;
        try {
            // With no records yet the sample only seeds a new record; no delta can be computed and
            // the flags are returned unchanged.
            if (index < 0) {
                TrafficRecord pushRecord = new TrafficRecord(timeStamp, rxBytes, txBytes,
                        mobile, foreground);
                this.entries.add(index + 1, pushRecord);
                return flags;
            } else {
                TrafficRecord lastEntry = this.entries.get(index);
                long rxBytesSinceLastCall = 0l;
                long txBytesSinceLastCall = 0l;
                long rxBytesUncleaned = 0l;
                long txBytesUncleaned = 0l;

                // For uid 1 the "uncleaned" counters stay 0, so the records it pushes start with
                // zero counters.
                if (uid == 1) {
                    rxBytesSinceLastCall = rxBytes;
                    txBytesSinceLastCall = txBytes;
                } else {
                    rxBytesUncleaned = rxBytes;
                    txBytesUncleaned = txBytes;
                    rxBytesSinceLastCall = rxBytes - lastEntry.rxCounter;
                    txBytesSinceLastCall = txBytes - lastEntry.txCounter;
                }
                // A drop in either counter (for example after a counter reset) zeroes both deltas,
                // so nothing negative is ever added; for example 900 after 1000 gives 0, not -100.
                if (rxBytesSinceLastCall < 0 || txBytesSinceLastCall < 0) {
                    rxBytesSinceLastCall = 0;
                    txBytesSinceLastCall = 0;
                }

                // Only uid 1 sets flag bits itself; for any other UID the flags come solely from
                // the caller.
                if (uid == 1) {
                    if (mobile != lastEntry.mobile)
                        flags |= 1;
                    if (foreground != lastEntry.foreground)
                        flags |= 32;

                    // Changed hour
                    if ((int) (lastEntry.startTime / 3600000) != (int) (timeStamp / 3600000)) {
                        flags |= 4;
                        // more than 5 min since the entry started
                    } else if (timeStamp - lastEntry.timestamp > 300000) {
                        flags |= 2;
                        // Time went back
                    } else if (timeStamp - lastEntry.timestamp < 0) {
                        flags |= 8;
                    }
                    // Bit 16 marks that the newest record already has a baseline and must not be
                    // extended.
                    if (lastEntry != null && lastEntry.hasBaseline) {
                        flags |= 16;
                    }
                }


                // A non-zero flag closes the current record: any pending delta is folded into it
                // first, and then a fresh record starts from this sample.
                if (flags != 0) {
                    if (!lastEntry.hasBaseline) {
                        // No traffic since the last sample, or a baselined record: nothing is
                        // added; uid 1 only moves its last-sample time forward.
                        if ((rxBytesSinceLastCall <= 0 && txBytesSinceLastCall <= 0) || (flags & 16) != 0) {
                            if (uid == 1) {
                                lastEntry.startTime = timeStamp;
                            }
                        } else {
                            // Time is credited only up to five minutes per sample; a 2-minute gap
                            // adds 120000 ms, while a 7-minute gap adds 300000.
                            long time = timeStamp - lastEntry.startTime;
                            if (time < 300000) {
                                lastEntry.duration += time;
                            } else {
                                lastEntry.duration += 300000;
                            }
                            lastEntry.startTime = timeStamp;
                            lastEntry.rxBytes += rxBytesSinceLastCall;
                            lastEntry.txBytes += txBytesSinceLastCall;
                            lastEntry.rxCounter = rxBytesUncleaned;
                            lastEntry.txCounter = txBytesUncleaned;
                            // connectionType counts the samples in which roaming changes from
                            // false to true, that is, each new run of samples that carry traffic.
                            if (!lastEntry.roaming) {
                                lastEntry.connectionType++;
                            }
                            lastEntry.roaming = true;
                        }
                    }
                    // create new entry based on last
                    TrafficRecord pushRecord = new TrafficRecord(timeStamp, rxBytesUncleaned, txBytesUncleaned,
                            mobile, foreground);
                    // A record without traffic is overwritten rather than kept, so idle periods
                    // leave no empty records; uid 1 always appends.
                    if (lastEntry.hasTraffic() || uid == 1) {
                        this.entries.add(index + 1, pushRecord);
                    } else {
                        this.entries.set(index, pushRecord);
                    }
                } else if (lastEntry.hasBaseline) {
                    TrafficRecord pushRecord = new TrafficRecord(timeStamp, rxBytesUncleaned, txBytesUncleaned,
                            mobile, foreground);
                    if (uid == 1 || lastEntry.hasTraffic()) {
                        this.entries.add(index + 1, pushRecord);
                    } else {
                        this.entries.set(index, pushRecord);
                    }
                } else {
                    // While the newest record has no traffic, its start moves up to the last
                    // sample, so it begins at the last idle sample before traffic was seen.
                    if (!lastEntry.hasTraffic() && uid != 1) {
                        lastEntry.timestamp = lastEntry.startTime;
                    }
                    // Duration and connectionType only advance when this sample carries traffic;
                    // otherwise roaming is reset to false so the next active sample counts as a
                    // new run.
                    if (rxBytesSinceLastCall > 0 || txBytesSinceLastCall > 0) {
                        long time = timeStamp - lastEntry.startTime;
                        if (time < 300000) {
                            lastEntry.duration += time;
                        } else {
                            lastEntry.duration += 300000;
                        }
                        if (!lastEntry.roaming) {
                            lastEntry.connectionType++;
                        }
                        lastEntry.roaming = true;
                    } else {
                        lastEntry.roaming = false;
                    }
                    // startTime serves as the time of the latest sample, which is what the
                    // five-minute and hour checks above compare against.
                    lastEntry.startTime = timeStamp;
                    lastEntry.rxBytes += rxBytesSinceLastCall;

                    lastEntry.txBytes += txBytesSinceLastCall;
                    lastEntry.rxCounter = rxBytesUncleaned;
                    lastEntry.txCounter = txBytesUncleaned;
                }
            }
        } catch (Exception e) {
            new StringBuilder().append(this.getClass().getSimpleName()).append(".updateEntry: ")
                    .append("currentIdx=").append(index).append(", Entries.size=").append(this.entries.size()).append(", UID=").append(this.uid);
        }
        return flags;
    }

    /**
     * Reports whether the UID has traffic worth listing: live records, or monthly counters for the
     * current or previous calendar month.
     */
    protected final boolean hasRecentData() {
        boolean b = true;
        // UIDs below 12 always count as having data, except 5 and 7, which go through the checks
        // below.
        if (uid < 12 && uid != 5 && uid != 7) {
            return b;
        }
        b = false;
        final Iterator<TrafficRecord> iterator = this.entries.iterator();
        while (iterator.hasNext()) {
            TrafficRecord record = iterator.next();
            // Records without a baseline count only for UIDs 5 and 7.
            if ((record.hasBaseline || uid == 5 || uid == 7) && record.hasTraffic()) {
                b = true;
                return b;
            }
        }
        // These month keys use the plain calendar month, without the dayOfMonth shift that
        // aggregateEntry applies.
        GregorianCalendar calendar = new GregorianCalendar();
        Integer h = toMonthKey(calendar);
        if (this.monthlyStats.containsKey(h)) {
            TrafficCounters counter = this.monthlyStats.get(h);
            if (counter.hasTraffic()) {
                b = true;
                return b;
            }
        }
        calendar.add(Calendar.MONTH, -1);
        h = toMonthKey(calendar);
        if (this.monthlyStats.containsKey(h)) {
            TrafficCounters counter = this.monthlyStats.get(h);
            if (counter.hasTraffic()) {
                b = true;
                return b;
            }
        }
        b = false;
        return b;
    }

    public final String describe() {
        return this.packageName + "." + this.appLabel + " (" + this.uid + ")";
    }

    @Override
    public final String toString() {
        String representation = "";
        TrafficRecord header = null;
        Iterator<TrafficRecord> iterator = this.entries.iterator();
        while (iterator.hasNext()) {
            header = iterator.next();
            if (header.mobile) {
                representation += "   Mobile Traffic --";
            } else {
                representation += "   Wifi Traffic --";
            }
            representation += "   StartTime: " + new Date(header.timestamp);
            representation += "   StopTime: " + new Date(header.startTime);
            representation += "   RxBytes: " + header.rxBytes;
            representation += "   TxBytes: " + header.txBytes;
            representation += "   isCleaned: " + header.hasBaseline;
            representation += "   rxBytesUncleansed: " + header.downloadBaseline;
            representation += "   txBytesUncleansed: " + header.uploadBaseline;
            representation += "\n";
        }
        return representation;
    }

    @SuppressWarnings("boxing")
    private List<TrafficCounters2> buildDailySummaries(final int dayOfMonth) {
        final ArrayList<TrafficCounters2> summaries = new ArrayList<TrafficCounters2>();
        // Each summary is tagged with a fixed kind: today MOBILE, yesterday WIFI, this billing
        // month ROAMING and the previous one BACKGROUND.
        final TrafficCounters2 today = new TrafficCounters2();
        today.kind = TrafficCounters2.TrafficType.MOBILE;
        final TrafficCounters2 yesterday = new TrafficCounters2();
        yesterday.kind = TrafficCounters2.TrafficType.WIFI;
        final TrafficCounters2 mon = new TrafficCounters2();
        mon.kind = TrafficCounters2.TrafficType.ROAMING;
        final TrafficCounters2 lastMonth = new TrafficCounters2();
        lastMonth.kind = TrafficCounters2.TrafficType.BACKGROUND;
        final TrafficCounters2 fgToday = new TrafficCounters2();
        final TrafficCounters2 bgToday = new TrafficCounters2();
        final TrafficCounters2 fgYesterday = new TrafficCounters2();
        final TrafficCounters2 bgYesterday = new TrafficCounters2();
        final GregorianCalendar now = new GregorianCalendar();
        GregorianCalendar past = new GregorianCalendar();
        // past still holds the current time here, so this is today's key.
        final int dayKeyToday = toDayKey(past);
        if (this.foregroundStats.containsKey(dayKeyToday)) {
            today.accumulate(this.foregroundStats.get(dayKeyToday));
            fgToday.accumulate(this.foregroundStats.get(dayKeyToday));
        }
        if (this.backgroundStats.containsKey(dayKeyToday)) {
            today.accumulate(this.backgroundStats.get(dayKeyToday));
            bgToday.accumulate(this.backgroundStats.get(dayKeyToday));
        }
        // Yesterday is taken as exactly 24 hours before now.
        past.setTimeInMillis(past.getTimeInMillis() - (long) (24 * 3600 * 1000));
        final int dayKeyYesterday = toDayKey(past);
        if (this.foregroundStats.containsKey(dayKeyYesterday)) {
            yesterday.accumulate(this.foregroundStats.get(dayKeyYesterday));
            fgYesterday.accumulate(this.foregroundStats.get(dayKeyYesterday));
        }
        if (this.backgroundStats.containsKey(dayKeyYesterday)) {
            yesterday.accumulate(this.backgroundStats.get(dayKeyYesterday));
            bgYesterday.accumulate(this.backgroundStats.get(dayKeyYesterday));
        }
        int yy = 0;
        int mm = 0;
        // Before the billing day the current billing month is the previous calendar month.
        if (now.get(Calendar.DAY_OF_MONTH) < dayOfMonth) {
            now.add(Calendar.MONTH, -1);
        }
        yy = now.get(Calendar.YEAR);
        mm = now.get(Calendar.MONTH);
        final int monthKeyThisMonth = toMonthKey(now);
        if (this.monthlyStats.containsKey(monthKeyThisMonth)) {
            final TrafficCounters record = this.monthlyStats.get(monthKeyThisMonth);
            mon.accumulate(record);
        }
        // Steps back one month by hand, wrapping month index 0 to 11 and decrementing the year;
        // the day is set to 1 so the month key cannot roll over.
        if (--mm < 0) {
            mm = 11;
            --yy;
        }
        final GregorianCalendar dtLastMonth = new GregorianCalendar(yy, mm, 1);
        final int monthKeyLastMonth = toMonthKey(dtLastMonth);
        if (this.monthlyStats.containsKey(monthKeyLastMonth)) {
            final TrafficCounters record = this.monthlyStats.get(monthKeyLastMonth);
            lastMonth.accumulate(record);
        }

        // Live records are added on top of the stored counters; past is reused as the calendar
        // that fillCalendar fills.
        for (int i = this.entries.size() - 1; i >= 0; i--) {
            final TrafficRecord record = this.entries.get(i);
            final long rx = record.getDownloadBytes();
            final long tx = record.getUploadBytes();
            past = record.fillCalendar(past);
            final int dayKey = toDayKey(past);
            // The same billing shift is applied to each record before its month key is taken, so
            // it lines up with monthKeyThisMonth.
            if (past.get(Calendar.DAY_OF_MONTH) < dayOfMonth) {
                past.add(Calendar.MONTH, -1);
            }
            final int monthKey = toMonthKey(past);
            if (dayKey == dayKeyToday) {
                today.addBytes(rx, tx, record.mobile);
                if (record.foreground) {
                    fgToday.addBytes(rx, tx, record.mobile);
                } else {
                    bgToday.addBytes(rx, tx, record.mobile);
                }
            } else if (dayKey == dayKeyYesterday) {
                yesterday.addBytes(rx, tx, record.mobile);
                if (record.foreground) {
                    fgYesterday.addBytes(rx, tx, record.mobile);
                } else {
                    bgYesterday.addBytes(rx, tx, record.mobile);
                }
            }
            if (monthKey == monthKeyThisMonth) {
                mon.addBytes(rx, tx, record.mobile);
            } else if (monthKey == monthKeyLastMonth) {
                lastMonth.addBytes(rx, tx, record.mobile);
            }
        }
        summaries.add(today);
        summaries.add(yesterday);
        summaries.add(mon);
        summaries.add(lastMonth);
        // The share is the foreground total over the overall total, truncated to a whole percent;
        // 30 of 120 bytes gives 25, and -1 marks that there was no traffic to divide by.
        double denom = today.getWifiTotal();
        double s = today.getMobileTotal();
        if (denom > 0.0d) {
            today.setMode((int) (fgToday.getWifiTotal() / denom * 100.0d));
        } else {
            today.setMode(-1);
        }
        if (s > 0.0d) {
            today.setState((int) (fgToday.getMobileTotal() / s * 100.0d));
        } else {
            today.setState(-1);
        }
        denom = yesterday.getWifiTotal();
        s = yesterday.getMobileTotal();
        if (denom > 0.0d) {
            yesterday.setMode((int) (fgYesterday.getWifiTotal() / denom * 100.0d));
        } else {
            yesterday.setMode(-1);
        }
        if (s > 0.0d) {
            yesterday.setState((int) (fgYesterday.getMobileTotal() / s * 100.0d));
        } else {
            yesterday.setState(-1);
        }
        return summaries;
    }

    /**
     * Adds foreground and background daily counters for the given day to the bytes of live records
     * whose timestamp falls on the same day of the month, split by network.
     */
    public final TrafficData getDayTraffic(final Calendar day) {
        final TrafficData totals = new TrafficData();
        final int dayKey = toDayKey(day);
        if (this.foregroundStats.containsKey(dayKey)) {
            TrafficCounters counters = this.foregroundStats.get(dayKey);
            totals.mobileRx += counters.mobileDownload;
            totals.mobileTx += counters.mobileUpload;
            totals.wifiRx += counters.wifiDownload;
            totals.wifiTx += counters.wifiUpload;
        }
        if (this.backgroundStats.containsKey(dayKey)) {
            TrafficCounters counters = this.backgroundStats.get(dayKey);
            totals.mobileRx += counters.mobileDownload;
            totals.mobileTx += counters.mobileUpload;
            totals.wifiRx += counters.wifiDownload;
            totals.wifiTx += counters.wifiUpload;
        }
        final GregorianCalendar gc = new GregorianCalendar();
        // Records that are not mobile count as wifi.
        for (int i = this.entries.size() - 1; i >= 0; --i) {
            final TrafficRecord entry = this.entries.get(i);
            gc.setTimeInMillis(entry.timestamp);
            final boolean isToday = gc.get(Calendar.DAY_OF_MONTH) == day.get(Calendar.DAY_OF_MONTH);
            if (isToday && entry.mobile) {
                totals.mobileRx += entry.rxBytes;
                totals.mobileTx += entry.txBytes;
            } else {
                if (isToday) {
                    totals.wifiRx += entry.rxBytes;
                    totals.wifiTx += entry.txBytes;
                }
            }
        }
        return totals;
    }

    /**
     * Same matching as getDayTraffic, but gives one combined rx+tx total per network.
     */
    public final AppUsage getDayTotals(final Calendar day) {
        final AppUsage totals = new AppUsage();
        final int dayKey = toDayKey(day);
        if (this.foregroundStats.containsKey(dayKey)) {
            TrafficCounters counters = this.foregroundStats.get(dayKey);
            totals.mobileBytes += counters.mobileDownload + counters.mobileUpload;
            totals.wifiBytes += counters.wifiDownload + counters.wifiUpload;
        }
        if (this.backgroundStats.containsKey(dayKey)) {
            TrafficCounters counters = this.backgroundStats.get(dayKey);
            totals.mobileBytes += counters.mobileDownload + counters.mobileUpload;
            totals.wifiBytes += counters.wifiDownload + counters.wifiUpload;
        }
        final GregorianCalendar gc = new GregorianCalendar();
        for (int i = this.entries.size() - 1; i >= 0; --i) {
            final TrafficRecord entry = this.entries.get(i);
            gc.setTimeInMillis(entry.timestamp);
            final boolean isToday = gc.get(Calendar.DAY_OF_MONTH) == day.get(Calendar.DAY_OF_MONTH);
            if (isToday && entry.mobile) {
                totals.mobileBytes += entry.rxBytes + entry.txBytes;
            } else {
                if (isToday) {
                    totals.wifiBytes += entry.rxBytes + entry.txBytes;
                }
            }
        }
        return totals;
    }

    /**
     * Builds the billing-month report: the four daily summaries, every live record in the current
     * billing month, and the stored monthly counter for that month.
     */
    public final UsageTotals buildReport(final int dayOfMonth, final Context context) {
        final AppInfo info = this.buildAppInfo(context);
        final Calendar now = new GregorianCalendar();
        final Calendar past = new GregorianCalendar();

        final UsageTotals summary = new UsageTotals(this.uid, this.flagged, info, this.buildDailySummaries(dayOfMonth));
        for (final TrafficRecord record : this.entries) {
            // now is reset on each pass because the billing shift below may move it back a month.
            now.setTimeInMillis(System.currentTimeMillis());
            past.setTimeInMillis(record.timestamp);
            if (now.get(Calendar.DAY_OF_MONTH) < dayOfMonth) {
                now.add(Calendar.MONTH, -1);
            }
            if (past.get(Calendar.DAY_OF_MONTH) < dayOfMonth) {
                past.add(Calendar.MONTH, -1);
            }
            if (past.get(Calendar.MONTH) == now.get(Calendar.MONTH) && past.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
                summary.addRecord(record);
                if (uid == 5) {
                    new StringBuilder(" - StartTime: ").append(DateFormatter.format(record.timestamp));
                    new StringBuilder(" - StopTime: ").append(DateFormatter.format(record.startTime));
                    new StringBuilder(" - StopRxBytes = ").append(record.rxCounter);
                    new StringBuilder(" - CountRxBytes = ").append(record.rxBytes);
                    new StringBuilder(" - StopTxBytes = ").append(record.txCounter);
                    new StringBuilder(" - CountTxBytes = ").append(record.txBytes);
                }
            }
        }
        // The month key is computed the same way aggregateEntry computes it, so it finds the
        // counter that records were folded into.
        final GregorianCalendar cal = new GregorianCalendar();
        if (cal.get(Calendar.DAY_OF_MONTH) < dayOfMonth) {
            cal.add(Calendar.MONTH, -1);
        }
        final int mk = toMonthKey(cal);
        if (this.monthlyStats.containsKey(mk)) {
            summary.addCounters(this.monthlyStats.get(mk));
        }
        return summary;
    }

    /**
     * Builds today's report from the live records of today plus today's foreground and background
     * counters.
     */
    public final UsageTotals buildDayReport(final int dayOfMonth, final Context context) {
        final AppInfo info = this.buildAppInfo(context);
        final GregorianCalendar cal = new GregorianCalendar();
        new UsageTotals(this.uid, this.flagged, info);
        List<TrafficCounters2> details = this.buildDailySummaries(dayOfMonth);
        final UsageTotals summary = new UsageTotals(this.uid, this.flagged, info, details);
        final int today = toDayKey(new GregorianCalendar());
        for (final TrafficRecord record : this.entries) {
            // Records are placed on a day through fillCalendar, as aggregateEntry does when it
            // picks a daily counter.
            final int k = toDayKey(record.fillCalendar(cal));
            if (today == k) {
                summary.addRecord(record);
            }
        }
        if (this.foregroundStats.containsKey(today)) {
            summary.addCounters(this.foregroundStats.get(today));
        }
        if (this.backgroundStats.containsKey(today)) {
            summary.addCounters(this.backgroundStats.get(today));
        }
        return summary;
    }

    /**
     * Packs year-1900, the zero-based month and the day into one sortable int: YEAR 1990, MONTH
     * 11, DAY_OF_MONTH 31 give 90*10000 + 11*100 + 31 = 901131.
     */
    private static int toDayKey(final Calendar cal) {
        final int yy = toYearKey(cal);
        final int mm = cal.get(Calendar.MONTH);
        final int dd = cal.get(Calendar.DAY_OF_MONTH);
        final int k = yy * 10000 + mm * 100 + dd;
        return k;
    }

    /**
     * year-1900 times 100 plus the zero-based month; YEAR 1990 and MONTH 11 give 9011, and keys
     * grow with time, which pruneOldData relies on.
     */
    private static int toMonthKey(final Calendar cal) {
        final int yy = toYearKey(cal);
        final int mm = cal.get(Calendar.MONTH);
        final int k = yy * 100 + mm;
        return k;
    }

    /**
     * Years before 1900 collapse to 0.
     */
    private static int toYearKey(final Calendar cal) {
        final int cyear = cal.get(Calendar.YEAR);
        int yy = 0;
        if (cyear >= 1900) {
            yy = cyear - 1900;
        }
        return yy;
    }

    /**
     * Drops daily counters older than about 8 days and monthly counters older than about 186 days,
     * both measured from a point dayOfMonth days in the past.
     */
    private void pruneOldData(final int dayOfMonth) {
        // With dayOfMonth 1 the daily cutoff falls 9 days before now and the monthly cutoff 187
        // days before now.
        final long now = new Date().getTime() - dayOfMonth * 86400000L;
        final Calendar dayCal = new GregorianCalendar();
        final Calendar monthCal = new GregorianCalendar();
        // keep 8 days of daily and 186 days of monthly aggregations
        dayCal.setTime(new Date(now - 8 * 24 * 3600 * 1000L));
        monthCal.setTime(new Date(now - 186 * 24 * 3600 * 1000L));
        final int dayKey = toDayKey(dayCal);
        final int monthKey = toMonthKey(monthCal);
        Integer key;
        Enumeration<Integer> keys = this.foregroundStats.keys();
        while (keys.hasMoreElements()) {
            key = keys.nextElement();
            // A key equal to the cutoff is removed too, because the comparison is <=.
            if (key <= dayKey) {
                this.foregroundStats.remove(key);
            }
        }
        keys = this.backgroundStats.keys();
        while (keys.hasMoreElements()) {
            key = keys.nextElement();
            if (key <= dayKey) {
                this.backgroundStats.remove(key);
            }
        }
        keys = this.monthlyStats.keys();
        while (keys.hasMoreElements()) {
            key = keys.nextElement();
            if (key <= monthKey) {
                this.monthlyStats.remove(key);
            }
        }
    }

    /**
     * Folds the record at entryIdx into its daily and monthly counters and then removes it from
     * the list. Callers walk the list from the end, because the removal shifts every later index
     * down by one. An index outside the list does nothing.
     */
    private void aggregateEntry(final int entryIdx, final int dayOfMonth) {
        final GregorianCalendar gc = new GregorianCalendar();
        if (entryIdx >= 0 && entryIdx < this.entries.size()) {
            try {
                final TrafficRecord record = this.entries.get(entryIdx);
                if (record.hasTraffic()) {
                    // The day key comes from fillCalendar, while the month key below comes from
                    // the record's timestamp with the billing shift applied.
                    final GregorianCalendar recordCal = record.fillCalendar(gc);
                    final Integer dayKey = toDayKey(recordCal);
                    recordCal.setTimeInMillis(record.timestamp);
                    if (recordCal.get(Calendar.DAY_OF_MONTH) < dayOfMonth) {
                        recordCal.add(Calendar.MONTH, -1);
                    }
                    final Integer monthKey = toMonthKey(recordCal);
                    TrafficCounters dayCounter = null;
                    TrafficCounters monthCounter = null;
                    long baselineRx = 0l;
                    long baselineTx = 0l;
                    // The daily counter is picked by the record's foreground flag, so a day can
                    // hold separate foreground and background counters.
                    if (record.foreground && this.foregroundStats.containsKey(dayKey)) {
                        dayCounter = this.foregroundStats.get(dayKey);
                    } else if (!record.foreground && this.backgroundStats.containsKey(dayKey)) {
                        dayCounter = this.backgroundStats.get(dayKey);
                    } else {
                        dayCounter = new TrafficCounters();
                    }
                    if (this.monthlyStats.containsKey(monthKey)) {
                        monthCounter = this.monthlyStats.get(monthKey);
                    } else {
                        monthCounter = new TrafficCounters();
                    }
                    // Only a baselined record contributes bytes; any other record adds zero but
                    // still creates its counters if they are missing.
                    if (record.hasBaseline) {
                        baselineRx = record.getDownloadBytes();
                        baselineTx = record.getUploadBytes();
                    }
                    dayCounter.addTraffic(baselineRx, baselineTx, record.mobile);
                    monthCounter.addTraffic(baselineRx, baselineTx, record.mobile);
                    if (record.foreground) {
                        this.foregroundStats.put(dayKey, dayCounter);
                    } else {
                        this.backgroundStats.put(dayKey, dayCounter);
                    }
                    this.monthlyStats.put(monthKey, monthCounter);
                }
            } catch (Exception e) {
            }
            // The record is removed even when it had no traffic or counting failed, so a record is
            // never counted twice.
            try {
                this.entries.remove(entryIdx);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Appends one UID's trace to sb and moves finished records into the counter tables. A day is
     * done when all its records have a baseline or lie before today. For each such day it walks
     * hours 23 down to 0 and sums bytes, durations and run counts into slots. It writes them as
     * hex, then prunes old counters.
     */
    public final void appendTrace(final StringBuilder sb, final int dayOfMonth, final PackageManager pm) {
        final long startTime = System.nanoTime();
        final GregorianCalendar cal = new GregorianCalendar();
        final GregorianCalendar cal2 = new GregorianCalendar();
        // Midnight of the current day; records from before it count as finished even without a
        // baseline.
        final GregorianCalendar cal3 = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH), 0, 0);
        final long startOfTodayMillis = cal3.getTimeInMillis();
        boolean headerWritten = false;
        // Slots 0 and 1 are wifi foreground and background and slots 2 and 3 are mobile foreground
        // and background, holding bytes and durations. Slots 4 to 7 follow the same order but hold
        // connectionType counts in time and the download/upload deltas in rx and tx.
        final long[] rx = new long[8];
        final long[] tx = new long[8];
        final long[] time = new long[8];
        final byte[] connTypeFlags1 = new byte[8];
        final byte[] connTypeFlags2 = new byte[8];
        // Each slot with activity gets its own Formatter holding its encoded values, which is
        // copied into the output later.
        final Formatter[] frxtx = new Formatter[8];
        final Formatter[] fuc = new Formatter[8];
        GregorianCalendar day = null;
        StringBuilder sbUc = new StringBuilder();
        // Record count before any aggregation, written at the end as M{...}.
        final int mxRec = this.entries == null ? 0 : this.entries.size();
        int loopGuard = 0;
        boolean done = false;
        while (!done) {
            // At most 100 days are written per call; records still left are folded without output
            // after the loop.
            if (++loopGuard > 100) {
                break;
            }
            // Find the first entry that is cleaned or from before today
            day = null;
            final Iterator<TrafficRecord> iterator = this.entries.iterator();
            while (iterator.hasNext()) {
                final TrafficRecord record = iterator.next();
                // The earliest finished record picks the day to encode next; once a day's records
                // are removed, the next pass finds a later day.
                if (record.hasBaseline || record.fillCalendar(cal2).getTimeInMillis() < startOfTodayMillis) {
                    day = (GregorianCalendar) cal2.clone();
                    break;
                }
            }
            if (day != null) {
                boolean dayHasEvents = false;
                // Midnight at the start of the chosen day, rebuilt from its year, month and date.
                final GregorianCalendar instDay = new GregorianCalendar(day.get(Calendar.YEAR),
                        day.get(Calendar.MONTH), day.get(Calendar.DATE));
                // One day later, the exclusive end of every hour window.
                final long inTm = instDay.getTimeInMillis() + 24 * 60 * 60 * 1000;
                // Going from the last hour backward means the window [hour start, end of day) only
                // contains records not yet taken by a later hour, since aggregateEntry removed
                // those; each record is counted in its own hour.
                for (byte hour = 23; hour >= 0; --hour) {
                    // Reset hour slot usage variables
                    for (int i = 0; i < 8; ++i) {
                        rx[i] = 0l;
                        tx[i] = 0l;
                        connTypeFlags1[i] = 0;
                    }
                    for (int i = 0; i < 8; ++i) {
                        time[i] = 0l;
                        connTypeFlags2[i] = 0;
                    }
                    instDay.set(Calendar.HOUR_OF_DAY, hour);
                    final long blockStart = instDay.getTimeInMillis();
                    if (blockStart < inTm) {
                        for (int j = this.entries.size() - 1; j >= 0; --j) {
                            final TrafficRecord entry = this.entries.get(j);
                            final long entryTime = entry.fillCalendar(cal2).getTimeInMillis();
                            if (entryTime >= blockStart && entryTime < inTm) {
                                // For today only baselined records are taken; records of today
                                // without a baseline stay in the list.
                                if (entry.hasBaseline || entryTime < startOfTodayMillis) {
                                    int useSlot = -1;
                                    if (entry.mobile) {
                                        if (entry.foreground) {
                                            useSlot = 2;
                                            rx[useSlot] += entry.getDownloadBytes();
                                            tx[useSlot] += entry.getUploadBytes();
                                            time[useSlot] += entry.duration;
                                            time[6] += entry.connectionType;
                                            rx[6] += entry.getDownloadDelta();
                                            tx[6] += entry.getUploadDelta();
                                        } else {
                                            useSlot = 3;
                                            rx[useSlot] += entry.getDownloadBytes();
                                            tx[useSlot] += entry.getUploadBytes();
                                            time[useSlot] += entry.duration;
                                            time[7] += entry.connectionType;
                                            rx[7] += entry.getDownloadDelta();
                                            tx[7] += entry.getUploadDelta();
                                        }
                                    } else {
                                        if (entry.foreground) {
                                            useSlot = 0;
                                            rx[useSlot] += entry.getDownloadBytes();
                                            tx[useSlot] += entry.getUploadBytes();
                                            time[useSlot] += entry.duration;
                                            time[4] += entry.connectionType;
                                            rx[4] += entry.getDownloadDelta();
                                            tx[4] += entry.getUploadDelta();
                                        } else {
                                            useSlot = 1;
                                            rx[useSlot] += entry.getDownloadBytes();
                                            tx[useSlot] += entry.getUploadBytes();
                                            time[useSlot] += entry.duration;
                                            time[5] += entry.connectionType;
                                            rx[5] += entry.getDownloadDelta();
                                            tx[5] += entry.getUploadDelta();
                                        }
                                    }
                                    // Counting the record also removes it; the downward index j
                                    // keeps the loop valid after that removal.
                                    this.aggregateEntry(j, dayOfMonth);
                                }
                            }
                        }
                        byte rxtxActivity = 0;
                        byte ucActivity = 0;
                        // Each active slot gets rx then tx encoded into its Formatter, passing the
                        // returned flag byte through both calls.
                        for (int i = 0; i < 8; ++i) {
                            if (rx[i] != 0 || tx[i] != 0) {
                                frxtx[i] = new Formatter();
                                connTypeFlags1[i] = CodecUtils.encodeHexLength(frxtx[i], rx[i], connTypeFlags1[i]);
                                connTypeFlags1[i] = CodecUtils.encodeHexLength(frxtx[i], tx[i], connTypeFlags1[i]);
                                ++rxtxActivity;
                            }
                        }
                        // Durations in slots 0 to 3 go from milliseconds to whole seconds, so 1999
                        // ms becomes 1; slots 4 to 7 hold counts and are left as they are.
                        time[0] /= (long) 1000;
                        time[1] /= (long) 1000;
                        time[2] /= (long) 1000;
                        time[3] /= (long) 1000;
                        for (int i = 0; i < 8; ++i) {
                            if (time[i] != 0) {
                                fuc[i] = new Formatter();
                                connTypeFlags2[i] = CodecUtils.encodeHexLength(fuc[i], time[i], connTypeFlags2[i]);
                                ++ucActivity;
                            }
                        }
                        // An hour with neither bytes nor time writes nothing, but its records have
                        // already been counted and removed.
                        if (rxtxActivity > 0 || ucActivity > 0) {
                            if (!headerWritten) {
                                headerWritten = true;
                                sb.append("trace{");
                                sb.append("name{" + this.appLabel + "}");
                                sb.append("pck{" + this.packageName + "}");
                                sb.append("uid{" + this.uid + "}");
                                // For UIDs above 12 the platform package name is added as
                                // uidN{...} only when it differs from the stored one.
                                if (this.uid > 12) {
                                    String name = NetworkUtils.getPackageNameForUid(pm, this.uid);
                                    if (name == null) {
                                        name = "null";
                                    }
                                    if (!this.packageName.equals(name)) {
                                        sb.append(new StringBuilder("uidN{").append(name).append("}").toString());
                                    }
                                }
                            }
                            if (!dayHasEvents) {
                                dayHasEvents = true;
                                final SimpleDateFormat day_format = DAY_FORMAT;
                                // The first active hour of a day opens the day{...}rxtx{ block
                                // here and starts the uc{ block in the separate sbUc buffer, which
                                // is appended after rxtx closes.
                                sb.append("day{" + day_format.format(instDay.getTime()) + "}rxtx{");
                                sbUc.append("uc{");
                            }
                            // rxtx layout per hour: hour and active-slot count as two hex digits
                            // each, then for each active slot its index as two hex digits, its
                            // flag as one hex digit and its encoded values.
                            if (rxtxActivity > 0) {
                                {
                                    final Formatter fSb = new Formatter(sb);
                                    final Object[] objects = {Byte.valueOf(hour)};
                                    fSb.format("%02x", objects);
                                    final Object[] objects2 = {Byte.valueOf(rxtxActivity)};
                                    fSb.format("%02x", objects2);
                                    // Slots are only written where the flag byte is non-zero,
                                    // which relies on encodeHexLength returning non-zero for any
                                    // value it wrote.
                                    for (int i = 0; i < 8; ++i) {
                                        if (connTypeFlags1[i] != 0) {
                                            final Object[] objects3 = {Byte.valueOf((byte) i)};
                                            fSb.format("%02x", objects3);
                                            final Object[] objects4 = {Byte.valueOf(connTypeFlags1[i])};
                                            fSb.format("%01x", objects4);
                                            fSb.flush();
                                            sb.append(frxtx[i].toString());
                                            frxtx[i].close();
                                        }
                                    }
                                    fSb.close();
                                }
                            }
                            // uc layout per hour: hour and slot count, then for each slot one byte
                            // holding the slot index and its flag, followed by the encoded time.
                            if (ucActivity > 0) {
                                {
                                    final Formatter fSb = new Formatter(sbUc);
                                    final Object[] objects5 = {Byte.valueOf(hour)};
                                    fSb.format("%02x", objects5);
                                    final Object[] objects6 = {Byte.valueOf(ucActivity)};
                                    fSb.format("%02x", objects6);
                                    for (int i = 0; i < 8; ++i) {
                                        if (connTypeFlags2[i] != 0) {
                                            // The slot index is shifted left by two and ORed with
                                            // the flag; slot 3 with flag 2 gives 0x0e.
                                            final Object[] objects7 = {Byte.valueOf((byte) ((i << 2) | connTypeFlags2[i]))};
                                            fSb.format("%02x", objects7);
                                            fSb.flush();
                                            sbUc.append(fuc[i].toString());
                                            fuc[i].close();
                                        }
                                    }
                                    fSb.close();
                                }
                            }
                        }
                    }
                }
                // Closes both blocks, appends uc after rxtx and clears the buffer for the next
                // day.
                if (dayHasEvents) {
                    sb.append("}");
                    sbUc.append("}");
                    sb.append(sbUc);
                    sbUc = new StringBuilder();
                }
            } else {
                done = true;
            }
        }
        this.pruneOldData(dayOfMonth);

        // Check remaining.
        for (int k = this.entries.size() - 1; k >= 0; --k) {
            final TrafficRecord entry = this.entries.get(k);
            if (entry.hasBaseline || entry.fillCalendar(cal2).getTimeInMillis() < startOfTodayMillis) {
                this.aggregateEntry(k, dayOfMonth);
            }
        }
        // The footer is written only if a header was: elapsed milliseconds, the record count
        // before and the count after aggregation, followed by the closing brace of trace{.
        if (headerWritten) {
            final int ms = (int) ((System.nanoTime() - startTime) / 1E06);
            sb.append("dl{" + ms + "}");
            sb.append("M{" + mxRec + "}");
            sb.append("N{" + this.entries.size() + "}}");
        }
    }

    /**
     * Writes the trace row, then every counter table with its type code and key, then one row per
     * live record. Each record row stores start and stop counters, so the byte counts can be
     * rebuilt from them.
     */
    public final void saveTo(final StatsDatabase db) {
        {
            db.insertTrace(this.uid, this.packageName, this.appLabel, this.flagged, this.nameResolved, this.labelResolved);
            if (this.foregroundStats != null) {
                final Enumeration<Integer> keys = this.foregroundStats.keys();
                while (keys.hasMoreElements()) {
                    final Integer key = keys.nextElement();
                    this.insertAggregation(db, 1, key.intValue(), this.foregroundStats.get(key));
                }
            }
            if (this.backgroundStats != null) {
                final Enumeration<Integer> keys = this.backgroundStats.keys();
                while (keys.hasMoreElements()) {
                    final Integer key = keys.nextElement();
                    this.insertAggregation(db, 0, key.intValue(), this.backgroundStats.get(key));
                }
            }
            if (this.monthlyStats != null) {
                final Enumeration<Integer> keys = this.monthlyStats.keys();
                while (keys.hasMoreElements()) {
                    final Integer key = keys.nextElement();
                    this.insertAggregation(db, 2, key.intValue(), this.monthlyStats.get(key));
                }
            }
        }

        for (final TrafficRecord record : this.entries) {

            db.insertTraceEntryStatement.bindString(1, Integer.toString(this.uid));
            db.insertTraceEntryStatement.bindLong(2, record.timestamp);
            db.insertTraceEntryStatement.bindLong(3, record.startTime);
            // The start counter is the stop counter minus the counted bytes; rxCounter 5000 with
            // rxBytes 1200 stores 3800 and 5000.
            db.insertTraceEntryStatement.bindLong(4, record.rxCounter - record.rxBytes);
            db.insertTraceEntryStatement.bindLong(5, record.rxCounter);
            db.insertTraceEntryStatement.bindLong(6, record.txCounter - record.txBytes);
            db.insertTraceEntryStatement.bindLong(7, record.txCounter);
            // 0/1 wifi foreground/background, 2/3 mobile foreground/background, plus 4 when cleaned
            int type = 0;
            if (record.mobile && record.foreground && !record.hasBaseline) {
                type = 2;
            } else if (record.mobile && !record.foreground && !record.hasBaseline) {
                type = 3;
            } else if (!record.mobile && record.foreground && !record.hasBaseline) {
                type = 0;
            } else if (!record.mobile && !record.foreground && !record.hasBaseline) {
                type = 1;
            } else if (record.mobile && record.foreground && record.hasBaseline) {
                type = 6;
            } else if (record.mobile && !record.foreground && record.hasBaseline) {
                type = 7;
            } else if (!record.mobile && record.foreground && record.hasBaseline) {
                type = 4;
            } else if (!record.mobile && !record.foreground && record.hasBaseline) {
                type = 5;
            }
            db.insertTraceEntryStatement.bindString(8, Integer.toString(type));
            db.insertTraceEntryStatement.bindLong(9, record.duration);
            db.insertTraceEntryStatement.bindString(10, Integer.toString(record.connectionType));
            db.insertTraceEntryStatement.bindString(11, Boolean.toString(record.roaming));
            db.insertTraceEntryStatement.executeInsert();
        }
    }

    /**
     * Writes one counter row: uid as text, table type, key, then mobile down/up and wifi down/up.
     */
    private void insertAggregation(final StatsDatabase db, final int typ, final int n, final TrafficCounters tc) {
        db.insertTraceAggregationStatement.bindString(1, Integer.toString(this.uid));
        db.insertTraceAggregationStatement.bindLong(2, typ);
        db.insertTraceAggregationStatement.bindLong(3, n);
        db.insertTraceAggregationStatement.bindLong(4, tc.mobileDownload);
        db.insertTraceAggregationStatement.bindLong(5, tc.mobileUpload);
        db.insertTraceAggregationStatement.bindLong(6, tc.wifiDownload);
        db.insertTraceAggregationStatement.bindLong(7, tc.wifiUpload);
        db.insertTraceAggregationStatement.executeInsert();
    }

    /**
     * Restores the fields and tables written by saveTo; loadTrace supplies the uid, and read
     * errors leave whatever was loaded so far.
     */
    protected final int loadFrom(final StatsDatabase db, final int interval) {
        this.uid = db.loadTrace(this, interval);

        try {
            final String[] columns = new String[]{
                    "start", "stop", "startrxbytes", "stoprxbytes", "starttxbytes",
                    "stoptxbytes", "type", "usagetime", "transfercounter", "lasttransfer"};
            final String[] whereValues = new String[]{new Integer(this.uid).toString()};
            final Cursor cur = db.query("TraceEntries", columns, "uid = ?", whereValues, null);
            if (cur.moveToFirst()) {
                do {
                    // Despite their names these four values are the rx and tx start/stop counters
                    // (columns 2 to 5); differences are taken as stop minus start.
                    final long start = cur.getLong(2);
                    final long stop = cur.getLong(3);
                    final long startRx = cur.getLong(4);
                    final long stopRx = cur.getLong(5);
                    final long usgeTime = cur.getLong(7);
                    final int transferCounter = cur.getInt(8);
                    final boolean lastTransfer = Boolean.parseBoolean(cur.getString(9));
                    // Arguments follow the column order: start time, stop time, rx bytes, rx stop
                    // counter, tx bytes, tx stop counter, type code, usage time, run count and the
                    // last-transfer flag. The round trip from saveTo gives 5000 - 3800 = 1200 rx
                    // bytes back.
                    final TrafficRecord record = new TrafficRecord(
                            cur.getLong(0),
                            cur.getLong(1),
                            stop - start,
                            stop,
                            stopRx - startRx,
                            stopRx,
                            cur.getInt(6),
                            usgeTime, transferCounter, lastTransfer);
                    this.entries.add(record);
                } while (cur.moveToNext());
            }
            cur.close();
        } catch (Exception e) {
            new StringBuilder("TraceEntries.deserialize failed on UID ").append(this.uid);
        }
        try {
            final String[] columns = null;
            final String[] whereValues = new String[]{new Integer(this.uid).toString()};
            // All columns are read by position, so the table's column order must match the bind
            // order of insertAggregation.
            final Cursor traceAggregations = db.query("TraceAggregations", columns, "uid = ?", whereValues, null);
            if (traceAggregations.moveToFirst()) {
                do {
                    final int type = (int) traceAggregations.getLong(2);
                    final Integer idx = (int) traceAggregations.getLong(3);
                    final TrafficCounters tc = new TrafficCounters(traceAggregations.getLong(4),
                            traceAggregations.getLong(5), traceAggregations.getLong(6), traceAggregations.getLong(7));
                    // Type codes mirror saveTo: 0 background daily, 1 foreground daily, 2 monthly;
                    // other codes are skipped.
                    switch (type) {
                        case 0:
                            this.backgroundStats.put(idx, tc);
                            break;
                        case 1:
                            this.foregroundStats.put(idx, tc);
                            break;
                        case 2:
                            this.monthlyStats.put(idx, tc);
                            break;
                    }
                } while (traceAggregations.moveToNext());
            }
            traceAggregations.close();
        } catch (Exception e) {
            new StringBuilder("TraceEntries.deserialize of data aggreations failed on UID ").append(this.uid);
        }
        return this.uid;
    }

    /**
     * Sums the bytes of records not yet marked by markAllCleaned, split into mobile and wifi.
     */
    public final TrafficTotals getTotals() {
        final TrafficTotals totals = new TrafficTotals();
        final Iterator<TrafficRecord> iterator = this.entries.iterator();
        while (iterator.hasNext()) {
            final TrafficRecord record = iterator.next();
            if (!record.initialized) {
                if (record.mobile) {
                    totals.mobileDownload += record.getDownloadBytes();
                    totals.mobileUpload += record.getUploadBytes();
                } else {
                    totals.wifiDownload += record.getDownloadBytes();
                    totals.wifiUpload += record.getUploadBytes();
                }
            }
        }
        return totals;
    }

    /**
     * Marks every current record, so later getTotals calls only see records added after this
     * point.
     */
    public final void markAllCleaned() {
        final Iterator<TrafficRecord> iterator = this.entries.iterator();
        while (iterator.hasNext()) {
            iterator.next().initialized = true;
        }
    }
}
