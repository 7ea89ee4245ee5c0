/*
 * Stand-in for the (obfuscated) PDF library that the SDK was built with; not served: hands on to OpenPDF.
 * cq is a table: com.lowagie.text.pdf.PdfPTable.
 */
package com.a.b.f;

import com.lowagie.text.pdf.PdfPTable;

public class cq extends PdfPTable {

    public cq(int columns) {
        super(columns);
    }
}
