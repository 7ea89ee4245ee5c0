/*
 * Stand-in for the (obfuscated) PDF library that the SDK was built with; not served: hands on to OpenPDF.
 * k is the document: com.lowagie.text.Document (a open, b close, c newPage).
 */
package com.a.b;

import com.lowagie.text.Document;

public class k extends Document {

    public k(ah pageSize) {
        super(pageSize);
    }

    public void a() {
        open();
    }

    public void b() {
        close();
    }

    public boolean c() {
        return newPage();
    }
}
