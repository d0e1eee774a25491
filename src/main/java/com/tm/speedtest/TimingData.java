/*
 * Two parallel ten-slot arrays of start and end times, with a count starting at 0.
 */
package com.tm.speedtest;

public final class TimingData {
    long[] startTimes;
    long[] endTimes;
    int count;

    public TimingData() {
        this.startTimes = new long[10];
        this.endTimes = new long[10];
    }
}
