/*
 * Plain holder for one snapshot of mobile network state. Code in the same package fills its
 * package-private fields directly, and the public getters expose a read-only subset.
 */
package com.tm.monitoring;

public final class CellInfo {
    /**
     * A separate com.tm.util.CellInfo created with each instance. getCounter returns this same
     * object.
     */
    com.tm.util.CellInfo counter = new com.tm.util.CellInfo();
    long timestamp;
    /**
     * @return the timestamp
     */
    public final long getTimestamp() {
        return timestamp;
    }
    /**
     * @return the counter
     */
    public final com.tm.util.CellInfo getCounter() {
        return counter;
    }
    int networkType;
    int signalLevel;
    String operatorName;
    int cellId;
    /**
     * @return the networkType
     */
    public final int getNetworkType() {
        return networkType;
    }
    /**
     * @return the signalLevel
     */
    public final int getSignalLevel() {
        return signalLevel;
    }
    /**
     * @return the operatorName
     */
    public final String getOperatorName() {
        return operatorName;
    }
    /**
     * @return the cellId
     */
    public final int getCellId() {
        return cellId;
    }
    /**
     * @return the lastUpdate
     */
    public final long getLastUpdate() {
        return lastUpdate;
    }
    long lastUpdate;
    int lac;
    int rssi;
    int mcc;
    int mnc;
    String simOperator;
    String apn;
    int dataState;
    int txBytes;
    int roamingState;
}
