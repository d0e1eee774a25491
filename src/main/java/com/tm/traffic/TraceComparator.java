package com.tm.traffic;

import java.util.Comparator;

/** Orders the app traces for the visible list: the most traffic first, or by name (pref PREF_TRAFFIC_SORT). */
public final class TraceComparator implements Comparator<UsageTotals> {
    public static final int SORT_TOTAL = 0;
    public static final int SORT_MOBILE = 1;
    public static final int SORT_WIFI = 2;
    public static final int SORT_NAME = 3;
    private final int sortMode;

    public TraceComparator(final int sortMode) {
        this.sortMode = sortMode;
    }

    @Override
    public final int compare(final UsageTotals a, final UsageTotals b) {
        return a.compareBy(b, sortMode);
    }
}
