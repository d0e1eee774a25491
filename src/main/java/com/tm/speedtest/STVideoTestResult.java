/*
 * Read-only view of a video playback test: timings, stall time, error text and sampled arrays.
 */
package com.tm.speedtest;

public interface STVideoTestResult {

    int getLoadTime();

    int getPosition();

    int getPlayTime();

    int getStallTime();

    int getVideoDuration();

    String getErrorMessage();

    int[] getBufferPercents();

    int[] getPositions();

    int[] getPrepareTimes();

    int[] getStartTimes();

}
