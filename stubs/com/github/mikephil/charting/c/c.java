/*
 * Stand-in for MPAndroidChart (not served), under the obfuscated names the ECG SDK calls.
 * c is the chart legend (Legend); the stand-in chart does not draw it.
 */
package com.github.mikephil.charting.c;

public class c {
    /** Legend form (LegendForm). */
    public enum b {
        LINE
    }

    private b form = b.LINE;
    private int textColor;
    private boolean enabled = true;

    /** Form of the legend entries. */
    public void a(b form) {
        this.form = form;
    }

    /** Text colour. */
    public void a(int color) {
        textColor = color;
    }

    /** Whether the legend is shown. */
    public void d(boolean enabled) {
        this.enabled = enabled;
    }
}
