/*
 * Display names of the vitals, returned by each device's getVitalName. Their capitalisation is not
 * uniform, so compare them exactly.
 */
package com.velbenia.devicelibrary.core;

public class Constants {
    public static final String TEST_BP = "BP";
    public static final String TEST_ECG = "ECG";
    public static final String TEST_GLUCOSE = "Glucose";
    public static final String TEST_PULSEOXIMETER = "Blood Oxygen Level";
    public static final String TEST_THERMOMETER = "THERMOMETER";
    public static final String TEST_PULSE = "PULSE";
    public static final String TEST_HEARTRATE = "HEARTRATE";
    public static final String TEST_CHOLESTROL = "Cholesterol";
}
