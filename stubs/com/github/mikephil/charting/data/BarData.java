// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.BarData (library not served by any reachable registry).
package com.github.mikephil.charting.data;

import java.util.List;

public class BarData extends ChartData<BarDataSet> {

    public BarData(List<String> xVals, List<BarDataSet> dataSets) {
        super(xVals, dataSets);
    }
}
