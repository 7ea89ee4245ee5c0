/*
 * Turns a TestConstants test-type code into a new device wrapper, with a fresh instance on each
 * call. Sugar and cholesterol codes both give a Glucometer. Any code other than the eight handled
 * ones returns null, so callers must check the result before use.
 */
package com.velbenia.devicelibrary.core;

import com.velbenia.devicelibrary.devices.bp.BP;
import com.velbenia.devicelibrary.devices.ecg.ECG;
import com.velbenia.devicelibrary.devices.glucometer.Glucometer;
import com.velbenia.devicelibrary.devices.heartrate.HeartRate;
import com.velbenia.devicelibrary.devices.oximeter.Oximeter;
import com.velbenia.devicelibrary.devices.pulse.Pulse;
import com.velbenia.devicelibrary.devices.thermometer.IRThermometer;

public abstract class DeviceFactory {
    public static BaseUnit createDevice(int device_type) {
        switch (device_type) {
            case TestConstants.TEST_TYPE_BP:
                return new BP();

            case TestConstants.TEST_TYPE_ECG:
                return new ECG();

            case TestConstants.TEST_TYPE_SUGAR:
                return new Glucometer();

            // Cholesterol shares the Glucometer class, whose startTest still requests the glucose
            // strip type.
            case TestConstants.TEST_TYPE_CHOLESTROLE:
                return new Glucometer();

            case TestConstants.TEST_TYPE_PULSEOXIMETRE:
                return new Oximeter();

            case TestConstants.TEST_TYPE_THERMOMETER:
                return new IRThermometer();

            case TestConstants.TEST_TYPE_HEARTRATE:
                return new HeartRate();

            case TestConstants.TEST_TYPE_PULSE:
                return new Pulse();
            default:
                return null;
        }
    }
}
