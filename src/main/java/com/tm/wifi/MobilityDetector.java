package com.tm.wifi;

import android.net.wifi.ScanResult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Estimates movement by comparing signal strengths per BSSID between the last two scans.
 */
public final class MobilityDetector {
    
    private final double    ln2         = Math.log(2); // logarithm
    private final int       minLevel    = 40;
    private final int       maxLevel    = 150;
    private HashMap<String, SignalEntry> previousEntries = null;    
    private HashMap<String, SignalEntry> currentEntries = null;
    private long apCount = 0;
    
    /**
     * Class constructor.
     * 
     * @param results a List<ScanResult> containing entries to be compared
     */
    public MobilityDetector(List<ScanResult> results) {
        currentEntries = new HashMap<>();
        // With a non-null list, the constructor's empty map becomes the previous scan here. A
        // divergence taken before the first update therefore compares every AP against the default
        // 150.
        rotateScan(results);
    }
    
    /**
     * Wrapper method which only re-exposes rotateScan() in a more readable manner.
     * 
     * @param results a List<ScanResult>
     */
    public final void update(List<ScanResult> results) {
        rotateScan(results);
    }
    
    /**
     * Stores the list of current entries as the list of previous entries, then updates the list of current entries.
     * 
     * @param results a List<ScanResult> containing entries to be compared
     */
    private void rotateScan(List<ScanResult> results) {
        // A null list leaves both scans unchanged.
        if (results != null) {
            // remove old reference to previous entries
            this.previousEntries = null;
            // make a copy of current entries and store that copy as previous entries
            HashMap<String, SignalEntry> p = null;
            if (this.currentEntries != null) {
                p = new HashMap<>();
                for (String bssid : this.currentEntries.keySet()) {
                    p.put(bssid, new SignalEntry(bssid, this.currentEntries.get(bssid).getSignal())) ;
                }
            }
            this.previousEntries = p;
            // reset current entries
            this.currentEntries = null;
            this.currentEntries = new HashMap<>();
            // fill current entries
            for (ScanResult result: results) {
                // Levels are stored as absolute values clamped to [40, 150]. A BSSID seen twice in
                // one scan keeps its last entry.
                this.currentEntries.put(result.BSSID, new SignalEntry(result.BSSID, Math.abs(result.level)));
            }
            apCount = this.currentEntries.size();
        }
    }

    /**
     * 
     * @return scaled symmetric divergence of the current signal distribution from the previous one
     */
    private long computeDivergence() {
        long x;
        if (currentEntries == null) {
            x = 0;
        } else if (previousEntries == null) {
            x = 0;
        } else {
            // -- union of all BSSIDs from both lists -- //
            // get BSSIDs from previous and current entries
            Set<String> previousBSSID = previousEntries.keySet();
            Set<String> currentBSSID = currentEntries.keySet();
            // add BSSIDs from the previous set, then the missing ones from the current set
            HashSet<String> bssids = new HashSet<>();
            for (String entry : previousBSSID) {
                bssids.add(entry);
            }
            for (String entry : currentBSSID) {
                if (!bssids.contains(entry))
                    bssids.add(entry);
            }
            // make copies of the current entries and the previous entries
            HashMap<String, SignalEntry> copyCurrent = new HashMap<>(bssids.size());
            HashMap<String, SignalEntry> copyPrevious = new HashMap<>(bssids.size());

            // A BSSID found in only one scan gets 150, the weakest level, on the other side.
            for (String bssid : bssids) {
                // fill the missing values for the current set in the first set 
                if (currentEntries.keySet().contains(bssid)) {
                    copyCurrent.put(bssid, new SignalEntry(bssid, currentEntries.get(bssid).getSignal()));
                } else {
                    // add the current bssid to the first set, leaving the signal to it's default (worst) value
                    copyCurrent.put(bssid, new SignalEntry(bssid));
                }
                // fill the missing values for the previous set in the second set 
                if (previousEntries.keySet().contains(bssid)) {
                    copyPrevious.put(bssid, new SignalEntry(bssid, previousEntries.get(bssid).getSignal()));
                } else {
                    // add the current bssid to the second set, leaving the signal to it's default (worst) value
                    copyPrevious.put(bssid, new SignalEntry(bssid));
                }
            }
            
            int n = copyCurrent.size();
            
            if (n != copyPrevious.size()) {
                x = 0;
            } else {
                // -- compute scaled symmetric distance -- //
                double d = 0;
                for (String bssid : copyCurrent.keySet()) {
                    // compute the probabilities
                    double c = (double) minLevel / copyCurrent.get(bssid).getSignal();
                    double l = (double) minLevel / copyPrevious.get(bssid).getSignal();
                    double m = (c + l) / 2;
                    // add to the divergence
                    d += ((c * (Math.log(c / m) / this.ln2)) + (l * (Math.log(l / m) / this.ln2)));
                }
                // With no BSSID in either scan, n is 0, d / n is NaN and Math.round returns 0.
                d = d / n;
                // Scaled by 2000, e.g. an average of 0.02 gives 40. getProbability maps that to
                // (0.02 - 0.01) / 0.03, which rounds to 33 percent. A divergence of 20 or less
                // gives 0, and 80 or more gives 100.
                x = Math.round(d * 2000.0D);
            }
        }
        return x;
    }
        
    /**
     * 
     * @return divergence probability compared to a threshold
     */
    public final long getProbability() {
        // remap the divergence from the range [1%, 4%] to [0-1]
        double x = (((double) this.computeDivergence() / 2000.0D) - 0.01D) / 0.03D;
        // cut off values outside (0-1)
        x = (x < 0) ? 0 : ((x > 1) ? 1 : x);
        // return rounded percentage
        return Math.round(x * 100);
    }
    
    /**
     * 
     * @return a string summary including the total number of registered access points and the divergence, capped at 255
     */
    public final String getSummary() {
        String count = Long.toHexString(this.apCount);
        long divergence = this.computeDivergence();
        // Both numbers are hex, e.g. 12 APs and a divergence of 300 give "|c|ff". The divergence
        // is recomputed on each call.
        return "|" + count 
                + "|" + Long.toHexString((divergence > 255) ? 255 : divergence);
    }
    
    /**
     * Convenience class for storing signal levels linked to them unique BSSID.
     * 
     * @special-purpose a normalized version of the signal levels is used in divergence computation 
     */
    private final class SignalEntry {
        
        private String bssid;
        private int signal;
        private final int maxSignal = 150;
        
        /**
         * Constructs a SignalEntry object with the given BSSID and the worst signal value.
         * 
         * @param bssid a {@link String} containing the unique BSSID 
         */
        public SignalEntry(final String bssid) {
            this.bssid = bssid;
            this.signal = maxSignal;
        }
        
        /**
         * Constructs a SignalEntry with the given BSSID and the corresponding signal.
         * 
         * @param bssid a {@link String} containing the unique BSSID
         * @param signal an {@link Integer} containing the absolute received signal level
         */
        public SignalEntry(final String bssid, final int signal) {
            this.bssid = bssid;
            // check the signal value against
            if (signal < minLevel) {
                // if outside the bounds, use one of the bounds
                this.signal = minLevel;
            } else if (signal > maxLevel) {
                // if outside the bounds, use one of the bounds
                this.signal = maxLevel;
            } else {
                this.signal = signal;
            }
        }
        
        /**
         * 
         * @return the normalized version of the signal level associated with this SignalEntry
         */
        public final int getSignal() {
            return this.signal;
        }
        
        @Override
        public final String toString() {
            StringBuilder b = new StringBuilder();
            String toX = "";
            // Entries at the default 150 or without a BSSID render as an empty string.
            if (bssid != null && signal != maxSignal) {
                b.append(bssid);
                b.append("#" + signal + "#");
                toX = b.toString();
            }
            return toX;
        }
    }
}
