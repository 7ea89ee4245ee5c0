/*
 * Stand-in for MPAndroidChart (not served), under the obfuscated names the ECG SDK calls.
 * k is one point of a line: a value at an x index (Entry).
 */
package com.github.mikephil.charting.d;

public class k {
    public final float y;
    public final int x;

    public k(float y, int x) {
        this.y = y;
        this.x = x;
    }
}
