/*
 * Four byte counters, mobile and Wi-Fi each split into download and upload, that grow through
 * addTraffic and can be duplicated with clone. A boolean passed to addTraffic chooses which pair
 * receives a download and upload amount.
 */
package com.tm.traffic;

import com.tm.util.CodecUtils;

public final class TrafficCounters implements Cloneable {
    protected long mobileDownload;
    protected long mobileUpload;
    protected long wifiDownload;
    protected long wifiUpload;

    /**
     * Object.clone copies the four long fields, so the copy's counters change independently of the
     * original; null is returned if cloning throws.
     */
    public final Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            new StringBuilder().append(this.getClass().getSimpleName()).append(".clone() failed: ").append(e.getMessage());
            return null;
        }
    }

    public TrafficCounters() {
        mobileDownload = 0L;
        mobileUpload = 0L;
        wifiDownload = 0L;
        wifiUpload = 0L;
    }

    public TrafficCounters(final long mobileDownload, final long mobileUpload,
                           final long wifiDownload, final long wifiUpload) {
        this.mobileDownload = mobileDownload;
        this.mobileUpload = mobileUpload;
        this.wifiDownload = wifiDownload;
        this.wifiUpload = wifiUpload;
    }

    /**
     * True when any counter is non-zero, including negative values.
     */
    protected final boolean hasTraffic() {
        return mobileDownload != 0L || mobileUpload != 0L
                || wifiDownload != 0L || wifiUpload != 0L;
    }

    /**
     * E.g. addTraffic(100, 20, true) raises mobileDownload by 100 and mobileUpload by 20 and
     * leaves the Wi-Fi pair unchanged.
     */
    protected final void addTraffic(final long download, final long upload,
                                    final boolean mobile) {
        if (mobile) {
            mobileDownload += download;
            mobileUpload += upload;
        } else {
            wifiDownload += download;
            wifiUpload += upload;
        }
    }


    public final String toString() {
        // Prints Wi-Fi down/up, then two spaces, then mobile down/up, each formatted by CodecUtils
        // with FormatMode.FIRST.
        return CodecUtils.formatBytes(wifiDownload, CodecUtils.FormatMode.FIRST) + "/" + CodecUtils.formatBytes(wifiUpload, CodecUtils.FormatMode.FIRST) + "  " + CodecUtils.formatBytes(mobileDownload, CodecUtils.FormatMode.FIRST) + "/" + CodecUtils.formatBytes(mobileUpload, CodecUtils.FormatMode.FIRST);
    }
}
