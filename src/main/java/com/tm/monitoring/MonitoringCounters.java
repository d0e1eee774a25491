/*
 * Holds monitoring counters: package-visible ones that the record and set methods bump or
 * overwrite with the latest time or value, and public per-period counters that appendTo writes
 * into a report fragment and then resets for the next period.
 */
package com.tm.monitoring;

import com.tm.d.prefs.Preferences;
import com.tm.util.CodecUtils;

/**
 * Class for storing monitoring information
 * 
 */
public final class MonitoringCounters {
    long       uploadTime;
    long       uploadBytes;
    long       lastAudioTime;

    long       gpsFix;
    int        gpsAccuracy;
    int        wifiType;

    int        audioCount;

    int        netCount;
    long       netTime;
    long       peakTime;

    long       lastBearerTime;
    int        bearerCount;

    int        gpsCount;
    int        wifiCount;

    int        ticketCount;
    long       wifiTime;
    long       cellTime;
    int        cellCount;
    int        scanCount;
    int        lostCount;
    long       lostMs;
    int        signalCount;
    int        rssi;
    int        signalType;
    long       qosTime;
    int        cellType;
    public int drops;

    public long   pttStart = 0;
    public int    autoCount = 0;
    public int    retries = 0;
    public long   autoStart = 0;
    public int    mpCount = 0;

    /**
     * Appends the counters of the current period to the report and resets them
     */
    public final void appendTo(StringBuilder sb, long now, long nowa) {
        if (pttStart > 0) {
            // Whole seconds since the period began, e.g. now - pttStart of 90500 ms gives ptt{90};
            // pttStart is 0 before the first call, so ptt is omitted then.
            final int v = (int)((now - pttStart) / 1000);
            sb.append("ptt{" + v + "}");
        }

        final int p = (int)((nowa - autoStart) / 1000);
        // Adds the seconds elapsed since autoStart on the nowa clock to autoCount.
        sb.append("paut{" + (autoCount + p) + "}");

        sb.append("pars{" + retries + "}");

        sb.append("pdrs{" + drops + "}");

        sb.append("pmp{" + mpCount + "}");

        sb.append("plm{" + CodecUtils.formatTimeWithOffset(lostMs) + "}");

        sb.append("preb{" + Preferences.getRebootNumber() + "}");

        // The next period starts at the times passed in, which is why ptt appears from the second
        // call on.
        pttStart = now;
        autoStart = nowa;

        autoCount = 0;
        retries = 0;
        drops = 0;
        mpCount = 0;

        // The reboot number is reported once and then cleared.
        Preferences.setRebootNumber(0);
    }

    public final void recordCellChange(long time) {
        cellTime = time;
        cellCount++;
    }

    public final void setCellType(int value) {
        cellType = value;
    }

    public final void recordNetworkEvent() {
        netCount++;
    }

    public final void recordGpsFix(long time) {
        gpsFix = time;
        gpsCount++;
    }

    public final void setGpsAccuracy(int value) {
        gpsAccuracy = value;
    }

    public final void recordTicket() {
        ticketCount++;
    }

}
