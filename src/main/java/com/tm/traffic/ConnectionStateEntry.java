package com.tm.traffic;

/**
 * Entry in change trace for data connection state changes.
 */
public final class ConnectionStateEntry {
    /**
     * timestamp
     */
    private long timestamp;

    /**
     * connection state
     */
    private int state;

    /**
     * @see com.tm.util.NetworkUtils#getMobileDataState()
     */
    private int networkType;

    /**
     * 1 for the first entry recorded by a tracer instance, else 0
     */
    private int subtype;

    /**
     * @return the timestamp
     */
    public final long getTimestamp() {
        // DataConnectionTracer stores these fields as "timestamp|state|networkType|subtype" and
        // reads them back in the same order. Adding a field means changing both its save and load
        // code.
        return timestamp;
    }

    /**
     * @param timestamp the timestamp to set
     */
    public final void setTimestamp(long timestamp) {
        // DataConnectionTracer sets this from System.currentTimeMillis, in milliseconds.
        this.timestamp = timestamp;
    }

    /**
     * @return the state
     */
    public final int getState() {
        return state;
    }

    /**
     * @param state the state to set
     */
    public final void setState(int state) {
        this.state = state;
    }

    /**
     * @return the networkType
     */
    public final int getNetworkType() {
        return networkType;
    }

    /**
     * @param networkType the networkType to set
     */
    public final void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    /**
     * @return the subtype
     */
    public final int getSubtype() {
        return subtype;
    }

    /**
     * @param subtype the subtype to set
     */
    public final void setSubtype(int subtype) {
        this.subtype = subtype;
    }
}
