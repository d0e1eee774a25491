// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.DataSet (library not served by any reachable registry):
// entries with their colours; this stand-in's charts draw no value labels, so setDrawValues changes nothing.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<E extends Entry> {
    private final List<E> entries;
    private List<Integer> colors = new ArrayList<>();

    public DataSet(List<E> entries, String label) {
        this.entries = entries;
        colors.add(Color.rgb(140, 234, 255));
    }

    public List<E> getEntries() {
        return entries;
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    /** The colour of the entry at this position; the colours repeat when there are fewer than entries. */
    public int getColor(int position) {
        return colors.get(position % colors.size());
    }

    public void setDrawValues(boolean enabled) {
    }
}
