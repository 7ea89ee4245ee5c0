/*
 * Stand-in for MPAndroidChart (not served), under the obfuscated names the ECG SDK calls.
 * l is the data of a line chart (LineData): its x values and its data sets.
 */
package com.github.mikephil.charting.d;

import com.github.mikephil.charting.g.b.e;

import java.util.ArrayList;
import java.util.List;

public class l {
    private final List<String> xValues = new ArrayList<>();
    private final List<e> dataSets = new ArrayList<>();
    private int valueTextColor;

    public l() {
    }

    /** The data set at index, or null when there is none. */
    public e a(int index) {
        return index >= 0 && index < dataSets.size() ? dataSets.get(index) : null;
    }

    /** Adds a data set. */
    public void a(e set) {
        dataSets.add(set);
    }

    /** Adds an x value. */
    public void a(String xValue) {
        xValues.add(xValue);
    }

    /** Adds a point to the data set at setIndex, if there is one. */
    public void a(k entry, int setIndex) {
        e set = a(setIndex);
        if (set != null) {
            set.addEntry(entry);
        }
    }

    /** Value text colour of every set. */
    public void b(int color) {
        valueTextColor = color;
    }

    /** Number of x values. */
    public int m() {
        return xValues.size();
    }

    public List<e> getDataSets() {
        return dataSets;
    }

    /** Removes every x value and data set. */
    public void clearValues() {
        xValues.clear();
        dataSets.clear();
    }
}
