/*
 * Stand-in for the (obfuscated) PDF library that the SDK was built with; not served: hands on to OpenPDF.
 * dv is the PDF writer: com.lowagie.text.pdf.PdfWriter (a is getInstance, g getDirectContent).
 */
package com.a.b.f;

import com.a.b.k;
import com.a.b.l;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfWriter;

import java.io.OutputStream;

public class dv {

    private final PdfWriter writer;

    private dv(PdfWriter writer) {
        this.writer = writer;
    }

    public static dv a(k document, OutputStream out) throws l {
        try {
            return new dv(PdfWriter.getInstance(document, out));
        } catch (DocumentException e) {
            throw new l(e);
        }
    }

    /** The document must be open. */
    public ax g() {
        return new ax(writer.getDirectContent());
    }
}
