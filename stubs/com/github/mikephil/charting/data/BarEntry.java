// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.BarEntry (library not served by any reachable registry).
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float val, int xIndex) {
        super(val, xIndex);
    }
}
