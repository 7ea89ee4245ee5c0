/*
 * Stand-in for the (obfuscated) PDF library that the SDK was built with; not served: hands on to OpenPDF.
 * ae holds the page sizes: com.lowagie.text.PageSize (k is A4).
 */
package com.a.b;

import com.lowagie.text.PageSize;

public class ae {

    public static final ah k = new ah(PageSize.A4);
}
