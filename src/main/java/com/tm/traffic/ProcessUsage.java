package com.tm.traffic;

import android.util.SparseArray;

/** The audio (VoIP) use of one process: per date, when it started and how long it lasted (table FT). */
public final class ProcessUsage {

    public static final class UsageEntry {
        public int start;
        public int duration;
    }

    private final String name;
    private final SparseArray<UsageEntry> entries = new SparseArray<UsageEntry>();

    public ProcessUsage(final String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public final SparseArray<UsageEntry> getEntries() {
        return entries;
    }

    public final void addEntry(final int date, final int duration, final int start) {
        final UsageEntry entry = new UsageEntry();
        entry.start = start;
        entry.duration = duration;
        entries.put(date, entry);
    }
}
