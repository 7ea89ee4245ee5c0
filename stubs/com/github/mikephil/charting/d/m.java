/*
 * Stand-in for MPAndroidChart (not served), under the obfuscated names the ECG SDK calls.
 * m is a line data set (LineDataSet): its points and the colour and width it is drawn with.
 * The other settings are kept but not drawn.
 */
package com.github.mikephil.charting.d;

import com.github.mikephil.charting.c.g;
import com.github.mikephil.charting.g.b.e;

import java.util.ArrayList;
import java.util.List;

public class m implements e {
    private final List<k> entries;
    private final String label;
    private g.a axisDependency = g.a.LEFT;
    private int color = 0xFF000000;
    private float lineWidth = 1f;
    private boolean drawCircles = true;
    private int highlightColor;
    private int fillColor;
    private int valueTextColor;
    private float valueTextSize;
    private boolean drawValues = true;

    public m(List<k> entries, String label) {
        this.entries = entries != null ? entries : new ArrayList<k>();
        this.label = label;
    }

    /** Axis the set is drawn against. */
    public void a(g.a dependency) {
        axisDependency = dependency;
    }

    /** Line colour. */
    public void c(int color) {
        this.color = color;
    }

    /** Line width. */
    public void b(float width) {
        lineWidth = width;
    }

    /** Whether points are drawn as circles. */
    public void b(boolean enabled) {
        drawCircles = enabled;
    }

    /** Highlight colour. */
    public void j(int color) {
        highlightColor = color;
    }

    /** Fill colour. */
    public void a(int color) {
        fillColor = color;
    }

    /** Value text colour. */
    public void d(int color) {
        valueTextColor = color;
    }

    /** Value text size. */
    public void a(float size) {
        valueTextSize = size;
    }

    /** Whether values are drawn as text. */
    public void a(boolean enabled) {
        drawValues = enabled;
    }

    @Override
    public void addEntry(k entry) {
        entries.add(entry);
    }

    @Override
    public List<k> getEntries() {
        return entries;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }
}
