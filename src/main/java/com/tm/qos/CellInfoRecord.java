/*
 * Captures one cell measurement (time, operator code, a flag, the cell location, cell id, signal
 * strength and network type) and renders it as an H{...} record. The constructor passes the
 * CellLocation to a new CellInfo through update and reads the GSM bit error rate once. The
 * SignalStrength itself is kept by reference and converted to text by NetworkUtils whenever
 * appendTo or getSignalDbm runs.
 */
package com.tm.qos;

import android.telephony.CellLocation;
import android.telephony.SignalStrength;

import com.tm.util.CellInfo;
import com.tm.util.CodecUtils;
import com.tm.util.DateFormatter;
import com.tm.util.NetworkUtils;

public final class CellInfoRecord {

    private long timestamp;
    private String mccMnc;
    /**
     * Written as 1 when true and 0 when false in the i{...} block.
     */
    private boolean flag;
    private CellInfo cellLocation;
    private int cellId;
    private SignalStrength signalStrength;
    /**
     * Null when no SignalStrength was given; the ber{} block is then omitted.
     */
    private Integer gsmBitErrorRate = null;
    private int networkType;

    public CellInfoRecord(long timestamp, String mccMnc, boolean flag, CellLocation cellLocation, int cellId, SignalStrength signalStrength, int networkType) {
        this.timestamp = timestamp;
        this.mccMnc = mccMnc;
        this.flag = flag;
        this.cellLocation = new CellInfo();
        this.cellLocation.update(cellLocation);
        this.cellId = cellId;
        this.signalStrength = signalStrength;
        this.gsmBitErrorRate = signalStrength != null ? signalStrength.getGsmBitErrorRate() : null;
        this.networkType = networkType;
    }

    @SuppressWarnings("deprecation")
    public final void appendTo(final StringBuilder output) {
        output.append("H{");
        final StringBuilder sbloc = new StringBuilder("i{");
        final StringBuilder v = new StringBuilder();
        v.append(CodecUtils.formatTimeWithOffset(timestamp) + "|");
        v.append(mccMnc);

        if (flag) {
            v.append("|1|");
        } else {
            v.append("|0|");
        }
        v.append(cellLocation.toString() + "|");
        v.append(cellId);

        output.append(sbloc.append(v).toString()).append("}");

        if (gsmBitErrorRate != null) {
            output.append("ber{" + gsmBitErrorRate.intValue() + "}");
        }

        if (signalStrength != null) {
            output.append(NetworkUtils.getSignalStrengthString(signalStrength, networkType).toString());
        }
        output.append("}");
    }

    /** @return the signal strength in dBm when the record was taken, 0 if unknown */
    final int getSignalDbm() {
        return signalStrength != null ? NetworkUtils.getSignalStrengthDbm(signalStrength, networkType) : 0;
    }

    @Override
    public final String toString() {
        final StringBuilder buf = new StringBuilder();
        buf.append("TimeStamp: ").append(DateFormatter.format(timestamp));
        buf.append(" MCC/MNC: ").append(mccMnc == null ? "NULL" : mccMnc);
        buf.append(" Cell: ").append(cellLocation == null ? "NULL" : cellLocation.toString());
        buf.append(" Signal: ").append(signalStrength == null ? "NULL" : signalStrength.toString());
        buf.append(" NetworkType: ").append(networkType);
        buf.append(" GsmBitErrorRate: ").append(gsmBitErrorRate);

        return buf.toString();
    }
}
