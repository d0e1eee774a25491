/*
 * Plain holder of one stored signal row (time, mode id, strength, count), read back through
 * getters; toString formats the time with DateFormatter.
 */
package com.tm.signal;

import com.tm.util.DateFormatter;

public final class SignalEntity {
    private long timestamp = 0;
    private int id = 0;
    private int strength = 0;
    private int count = 0;

    public SignalEntity() {
    }

    /**
     * Strength comes before count in the parameter order, and the database load in
     * SignalStrengthTrace passes its columns in this order.
     */
    public SignalEntity(long timestamp, int id, int strength, int count) {
        this.timestamp = timestamp;
        this.id = id;
        this.count = count;
        this.strength = strength;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final int getId() {
        return id;
    }

    public final int getCount() {
        return count;
    }

    public final int getStrength() {
        return strength;
    }

    @Override
    public final String toString() {
        return "Date: " + DateFormatter.format(timestamp) + " id: " + id + " strength: " + strength + " count: " + count;
    }
}
