/*
 * Plain holder of four byte counters: mobile and Wi-Fi, download and upload.
 */
package com.tm.traffic;

public final class TrafficTotals {
    public long wifiDownload;
    public long mobileUpload;
    public long mobileDownload;
    public long wifiUpload;
}
