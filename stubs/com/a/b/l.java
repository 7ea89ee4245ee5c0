/*
 * Stand-in for the (obfuscated) PDF library that the SDK was built with; not served: hands on to OpenPDF.
 * l is the library's checked document exception; OpenPDF's DocumentException (unchecked) is wrapped in it.
 */
package com.a.b;

public class l extends Exception {

    public l(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
