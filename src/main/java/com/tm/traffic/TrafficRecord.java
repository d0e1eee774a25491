/*
 * Holds one traffic sample for a single network type. It keeps byte amounts and the raw counter
 * readings they came from, times, flags for mobile, foreground and baseline use, and merge
 * bookkeeping. The long constructor rebuilds a complete record from a state code, while the short
 * one opens a record at a counter reading with zero bytes and marks it not valid. Getters return
 * byte counts clamped at zero and, when a baseline is set, the difference from it. copy duplicates
 * every field.
 */
package com.tm.traffic;

import java.util.GregorianCalendar;

public final class TrafficRecord {
    /**
     * if this field is true, the baseline values are used for deltas
     */
    boolean hasBaseline;

    /**
     * baseline values for deltas - used only if hasBaseline == true
     */
    long downloadBaseline;
    long uploadBaseline;

    /**
     * Record initialised?
     */
    boolean initialized = false;

    /**
     * mobile or wifi
     */
    boolean mobile;

    /**
     * valid initial values?
     */
    boolean valid;

    /**
     * timestamp in ms
     */
    long timestamp;

    /**
     * start time in ms
     */
    long startTime;

    /**
     * bytes received while the record was open
     */
    long rxBytes;

    /**
     * last reading of the received-bytes counter
     */
    long rxCounter;

    /**
     * bytes sent while the record was open
     */
    long txBytes;

    /**
     * last reading of the sent-bytes counter
     */
    long txCounter;

    /**
     * duration of recording
     */
    long duration;

    /**
     * connection type
     */
    int connectionType;

    /**
     * roaming info
     */
    boolean roaming;

    /**
     * counted against the total trace (AppTrafficData.normalizeCounters)
     */
    boolean normalized;

    /**
     * no more merging into this record (AppTrafficData.mergeAdjacentSamples)
     */
    boolean closed;

    /**
     * download and upload bytes before normalizing
     */
    long originalRx;
    long originalTx;

    /**
     * only private constructor
     */
    private TrafficRecord() {
        // Used by copy, which then sets every field.
        initialized = false;
    }

    // state selects mobile (2, 3, 6, 7), foreground (even values) and hasBaseline (4 to 7);
    // any other value sets all three
    public TrafficRecord(final long timestamp, final long startTime,
                         final long rxBytes, final long rxCounter,
                         final long txBytes, final long txCounter,
                         final int state,
                         final long duration, final int connectionType, final boolean roaming) {
        // Restores a record from given values: valid and initialized become true, both baselines
        // start at 0 and tag at an empty string.
        this.timestamp = timestamp;
        this.startTime = startTime;
        this.rxBytes = rxBytes;
        this.rxCounter = rxCounter;
        this.txBytes = txBytes;
        this.txCounter = txCounter;
        this.downloadBaseline = 0L;
        this.uploadBaseline = 0L;
        this.valid = true;
        this.duration = duration;
        this.connectionType = connectionType;
        this.roaming = roaming;
        // E.g. state 5 gives Wi-Fi, background and hasBaseline, and state 9 falls to the default,
        // which sets all three.
        switch (state) {
            case 0:
                this.mobile = false;
                this.foreground = true;
                this.hasBaseline = false;
                break;
            case 1:
                this.mobile = false;
                this.foreground = false;
                this.hasBaseline = false;
                break;
            case 2:
                this.mobile = true;
                this.foreground = true;
                this.hasBaseline = false;
                break;
            case 3:
                this.mobile = true;
                this.foreground = false;
                this.hasBaseline = false;
                break;
            case 4:
                this.mobile = false;
                this.foreground = true;
                this.hasBaseline = true;
                break;
            case 5:
                this.mobile = false;
                this.foreground = false;
                this.hasBaseline = true;
                break;
            case 6:
                this.mobile = true;
                this.foreground = true;
                this.hasBaseline = true;
                break;
            case 7:
                this.mobile = true;
                this.foreground = false;
                this.hasBaseline = true;
                break;
            default:
                this.mobile = true;
                this.foreground = true;
                this.hasBaseline = true;
                break;
        }
        this.tag = "";
        initialized = true;
    }

    public TrafficRecord(final long startTime, final long rxCounter,
                         final long txCounter, final boolean mobile,
                         final boolean foreground) {
        // Opens a record at a counter reading: bytes start at 0, valid and initialized stay false,
        // and tag stays null, unlike the empty string set by the full constructor.
        this.startTime = startTime;
        this.timestamp = startTime;
        this.txBytes = 0L;
        this.rxBytes = 0;
        this.rxCounter = rxCounter;
        this.txCounter = txCounter;
        this.mobile = mobile;
        this.hasBaseline = false;
        this.foreground = foreground;
        this.valid = false;
        this.duration = 0;
        this.connectionType = 0;
        this.roaming = false;
    }

    /**
     * create copy
     */
    public final TrafficRecord copy() {
        TrafficRecord tr = new TrafficRecord();
        tr.rxBytes = rxBytes;
        tr.txBytes = txBytes;
        tr.foreground = foreground;
        // tag is shared by reference, not duplicated.
        tr.tag = tag;
        tr.hasBaseline = hasBaseline;
        tr.mobile = mobile;
        tr.valid = valid;
        tr.roaming = roaming;
        tr.downloadBaseline = downloadBaseline;
        tr.timestamp = timestamp;
        tr.startTime = startTime;
        tr.rxCounter = rxCounter;
        tr.txCounter = txCounter;
        tr.connectionType = connectionType;
        tr.uploadBaseline = uploadBaseline;
        tr.duration = duration;
        tr.initialized = initialized;
        tr.normalized = normalized;
        tr.closed = closed;
        tr.originalRx = originalRx;
        tr.originalTx = originalTx;
        return tr;
    }

    final long getDownloadBytes() {
        // Negative amounts read as 0, so sums built from these getters never shrink; e.g. rxBytes
        // -40 returns 0.
        if (rxBytes > 0) {
            return rxBytes;
        }
        return 0;
    }

    final long getUploadBytes() {
        if (txBytes > 0) {
            return txBytes;
        }
        return 0;
    }

    final long getDownloadDelta() {
        // Returns baseline minus rxBytes only when hasBaseline is set and the baseline is
        // positive, otherwise 0; e.g. baseline 5000 and rxBytes 3000 give 2000. Unlike
        // getDownloadBytes, the result can be negative, e.g. 1000 - 3000 = -2000.
        if (hasBaseline && downloadBaseline > 0L) {
            return downloadBaseline - rxBytes;
        } else {
            return 0L;
        }
    }

    final long getUploadDelta() {
        // Same rule for upload, using uploadBaseline and txBytes.
        if (hasBaseline && uploadBaseline > 0L) {
            return uploadBaseline - txBytes;
        } else {
            return 0L;
        }
    }

    final boolean hasTraffic() {
        // Reads the raw fields, so false only when neither amount is positive.
        return txBytes > 0 || rxBytes > 0;
    }

    /**
     * An empty string after the full constructor, null after the counter-reading constructor; copy
     * shares it.
     */
    public CharSequence tag = null;

    boolean foreground;

    final GregorianCalendar fillCalendar(GregorianCalendar calendar) {
        // Sets and returns the caller's calendar rather than creating a new one.
        calendar.setTimeInMillis(timestamp);
        return calendar;
    }
}
