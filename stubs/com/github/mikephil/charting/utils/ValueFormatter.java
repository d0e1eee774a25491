// Stand-in for MPAndroidChart's com.github.mikephil.charting.utils.ValueFormatter (library not served by any reachable registry).
package com.github.mikephil.charting.utils;

public interface ValueFormatter {

    String getFormattedValue(float value);
}
