package com.tm.traffic;

import java.util.Comparator;

public final class AppUsageComparator implements Comparator {
    public static int SORT_TOTAL = 0;
    public static int SORT_DOWNLOAD = 1;
    public static int SORT_UPLOAD = 2;
    private final int sortMode;

    public AppUsageComparator(int sortMode) {
        this.sortMode = sortMode;
    }

    public final int compare(Object o1, Object o2) {
        AppUsage usage1 = (AppUsage) o1;
        AppUsage usage2 = (AppUsage) o2;
        long value1 = 0;
        long value2 = 0;
        int i = sortMode;
        if (SORT_DOWNLOAD == i) {
            value1 = usage1.downloadBytes;
            value2 = usage2.downloadBytes;
        } else if (SORT_UPLOAD == i) {
            value1 = usage1.uploadBytes;
            value2 = usage2.uploadBytes;
        } else if (SORT_TOTAL == i) {
            value1 = usage1.downloadBytes + usage1.uploadBytes;
            value2 = usage2.downloadBytes + usage2.uploadBytes;
        }
        return value1 > value2 ? -1 : value1 == value2 ? 0 : 1;
    }
}
