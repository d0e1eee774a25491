/*
 * Per-app, per-day row: label, mobile and Wi-Fi bytes, day of year.
 */
package com.tm.traffic;

public final class AppUsage {
    public String label;
    public long mobileBytes;
    public long wifiBytes;
    public int day;
}
