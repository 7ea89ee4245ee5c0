/*
 * Stand-in for the (obfuscated) PDF library that the SDK was built with; not served: hands on to OpenPDF.
 * c_2 is a base font: com.lowagie.text.pdf.BaseFont (a is createFont).
 */
package com.a.b.f;

import com.a.b.l;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.BaseFont;

import java.io.IOException;

public class c_2 {

    public final BaseFont font;

    public c_2(BaseFont font) {
        this.font = font;
    }

    public static c_2 a(String name, String encoding, boolean embedded) throws l, IOException {
        try {
            return new c_2(BaseFont.createFont(name, encoding, embedded));
        } catch (DocumentException e) {
            throw new l(e);
        }
    }
}
