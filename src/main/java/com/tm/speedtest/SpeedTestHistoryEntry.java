/*
 * Adds speed test values to a ROSTHistoryEntry as private fields with plain getters and setters.
 * The values are ICMP and HTTP ping average, maximum and standard deviation, upload and download
 * sizes, a website URL with its size and time, and three feedback values. Setters store values
 * exactly as given, with no checks or conversions.
 */
package com.tm.speedtest;

import com.tm.stlib.ROSTHistoryEntry;

/**
 * History entry for speed test results.
 */
public final class SpeedTestHistoryEntry extends ROSTHistoryEntry {
    /**
     * The six ping statistics are doubles that default to 0.0.
     */
    private double icmpPingAvg;
    private double icmpPingMax;
    private double icmpPingStdDev;
    private double httpPingAvg;
    private double httpPingMax;
    private double httpPingStdDev;
    /**
     * Sizes and website time are ints defaulting to 0, and the code attaches no unit to them.
     */
    private int uploadSize;
    /**
     * Starts as an empty string, so getWebsiteUrl returns non-null until a null is set.
     */
    private String websiteUrl = "";
    private int websiteSize;
    private int websiteTime;
    /**
     * The feedback fields start at 0, the same as the Java default for an int.
     */
    private int downloadFeedback = 0;
    private int uploadFeedback = 0;
    private int pingFeedback = 0;
    private int downloadSize;

    public final int getDownloadSize() {
        return downloadSize;
    }

    public final void setDownloadSize(int value) {
        downloadSize = value;
    }

    public final int getUploadSize() {
        return uploadSize;
    }

    public final void setUploadSize(int value) {
        uploadSize = value;
    }

    public final String getWebsiteUrl() {
        return websiteUrl;
    }

    public final void setWebsiteUrl(String value) {
        websiteUrl = value;
    }

    public final int getWebsiteSize() {
        return websiteSize;
    }

    public final void setWebsiteSize(int value) {
        websiteSize = value;
    }

    public final int getWebsiteTime() {
        return websiteTime;
    }

    public final void setWebsiteTime(int value) {
        websiteTime = value;
    }

    public final int getDownloadFeedback() {
        return downloadFeedback;
    }

    public final void setDownloadFeedback(int value) {
        downloadFeedback = value;
    }

    public final int getUploadFeedback() {
        return uploadFeedback;
    }

    public final void setUploadFeedback(int value) {
        uploadFeedback = value;
    }

    public final void setPingFeedback(int value) {
        pingFeedback = value;
    }

    public final int getPingFeedback() {
        return pingFeedback;
    }

    public final double getIcmpPingAvg() {
        return icmpPingAvg;
    }

    public final void setIcmpPingAvg(double value) {
        icmpPingAvg = value;
    }

    public final double getIcmpPingMax() {
        return icmpPingMax;
    }

    public final void setIcmpPingMax(double value) {
        icmpPingMax = value;
    }

    public final double getIcmpPingStdDev() {
        return icmpPingStdDev;
    }

    public final void setIcmpPingStdDev(double value) {
        icmpPingStdDev = value;
    }

    public final double getHttpPingAvg() {
        return httpPingAvg;
    }

    public final void setHttpPingAvg(double value) {
        httpPingAvg = value;
    }

    public final double getHttpPingMax() {
        return httpPingMax;
    }

    public final void setHttpPingMax(double value) {
        httpPingMax = value;
    }

    public final double getHttpPingStdDev() {
        return httpPingStdDev;
    }

    public final void setHttpPingStdDev(double value) {
        httpPingStdDev = value;
    }
}
