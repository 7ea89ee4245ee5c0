/*
 * Stand-in for the (obfuscated) PDF library that the SDK was built with; not served: hands on to OpenPDF.
 * ah is a page rectangle: com.lowagie.text.Rectangle.
 */
package com.a.b;

import com.lowagie.text.Rectangle;

public class ah extends Rectangle {

    public ah(float width, float height) {
        super(width, height);
    }

    ah(Rectangle rectangle) {
        super(rectangle);
    }

    /** The same page turned a quarter: Rectangle.rotate(). */
    public ah af() {
        return new ah(rotate());
    }
}
