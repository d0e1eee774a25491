/*
 * Orders AppUsage entries by mobile, Wi-Fi or combined bytes, largest first.
 */
package com.tm.traffic;

import java.util.Comparator;

public final class AppUsageComparator implements Comparator {
    public static int SORT_TOTAL = 0;
    public static int SORT_MOBILE = 1;
    public static int SORT_WIFI = 2;
    private final int sortMode;

    public AppUsageComparator(int sortMode) {
        this.sortMode = sortMode;
    }

    public final int compare(Object o1, Object o2) {
        AppUsage usage1 = (AppUsage) o1;
        AppUsage usage2 = (AppUsage) o2;
        long value1 = 0;
        long value2 = 0;
        // An unknown mode leaves both values at 0, so every pair compares equal.
        int i = sortMode;
        if (SORT_MOBILE == i) {
            value1 = usage1.mobileBytes;
            value2 = usage2.mobileBytes;
        } else if (SORT_WIFI == i) {
            value1 = usage1.wifiBytes;
            value2 = usage2.wifiBytes;
        } else if (SORT_TOTAL == i) {
            value1 = usage1.mobileBytes + usage1.wifiBytes;
            value2 = usage2.mobileBytes + usage2.wifiBytes;
        }
        // Larger values sort first: 900 against 400 returns -1, which puts 900 ahead.
        return value1 > value2 ? -1 : value1 == value2 ? 0 : 1;
    }
}
