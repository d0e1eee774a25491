/*
 * Turns cellular signal-strength callbacks into time-weighted samples: each callback after a
 * baseline credits the whole seconds since the previous callback to the new reading. Every sample
 * goes to the shared SignalStrengthTrace under a transmission-mode name, and to one of three
 * per-cell histogram maps picked by the active connection type, while newCellCounts counts moves
 * into each cell. writeHistograms serializes all four maps as nested braces text, writes it to a
 * file and empties them. Callbacks arrive only between startListening and stopListening, and both
 * reset the baseline.
 */
package com.tm.signal;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.tm.monitoring.CoreMediator;
import com.tm.util.CellSnapshot;
import com.tm.util.NetworkUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

public final class SignalStrengthRecorder extends PhoneStateListener {
    /**
     * Static and reassigned by every constructor, so getTrace returns null until a recorder has
     * been built.
     */
    private static SignalStrengthTrace trace;
    protected ConnectivityManager connectivityManager;
    /**
     * The three histogram maps are keyed by the CellSnapshot cell description, hold weights in
     * seconds, and are emptied by writeHistograms.
     */
    protected HashMap<String, SignalHistogram> mobileHistograms;
    protected HashMap<String, SignalHistogram> wifiHistograms;
    protected HashMap<String, SignalHistogram> offHistograms;
    /**
     * Counts how often each cell became the current one since the last flush.
     */
    protected HashMap<String, Integer> newCellCounts;
    protected TelephonyManager telephonyManager;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd.yyy HH:mm:ss.SSS");
    /**
     * True only while writeHistograms empties the maps; callbacks then update the baseline but
     * record nothing.
     */
    protected boolean flushing = false;
    /**
     * Re-entry guard: a callback arriving while another is being handled is dropped, and the
     * finally block always resets it.
     */
    protected boolean updating = false;
    protected long lastChangeTime = 0;
    protected SignalStrength lastSignal = null;
    protected Date lastFlush = new Date();
    /**
     * Empty, so the first cell seen after construction or a flush counts as a move into that cell.
     */
    protected String lastCellName = "";

    public SignalStrengthRecorder() {
        this.connectivityManager = (ConnectivityManager) CoreMediator.getContext().getSystemService("connectivity");
        this.telephonyManager = CoreMediator.getTelephonyManager();
        this.mobileHistograms = new HashMap<>(10);
        this.wifiHistograms = new HashMap<>(10);
        this.offHistograms = new HashMap<>(10);
        this.newCellCounts = new HashMap<>(10);
        trace = SignalStrengthTrace.getInstance();
    }

    public final void startListening() {
        // 256 is PhoneStateListener.LISTEN_SIGNAL_STRENGTHS; clearing the baseline makes the next
        // callback only seed timing, so time spent not listening is never credited.
        this.telephonyManager.listen(this, 256);
        this.lastChangeTime = 0;
        this.lastSignal = null;
    }

    public final void stopListening() {
        // 0 is LISTEN_NONE, which unregisters this listener.
        this.telephonyManager.listen(this, 0);
        this.lastChangeTime = 0;
        this.lastSignal = null;
    }

    @Override
    public final void onSignalStrengthsChanged(SignalStrength signalStrength) {
        try {
            long timestamp = System.currentTimeMillis();
            String str = "";
            if (this.updating) {
                return;
            }
            if (signalStrength == null) {
                return;
            }
            this.updating = true;
            int strength = NetworkUtils.getSignalStrengthDbm(signalStrength, this.telephonyManager.getNetworkType());
            NetworkInfo networkInfo = this.connectivityManager.getActiveNetworkInfo();
            String netName;
            // Type 0 is ConnectivityManager.TYPE_MOBILE. netName must be one of the five mode keys
            // of SignalStrengthTrace, because recordSample unboxes the mode's slope and throws
            // otherwise; str only picks the histogram map.
            if (networkInfo != null && networkInfo.getType() == 0) {
                netName = "mobile" + (networkInfo.getSubtypeName().equals("LTE") ? " LTE" : " GSM");
                str = "mobile";
            } else if (networkInfo != null && networkInfo.getType() == 1) {
                str = "wifi";
                if (NetworkUtils.isLte(this.telephonyManager.getNetworkType())) {
                    netName = "wifi LTE";
                } else if (!NetworkUtils.getNetworkTypeName(this.telephonyManager.getNetworkType()).equals("UNKNOWN")) {
                    netName = "wifi GSM";
                } else {
                    netName = "off";
                }
            } else {
                // No active network or another type leaves str empty, so histograms go to
                // offHistograms.
                netName = "off";
            }
            // A level of 99 forces the off mode for the trace only; str is unchanged, so the
            // histogram map still follows the connection type.
            if (strength == 99) {
                netName = "off";
            }
            // Records only when a baseline exists and no flush is running; the first callback
            // after start, stop or construction just sets the baseline below.
            if (!(this.lastSignal == null || lastChangeTime <= 0 || this.flushing)) {
                int delta;
                String cell = CellSnapshot.describeNetwork();
                // Elapsed milliseconds are truncated to whole seconds, e.g. 2,600 ms becomes 2, so
                // sub-second intervals add a weight of 0.
                int time = (int) (timestamp - this.lastChangeTime);
                time /= 1000;
                // The trace gets the level negated only when it lies between 1 and 139, is not 99,
                // and the network type is LTE: 85 on LTE gives -85, while the histograms below
                // keep 85.
                if (strength <= 0 || strength >= 140) {
                    delta = strength;
                } else {
                    delta = strength;
                    if (strength == 99) {
                        delta = strength;
                    } else if (NetworkUtils.isLte(this.telephonyManager.getNetworkType())) {
                        delta = strength * -1;
                    }
                }
                trace.recordSample(netName, time, delta);
                SignalHistogram h;
                // Each branch creates the cell's histogram on first use; the weight is the elapsed
                // seconds, so a histogram totals time per level.
                if (str.equals("mobile")) {
                    h = this.mobileHistograms.get(cell);
                    if (h == null) {
                        h = new SignalHistogram();
                        h.addSample(strength, time, timestamp);
                        this.mobileHistograms.put(cell, h);
                    } else {
                        h.addSample(strength, time, timestamp);
                    }
                } else if (str.equals("wifi")) {
                    h = this.wifiHistograms.get(cell);
                    if (h == null) {
                        h = new SignalHistogram();
                        h.addSample(strength, time, timestamp);
                        this.wifiHistograms.put(cell, h);
                    } else {
                        h.addSample(strength, time, timestamp);
                    }
                } else {
                    h = this.offHistograms.get(cell);
                    if (h == null) {
                        h = new SignalHistogram();
                        h.addSample(strength, time, timestamp);
                        this.offHistograms.put(cell, h);
                    } else {
                        h.addSample(strength, time, timestamp);
                    }
                }
                // Counts entries, not samples: cells A, A, B, A in a row give A=2 and B=1.
                if (!cell.equals(this.lastCellName)) {
                    if (this.newCellCounts.containsKey(cell)) {
                        this.newCellCounts.put(cell, Integer.valueOf(this.newCellCounts.get(cell).intValue() + 1));
                    } else {
                        this.newCellCounts.put(cell, Integer.valueOf(1));
                    }
                    this.lastCellName = cell;
                }
            }
            // Updated even when nothing was recorded, so the next interval starts here; if an
            // exception skips this, the next interval also spans the failed callback.
            this.lastSignal = signalStrength;
            this.lastChangeTime = timestamp;
        } catch (Exception e) {
            CoreMediator.logError(e);
        } finally {
            this.updating = false;
        }
    }

    public static SignalStrengthTrace getTrace() {
        return trace;
    }

    /**
     * Does nothing while all three histogram maps are empty, even if newCellCounts has entries.
     * Appends
     * SIGNALHISTO{version{1.1}CellsMobile{Size{n}{{{cell}histogram}...}}CellsWifi...CellsOff...CellsNew{Size{n}{{{cell}{count}}...}}}
     * to the caller's builder, in unspecified map order.
     */
    public final void writeHistograms(StringBuilder str) {
        if (!(this.mobileHistograms.isEmpty() && this.wifiHistograms.isEmpty() && this.offHistograms.isEmpty())) {
            str.append("SIGNALHISTO{version{1.1}");
            Set<String> keyset = this.mobileHistograms.keySet();
            str.append("CellsMobile{Size{" + keyset.size() + "}{");
            if (keyset != null) {
                for (String cell : keyset) {
                    str.append("{");
                    str.append("{" + cell + "}");
                    this.mobileHistograms.get(cell).appendTo(str);
                    str.append("}");
                }
            }
            str.append("}}");
            keyset = this.wifiHistograms.keySet();
            str.append("CellsWifi{Size{" + keyset.size() + "}{");
            if (keyset != null) {
                for (String cell2 : keyset) {
                    str.append("{");
                    str.append("{" + cell2 + "}");
                    this.wifiHistograms.get(cell2).appendTo(str);
                    str.append("}");
                }
            }
            str.append("}}");
            keyset = this.offHistograms.keySet();
            str.append("CellsOff{Size{" + keyset.size() + "}{");
            if (keyset != null) {
                for (String cell22 : keyset) {
                    str.append("{");
                    str.append("{" + cell22 + "}");
                    this.offHistograms.get(cell22).appendTo(str);
                    str.append("}");
                }
            }
            str.append("}}");
            keyset = this.newCellCounts.keySet();
            str.append("CellsNew{Size{" + keyset.size() + "}{");
            if (keyset != null) {
                for (String cell222 : keyset) {
                    str.append("{");
                    str.append("{" + cell222 + "}");
                    str.append("{" + this.newCellCounts.get(cell222) + "}");
                    str.append("}");
                }
            }
            str.append("}}");
            str.append("}");
            Date time = new Date();
            try {
                // Prints the whole builder, including any text it held before this call, to a
                // timestamped file, overwriting one of the same name; open or close failures are
                // ignored.
                FileOutputStream fout = new FileOutputStream(new File("/sdcard/rotm/signalstrength_map_toserver_" + new SimpleDateFormat("ddMMyyy_HH_mm_ss").format(time) + ".csv"), false);
                PrintWriter writer = new PrintWriter(fout);
                writer.print(str);
                writer.flush();
                try {
                    fout.close();
                } catch (IOException e) {
                }
            } catch (FileNotFoundException e2) {
            }
            // The maps are emptied whether or not the file was written, and lastCellName is reset
            // so the next cell seen counts as new.
            this.flushing = true;
            this.mobileHistograms.clear();
            this.wifiHistograms.clear();
            this.offHistograms.clear();
            this.newCellCounts.clear();
            this.lastCellName = "";
            this.lastFlush = new Date();
            this.flushing = false;
        }
    }
}
