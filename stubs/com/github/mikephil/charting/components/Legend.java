// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Legend (library not served by any reachable
// registry); this stand-in's charts draw no legend, so disabling it changes nothing.
package com.github.mikephil.charting.components;

public class Legend {

    public void setEnabled(boolean enabled) {
    }
}
