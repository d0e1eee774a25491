/*
 * Singleton that scores connection quality per transmission mode: mobile GSM, mobile LTE, wifi
 * GSM, wifi LTE or off. Each mode keeps a time total in seconds and a quality total, the sum of
 * seconds times a logistic weight of the level using the mode's slope and offset. Loading rebuilds
 * these totals from the SignalStrength table, at construction and then every two hours through the
 * Handler, and recordSample adds live samples to them and to recentHistograms. For storage,
 * isReady turns recentHistograms into pendingEntries, and writeTo inserts and clears them, or
 * flush discards them.
 */
package com.tm.signal;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.tm.monitoring.CoreMediator;
import com.tm.util.IDBSerialization;
import com.tm.util.NetworkConfig;
import com.tm.util.StatsDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public final class SignalStrengthTrace implements Handler.Callback, IDBSerialization {
    private static SignalStrengthTrace instance;
    private static OnVariableChangedListener listener;
    /**
     * Handler(Callback) binds to the Looper of the thread running the constructor, so the first
     * getInstance call must come from a thread with a Looper.
     */
    private final Handler handler = new Handler(this);
    private final int initialCount = 0;
    // Interval between reloads of the stored histograms (two hours).
    private final long retentionMillis = 7200000L;
    protected HashMap<String, Double> offsets;
    /**
     * Totals per mode, reset to zero on every load and then grown by recordSample until the next
     * load.
     */
    protected HashMap<String, Double> qualityByMode;
    protected HashMap<String, Double> timeByMode;
    /**
     * stored holds database rows of the last 48 hours; recent holds live samples not yet written,
     * weighted in seconds.
     */
    protected HashMap<String, SignalHistogram> storedHistograms;
    protected HashMap<String, SignalHistogram> recentHistograms;
    /**
     * Null except between isReady and the following writeTo or flush.
     */
    private List<SignalEntity> pendingEntries = null;
    /**
     * Keyed by the same five mode names as offsets; recordSample and computeQuality unbox these
     * values, so any other mode name throws.
     */
    protected HashMap<String, Double> slopes;

    private SignalStrengthTrace() {
        slopes = new HashMap<>(5);
        slopes.put("mobile GSM", -0.2);
        slopes.put("mobile LTE", -0.17);
        slopes.put("wifi GSM", -0.2);
        slopes.put("wifi LTE", -0.17);
        slopes.put("off", 0.0);
        offsets = new HashMap<>(5);
        offsets.put("mobile GSM", -19.0);
        offsets.put("mobile LTE", -18.0);
        offsets.put("wifi GSM", -19.0);
        offsets.put("wifi LTE", -18.0);
        offsets.put("off", 0.0);
        storedHistograms = new HashMap<>(3);
        recentHistograms = new HashMap<>(3);
        loadHistograms();
        // Starts the reload loop: message 0 fires after the interval and handleMessage re-arms it.
        handler.sendEmptyMessageDelayed(0, retentionMillis);
    }

    @Override
    public final boolean handleMessage(Message msg) {
        try {
            // Only message 0 is handled; returning false lets Handler.handleMessage run as well.
            switch (msg.what) {
                case 0:
                    loadHistograms();
                    handler.sendEmptyMessageDelayed(0, retentionMillis);
                    break;
            }
        } catch (Exception e) {
            CoreMediator.logError(e);
        }
        return false;
    }

    @Override
    public final boolean isReady() {
        // Always ready: builds a fresh list from recentHistograms, so rows queued by an earlier
        // isReady without writeTo are replaced.
        pendingEntries = new ArrayList<>();
        queueForUpload();
        return true;
    }

    @Override
    public final void flush() {
        // Drops queued rows but keeps recentHistograms, so the same samples are queued again at
        // the next isReady.
        pendingEntries = null;
    }

    public static SignalStrengthTrace getInstance() {
        // Created on first call; that call also runs the database load and schedules the reload.
        if (instance == null) {
            instance = new SignalStrengthTrace();
        }
        return instance;
    }

    // Rebuilds the stored histograms from the samples of the last 48 hours.
    private void loadHistograms() {
        // Cleared first, so a failed query leaves no stored histograms and every total zero.
        storedHistograms.clear();
        StatsDatabase db = CoreMediator.getSpeedTestStore();
        try {
            HashMap<String, SignalHistogram> temp = storedHistograms;
            long cutoffDate = System.currentTimeMillis() - 172800000L;
            Cursor cursor = null;
            try {
                // Columns 0 to 3 are read as date, id, strength and count, matching the
                // SignalEntity constructor order.
                cursor = db.query("SignalStrength", null, "date >= ?", new String[]{String.valueOf(cutoffDate)}, null);
                if (cursor.moveToFirst()) {
                    do {
                        String m;
                        SignalEntity se = new SignalEntity(Long.parseLong(cursor.getString(0)), Integer.parseInt(cursor.getString(1)), Integer.parseInt(cursor.getString(2)), Integer.parseInt(cursor.getString(3)));
                        new StringBuilder("load SignalEntity:   ").append(se.toString());
                        // Ids 1 to 4 map to named modes; any other id, including the 0 that
                        // queueForUpload writes for off, maps to off.
                        if (se.getId() == 1) {
                            m = "mobile GSM";
                        } else if (se.getId() == 2) {
                            m = "mobile LTE";
                        } else if (se.getId() == 3) {
                            m = "wifi GSM";
                        } else if (se.getId() == 4) {
                            m = "wifi LTE";
                        } else {
                            m = "off";
                        }
                        SignalHistogram h = temp.get(m);
                        if (h == null) {
                            h = new SignalHistogram();
                            // Rows sharing mode and level sum their counts; the timestamp 0 only
                            // sets lastUpdate.
                            h.addSample(se.getStrength(), se.getCount(), 0L);
                            temp.put(m, h);
                        } else {
                            h.addSample(se.getStrength(), se.getCount(), 0L);
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                CoreMediator.logError(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            CoreMediator.logError(e);
        }
        // All five modes get zero entries before computeQuality, because recordSample only adds to
        // modes already present.
        this.qualityByMode = new HashMap<>(5);
        this.qualityByMode.put("mobile GSM", 0.0);
        this.qualityByMode.put("mobile LTE", 0.0);
        this.qualityByMode.put("wifi GSM", 0.0);
        this.qualityByMode.put("wifi LTE", 0.0);
        this.qualityByMode.put("off", 0.0);
        this.timeByMode = new HashMap<>(5);
        this.timeByMode.put("mobile GSM", 0.0);
        this.timeByMode.put("mobile LTE", 0.0);
        this.timeByMode.put("wifi GSM", 0.0);
        this.timeByMode.put("wifi LTE", 0.0);
        this.timeByMode.put("off", 0.0);
        computeQuality();
    }

    private void computeQuality() {
        // Per stored mode, time is the sum of counts and quality the sum of count times weight,
        // with off adding time only; e.g. 10 s at -100 on mobile LTE adds 10 to time and about
        // 7.31 to quality.
        if (storedHistograms != null || !storedHistograms.isEmpty()) {
            Set<String> modeSet = storedHistograms.keySet();
            if (modeSet != null) {
                for (String mode2 : modeSet) {
                    double time = 0.0d;
                    double quality = 0.0d;
                    double s = slopes.get(mode2).doubleValue();
                    double o = offsets.get(mode2).doubleValue();
                    Set<Integer> cellSet = storedHistograms.get(mode2).counts.keySet();
                    if (cellSet != null) {
                        for (Integer level : cellSet) {
                            int f = storedHistograms.get(mode2).counts.get(level).intValue();
                            time += (double) f;
                            if (mode2.equals("off")) {
                                quality += 0.0d;
                            } else {
                                quality += ((double) f) * sigmoid(level.intValue(), s, o);
                            }
                            new StringBuilder("SignalLevel ").append(level).append(" [dBm] occurs ").append(f).append(" [s].");
                        }
                    }
                    this.qualityByMode.put(mode2, quality);
                    this.timeByMode.put(mode2, time);
                }
            }
        }
    }

    /**
     * Needs a mode with slope and offset keys, or unboxing throws before any total changes. E.g.
     * wifi GSM, 30 s at -95 adds 15 to quality and 30 to time, and adds 30 to level -95 in
     * recentHistograms.
     */
    public final void recordSample(String mode, int time, int strength) {
        double t = (double) time;
        double s = slopes.get(mode).doubleValue();
        double o = offsets.get(mode).doubleValue();
        Double value = this.qualityByMode.get(mode);
        if (value != null && !mode.equals("off")) {
            this.qualityByMode.put(mode, value.doubleValue() + (sigmoid(strength, s, o) * t));
        }
        Double value2 = this.timeByMode.get(mode);
        if (value2 != null) {
            this.timeByMode.put(mode, value2.doubleValue() + t);
        }
        SignalHistogram h = recentHistograms.get(mode);
        if (h == null) {
            h = new SignalHistogram();
            h.addSample(strength, time, 0L);
            recentHistograms.put(mode, h);
        } else {
            h.addSample(strength, time, 0L);
        }
        if (listener != null) {
            Double mq = Double.valueOf(0.0d);
            Double mt = Double.valueOf(0.0d);
            Set<String> modeSet = this.timeByMode.keySet();
            if (modeSet != null) {
                for (String m : modeSet) {
                    new StringBuilder("Transmission mode: ").append(m).append("|| QoNC: ").append(this.qualityByMode.get(m)).append("|| Time: ").append(this.timeByMode.get(m));
                    mq = Double.valueOf(mq.doubleValue() + this.qualityByMode.get(m).doubleValue());
                    mt = Double.valueOf(mt.doubleValue() + this.timeByMode.get(m).doubleValue());
                }
            }
            if (mt.doubleValue() > 1.0E-5d) {
                Double.valueOf((mq.doubleValue() * 100.0d) / mt.doubleValue());
            }
            if (mt.doubleValue() == this.timeByMode.get("off").doubleValue() && mq.doubleValue() == 0.0d) {
                Double.valueOf(-99.0d);
            }
            NetworkConfig.getInstance();
        }
    }

    // Logistic weight of a signal level for the given slope and offset.
    private static double sigmoid(int level, double slope, double offset) {
        // Computes 1/(e^(level*slope+offset)+1); with slope -0.2 and offset -19, -95 gives
        // exponent 0 and weight 0.5, -60 about 0.999 and -120 about 0.007, so stronger levels
        // approach 1.
        return 1.0d / ((Math.exp(((double) level) * slope + offset) * 1.0d) + 1.0d);
    }

    @Override
    public final void writeTo(StatsDatabase db) {
        // Acts only after isReady and when rows are queued: rows older than five days are deleted
        // first, a failure there is logged and insertion still runs, and clear empties the queue
        // and recentHistograms after a successful insert. The finally block nulls the queue either
        // way, so after a failed insert the samples stay in recentHistograms for the next isReady.
        if (pendingEntries != null) {
            try {
                if (pendingEntries != null) {
                    if (pendingEntries.size() > 0) {
                        try {
                            db.deleteSignalStrengthBefore(System.currentTimeMillis() - 432000000L);
                        } catch (Exception e) {
                            CoreMediator.logError(e);
                        }
                        db.insertSignalStrengths(pendingEntries);
                        clear();
                    }
                }
            } catch (Exception e2) {
                CoreMediator.logError(e2);
            } finally {
                pendingEntries = null;
            }
        }
    }

    private void queueForUpload() {
        // Turns each mode and level of recentHistograms into one row stamped now, with ids 1 to 4
        // for the named modes, 0 for off, and the count in seconds; requires pendingEntries
        // non-null, which isReady ensures.
        int id;
        Set<String> keyset = recentHistograms.keySet();
        if (keyset != null) {
            for (String m : keyset) {
                if (m.equals("mobile GSM")) {
                    id = 1;
                } else if (m.equals("mobile LTE")) {
                    id = 2;
                } else if (m.equals("wifi GSM")) {
                    id = 3;
                } else if (m.equals("wifi LTE")) {
                    id = 4;
                } else {
                    id = 0;
                }
                Set<Integer> set = recentHistograms.get(m).counts.keySet();
                if (set != null) {
                    for (Integer level : set) {
                        SignalEntity se = new SignalEntity(System.currentTimeMillis(), id, level.intValue(), recentHistograms.get(m).counts.get(level).intValue());
                        pendingEntries.add(se);
                    }
                }
            }
        }
    }

    public final void clear() {
        // The null checks allow calling this when nothing is queued.
        if (pendingEntries != null) {
            pendingEntries.clear();
        }
        if (recentHistograms != null) {
            recentHistograms.clear();
        }
    }

    public interface OnVariableChangedListener {
    }
}
