package com.tm.traffic;

public final class AppUsage {
    public String label;
    public long downloadBytes;
    public long uploadBytes;
    public int day;
}
