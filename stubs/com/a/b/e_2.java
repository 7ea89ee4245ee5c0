/*
 * Stand-in for the (obfuscated) PDF library that the SDK was built with; not served: hands on to OpenPDF.
 * e_2 is a colour: java.awt.Color, which OpenPDF takes for colours. a_3 is white.
 */
package com.a.b;

import java.awt.Color;

public class e_2 extends Color {

    public static final e_2 a_3 = new e_2(255, 255, 255);

    public e_2(int red, int green, int blue) {
        super(red, green, blue);
    }
}
