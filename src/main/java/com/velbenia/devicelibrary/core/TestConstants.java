/*
 * Integer codes. Values 100 to 107 select a device in DeviceFactory.createDevice, and values 1 to
 * 3 name the stages of a test.
 */
package com.velbenia.devicelibrary.core;

public class TestConstants {
    public static final int TEST_TYPE_BP = 100;
    public static final int TEST_TYPE_ECG = 101;
    public static final int TEST_TYPE_SUGAR = 102;
    public static final int TEST_TYPE_PULSEOXIMETRE = 103;
    public static final int TEST_TYPE_THERMOMETER = 104;
    public static final int TEST_TYPE_CHOLESTROLE = 105;
    public static final int TEST_TYPE_HEARTRATE = 106;
    public static final int TEST_TYPE_PULSE = 107;

    /**
     * The status codes start at 1 and never overlap the 100 to 107 test-type range.
     */
    public static final int TEST_STARTED = 1;
    public static final int TEST_STOPPED = 2;
    public static final int TEST_COMPLETED = 3;
}
