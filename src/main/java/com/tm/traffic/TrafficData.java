package com.tm.traffic;

/**
 * A simple data object to get in & out the stats data
 */
public final class TrafficData {
    public long mobileRx;
    public long mobileTx;
    public long wifiRx;
    public long wifiTx;

    public final void copyFrom(TrafficData other) {
        mobileRx = other.mobileRx;
        mobileTx = other.mobileTx;
        wifiRx = other.wifiRx;
        wifiTx = other.wifiTx;
    }

    /**
     * Adds each field of other into this object; copyFrom above overwrites instead of adding.
     */
    public final void add(TrafficData other) {
        mobileRx += other.mobileRx;
        mobileTx += other.mobileTx;
        wifiRx += other.wifiRx;
        wifiTx += other.wifiTx;
    }
}
