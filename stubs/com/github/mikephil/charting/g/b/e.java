/*
 * Stand-in for MPAndroidChart (not served), under the obfuscated names the ECG SDK calls.
 * e is a line data set as the chart data holds it (ILineDataSet); the members are the ones the
 * stand-in chart needs to keep and draw it.
 */
package com.github.mikephil.charting.g.b;

import com.github.mikephil.charting.d.k;

import java.util.List;

public interface e {
    void addEntry(k entry);

    List<k> getEntries();

    int getColor();

    float getLineWidth();
}
