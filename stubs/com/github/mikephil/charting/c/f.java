/*
 * Stand-in for MPAndroidChart (not served), under the obfuscated names the ECG SDK calls.
 * f is the x axis (XAxis); the stand-in chart does not draw it.
 */
package com.github.mikephil.charting.c;

public class f {
    private int textColor;
    private boolean drawGridLines = true;
    private boolean avoidFirstLastClipping;
    private boolean enabled = true;

    /** Text colour. */
    public void a(int color) {
        textColor = color;
    }

    /** Whether grid lines are drawn. */
    public void a(boolean enabled) {
        drawGridLines = enabled;
    }

    /** Whether the first and last labels are kept inside the chart. */
    public void b(boolean enabled) {
        avoidFirstLastClipping = enabled;
    }

    /** Whether the axis is shown. */
    public void d(boolean enabled) {
        this.enabled = enabled;
    }
}
