// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.ChartData (library not served by any reachable registry):
// the x values and the data sets drawn over them.
package com.github.mikephil.charting.data;

import java.util.List;

public abstract class ChartData<D extends DataSet<?>> {
    private final List<String> xVals;
    private final List<D> dataSets;

    protected ChartData(List<String> xVals, List<D> dataSets) {
        this.xVals = xVals;
        this.dataSets = dataSets;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public List<D> getDataSets() {
        return dataSets;
    }
}
