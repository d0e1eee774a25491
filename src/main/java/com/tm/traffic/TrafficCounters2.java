package com.tm.traffic;

/**
 * This is present to store intermediate information while collecting traffic data
 */
public final class TrafficCounters2 {
    // Counters
    long mobileRxBytes;
    long mobileTxBytes;
    long wifiRxBytes;
    long wifiTxBytes;
    protected int kind;

    // Statuses
    private int mode;
    private int state;

    /**
     * Add bytes to the tracker (mobile or wifi)
     *
     * @param rxBytes Number of bytes download
     * @param txBytes Number of bytes upload
     * @param mobile  True if for mobile network
     */
    protected final void addBytes(long rxBytes, long txBytes, boolean mobile) {
        // Each call adds to the running totals for one network only; nothing in this class resets
        // the counters.
        if (mobile) {
            mobileRxBytes += rxBytes;
            mobileTxBytes += txBytes;
        } else {
            wifiRxBytes += rxBytes;
            wifiTxBytes += txBytes;
        }
    }

    /**
     * Download plus upload in bytes; the sum is computed as long and widened to double only on
     * return.
     */
    public final double getMobileTotal() {
        return mobileRxBytes + mobileTxBytes;
    }

    public final double getWifiTotal() {
        return wifiRxBytes + wifiTxBytes;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final void setState(int state) {
        this.state = state;
    }

    /**
     * Add the status from tracked counters.
     */
    protected final void accumulate(TrafficCounters trafficCounters) {
        // Adds another tracker's totals into this one, per network: download goes to Rx and upload
        // to Tx.
        this.mobileRxBytes += trafficCounters.mobileDownload;
        this.mobileTxBytes += trafficCounters.mobileUpload;
        this.wifiRxBytes += trafficCounters.wifiDownload;
        this.wifiTxBytes += trafficCounters.wifiUpload;
    }

    protected static final class TrafficType {
        public static final int MOBILE = 1;

        public static final int WIFI = 2;

        public static final int ROAMING = 3;

        public static final int BACKGROUND = 4;

        public static final int FOREGROUND = 5;

        public static final int TOTAL = 6;

        private static final int[] VALUES = {
                MOBILE, WIFI, ROAMING, BACKGROUND, FOREGROUND, TOTAL
        };

        protected TrafficType() {
            // Do nothing
        }
    }
}
