// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.XAxis (library not served by any reachable
// registry): its labels are drawn below the bars, every (space + 1)th one or fewer where they would overlap.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    private int spaceBetweenLabels = 4;

    public enum XAxisPosition {
        BOTTOM
    }

    public void setPosition(XAxisPosition position) {
    }

    public void setSpaceBetweenLabels(int characters) {
        spaceBetweenLabels = characters;
    }

    public int getSpaceBetweenLabels() {
        return spaceBetweenLabels;
    }
}
