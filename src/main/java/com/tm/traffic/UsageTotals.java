/*
 * Accumulates one uid's traffic in four byte counters, mobile and Wi-Fi split into download and
 * upload, alongside the uid, a system flag and an optional AppInfo. Counters grow from
 * TrafficRecord or TrafficCounters amounts and combine with other totals by copyFrom, add and
 * subtract. clampNegatives can then floor them at zero. compareBy ranks two totals by byte count
 * or by label for TraceComparator's sort modes.
 */
package com.tm.traffic;

import java.util.List;

public final class UsageTotals {
    private final int uid;
    private final boolean system;
    private final AppInfo appInfo;
    private final List<TrafficCounters2> records;
    private long mobileUpload = 0;
    private long wifiDownload = 0;

    private long wifiUpload = 0;
    private long mobileDownload = 0;
    boolean background = false;

    public UsageTotals(final int uid, final boolean isSystem,
                       final AppInfo appInfo,
                       final List<TrafficCounters2> records) {
        this.uid = uid;
        this.system = isSystem;
        this.appInfo = appInfo;
        this.records = records;
    }

    public UsageTotals(final int uid, final boolean isSystem,
                       final AppInfo appInfo) {
        // Leaves the records list null.
        this(uid, isSystem, appInfo, null);
    }

    public final int getUid() {
        return uid;
    }

    private String getLabel() {
        // Null when no AppInfo was given.
        return appInfo != null ? appInfo.getLabel() : null;
    }

    public final String getPackageName() {
        return appInfo != null ? appInfo.getPackageName() : null;
    }

    public final void addRecord(TrafficRecord rec) {
        // Uses the clamped getters, so negative record amounts add nothing; the record's mobile
        // flag selects the pair.
        if (rec.mobile) {
            mobileDownload += rec.getDownloadBytes();
            mobileUpload += rec.getUploadBytes();
        } else {
            wifiDownload += rec.getDownloadBytes();
            wifiUpload += rec.getUploadBytes();
        }
    }

    public final void copyFrom(UsageTotals totals) {
        // Copies only the four counters; uid, system flag and appInfo remain this object's own.
        mobileDownload = totals.mobileDownload;
        mobileUpload = totals.mobileUpload;
        wifiDownload = totals.wifiDownload;
        wifiUpload = totals.wifiUpload;
    }

    public final void add(UsageTotals totals) {
        mobileDownload += totals.mobileDownload;
        mobileUpload += totals.mobileUpload;
        wifiDownload += totals.wifiDownload;
        wifiUpload += totals.wifiUpload;
    }

    public final void subtract(UsageTotals totals) {
        // Counters can go below zero, e.g. 300 - 500 = -200; clampNegatives later floors that to
        // 0.
        mobileDownload -= totals.mobileDownload;
        mobileUpload -= totals.mobileUpload;
        wifiDownload -= totals.wifiDownload;
        wifiUpload -= totals.wifiUpload;
    }

    public final void addCounters(TrafficCounters counters) {
        mobileDownload += counters.mobileDownload;
        mobileUpload += counters.mobileUpload;
        wifiDownload += counters.wifiDownload;
        wifiUpload += counters.wifiUpload;
    }

    public final void clampNegatives() {
        if (mobileDownload < 0) mobileDownload = 0;
        if (mobileUpload < 0) mobileUpload = 0;
        if (wifiDownload < 0) wifiDownload = 0;
        if (wifiUpload < 0) wifiUpload = 0;
    }

    protected final int compareBy(UsageTotals totals, int mode) {
        // Byte modes put larger usage first (-1 when this object has more), and SORT_NAME compares
        // labels ignoring case. Any other mode keeps both values at 0 and returns 0.
        long u1 = 0;
        long u2 = 0;
        if (TraceComparator.SORT_MOBILE == mode) {
            u1 = mobileDownload + mobileUpload;
            u2 = totals.mobileDownload + totals.mobileUpload;
        } else {
            if (TraceComparator.SORT_WIFI == mode) {
                u1 = wifiDownload + wifiUpload;
                u2 = totals.wifiDownload + totals.wifiUpload;
            } else {
                if (TraceComparator.SORT_TOTAL == mode) {
                    u1 = wifiDownload + mobileDownload + wifiUpload + mobileUpload;
                    u2 = totals.wifiDownload + totals.mobileDownload + totals.wifiUpload + totals.mobileUpload;
                } else {
                    if (TraceComparator.SORT_NAME == mode) {
                        final String l1 = getLabel();
                        final String l2 = totals.getLabel();
                        if (l1 == null || l2 == null) {
                            // Two null labels are equal; a null label on this side returns 1,
                            // placing it after any named entry.
                            return l1 == l2 ? 0 : l1 == null ? 1 : -1;
                        }
                        return l1.compareToIgnoreCase(l2);
                    }
                }
            }
        }
        return u1 > u2 ? -1 : u1 == u2 ? 0 : 1;
    }

    public final long getMobileDownload() {
        return mobileDownload;
    }

    public final long getMobileUpload() {
        return mobileUpload;
    }

    public final long getWifiDownload() {
        return wifiDownload;
    }

    public final long getWifiUpload() {
        return wifiUpload;
    }
}
