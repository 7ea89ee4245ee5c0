/*
 * Stand-in for the (obfuscated) PDF library that the SDK was built with; not served: hands on to OpenPDF.
 * p is a font: com.lowagie.text.Font, and p.a its font family.
 */
package com.a.b;

import com.a.b.f.c_2;
import com.lowagie.text.Font;

public class p extends Font {

    public enum a {
        HELVETICA(Font.HELVETICA);

        final int family;

        a(int family) {
            this.family = family;
        }
    }

    public p(a family, float size) {
        super(family.family, size);
    }

    public p(c_2 baseFont, float size) {
        super(baseFont == null ? null : baseFont.font, size);
    }

    /** Font.getCalculatedBaseFont(boolean). */
    public c_2 a(boolean specialEncoding) {
        return new c_2(getCalculatedBaseFont(specialEncoding));
    }
}
