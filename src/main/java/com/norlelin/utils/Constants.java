/*
 * Holds one app-wide string constant, HOSPITAL_ID, fixed at compile time.
 */
package com.norlelin.utils;

public class Constants {
    public static final String HOSPITAL_ID = "20";
}
