// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.PieDataSet (library not served by any reachable registry);
// this stand-in's pie draws its slices without gaps and selects none, so the two setters change nothing.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet extends DataSet<Entry> {

    public PieDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setSliceSpace(float degrees) {
    }

    public void setSelectionShift(float shift) {
    }
}
