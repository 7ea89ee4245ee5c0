/*
 * Stand-in for MPAndroidChart (not served), under the obfuscated names the ECG SDK calls.
 * g is a y axis (YAxis). The stand-in chart scales its lines to the left axis's minimum and
 * maximum when they are set; the other settings are kept but not drawn.
 */
package com.github.mikephil.charting.c;

public class g {
    /** Side of the chart an axis belongs to (AxisDependency). */
    public enum a {
        LEFT
    }

    private int textColor;
    private Float maximum;
    private Float minimum;
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private boolean drawLabels = true;
    private boolean enabled = true;

    /** Text colour. */
    public void a(int color) {
        textColor = color;
    }

    /** Largest value shown. */
    public void b(float max) {
        maximum = max;
    }

    /** Smallest value shown. */
    public void a(float min) {
        minimum = min;
    }

    /** Whether grid lines are drawn. */
    public void a(boolean enabled) {
        drawGridLines = enabled;
    }

    /** Whether the axis line is drawn. */
    public void b(boolean enabled) {
        drawAxisLine = enabled;
    }

    /** Whether labels are drawn. */
    public void c(boolean enabled) {
        drawLabels = enabled;
    }

    /** Whether the axis is shown. */
    public void d(boolean enabled) {
        this.enabled = enabled;
    }

    public Float getMaximum() {
        return maximum;
    }

    public Float getMinimum() {
        return minimum;
    }
}
