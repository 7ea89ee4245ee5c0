/*
 * Stand-in for the (obfuscated) PDF library that the SDK was built with; not served: hands on to OpenPDF.
 * ax is the page's content: com.lowagie.text.pdf.PdfContentByte. Coordinates come as int, float or
 * double; the double forms take them all.
 */
package com.a.b.f;

import com.a.b.e_2;
import com.lowagie.text.pdf.PdfContentByte;

public class ax {

    private final PdfContentByte cb;

    ax(PdfContentByte cb) {
        this.cb = cb;
    }

    /** saveState */
    public void A() {
        cb.saveState();
    }

    /** restoreState */
    public void B() {
        cb.restoreState();
    }

    /** setLineWidth */
    public void b(double width) {
        cb.setLineWidth((float) width);
    }

    /** setColorStroke */
    public void a(e_2 color) {
        cb.setColorStroke(color);
    }

    /** setColorFill */
    public void b(e_2 color) {
        cb.setColorFill(color);
    }

    /** moveTo */
    public void b(double x, double y) {
        cb.moveTo((float) x, (float) y);
    }

    /** lineTo */
    public void c(double x, double y) {
        cb.lineTo((float) x, (float) y);
    }

    /** stroke */
    public void r() {
        cb.stroke();
    }

    /** beginText */
    public void y() {
        cb.beginText();
    }

    /** endText */
    public void z() {
        cb.endText();
    }

    /** setTextMatrix */
    public void e(float x, float y) {
        cb.setTextMatrix(x, y);
    }

    /** setFontAndSize */
    public void a(c_2 font, float size) {
        cb.setFontAndSize(font == null ? null : font.font, size);
    }

    /** showText */
    public void a(String text) {
        cb.showText(text);
    }
}
