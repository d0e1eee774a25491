// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.Entry (library not served by any reachable registry):
// a value at an index of the x values.
package com.github.mikephil.charting.data;

public class Entry {
    private final float val;
    private final int xIndex;

    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }
}
