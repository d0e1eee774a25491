/*
 * Orders scan results by signal level, strongest first. A null second argument ranks after a
 * non-null first, and a null first argument always returns -1.
 */
package com.tm.wifi;

import android.net.wifi.ScanResult;

import java.util.Comparator;

public final class WifiSignalComparator implements Comparator {

    @Override
    public final int compare(Object bObj, Object oObj) {
        ScanResult b = (ScanResult) bObj;
        ScanResult o = (ScanResult) oObj;

        int ret = -1;

        if (b != null) {
            if (o == null) {
                ret = 1;
            } else if (b.level > o.level) {
                ret = -1;
            } else if (b.level == o.level) {
                ret = 0;
            } else {
                ret = 1;
            }
        }

        return ret;
    }

}
