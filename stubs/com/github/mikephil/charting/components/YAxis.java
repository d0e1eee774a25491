// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.YAxis (library not served by any reachable
// registry): the value range, its labels and the limit lines drawn across it.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public class YAxis extends AxisBase {
    private final List<LimitLine> limitLines = new ArrayList<>();
    private ValueFormatter valueFormatter;
    private float axisMinValue = Float.NaN;
    private float axisMaxValue = Float.NaN;
    private boolean startAtZero = true;

    public enum AxisDependency {
        LEFT
    }

    public void addLimitLine(LimitLine line) {
        limitLines.add(line);
    }

    public void removeAllLimitLines() {
        limitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public String getFormattedLabel(float value) {
        return valueFormatter != null ? valueFormatter.getFormattedValue(value) : String.valueOf(value);
    }

    public void setAxisMinValue(float min) {
        axisMinValue = min;
    }

    public void setAxisMaxValue(float max) {
        axisMaxValue = max;
    }

    public void setStartAtZero(boolean startAtZero) {
        this.startAtZero = startAtZero;
    }

    /** The lowest value shown: the one set, else zero or the data's lowest. */
    public float getAxisMin(float dataMin) {
        if (!Float.isNaN(axisMinValue)) {
            return axisMinValue;
        }
        return startAtZero ? Math.min(0f, dataMin) : dataMin;
    }

    /** The highest value shown: the one set, else the data's highest. */
    public float getAxisMax(float dataMax) {
        return Float.isNaN(axisMaxValue) ? dataMax : axisMaxValue;
    }
}
