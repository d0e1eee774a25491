/*
 * Time-weighted histogram of signal levels: addSample adds a weight to a level's running total and
 * records the sample's timestamp. appendTo writes the last-update time, the number of levels and
 * each level|total pair in braces. SignalStrengthTrace reads counts directly.
 */
package com.tm.signal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

public final class SignalHistogram {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd.yyy HH:mm:ss");
    protected HashMap<Integer, Integer> counts = new HashMap<>(32);
    protected long lastUpdate;

    /**
     * The first sample of a level starts its total at n and later ones add n, so level -80 with 5
     * and then 3 totals 8.
     */
    public final void addSample(int level, int n, long timestamp) {
        Integer key = Integer.valueOf(level);
        Integer value = this.counts.get(key);
        this.lastUpdate = timestamp;
        if (value != null) {
            value = Integer.valueOf(value.intValue() + n);
            this.counts.put(key, value);
            return;
        }
        value = Integer.valueOf(n);
        this.counts.put(key, value);
    }

    public final void appendTo(StringBuilder str) {
        Set<Integer> keyset = this.counts.keySet();
        str.append("{" + dateFormat.format(new Date(this.lastUpdate)) + "}Size{" + keyset.size() + "}{");
        if (keyset != null) {
            for (Integer key : keyset) {
                str.append("{" + key.intValue() + "|" + String.valueOf(this.counts.get(key)) + "}");
            }
        }
        str.append("}");
    }
}
