/*
 * ECG device. It starts and stops an ECG recording through the inherited client. Unlike BP and
 * Glucometer, it connects and closes with its own ECG device type.
 */
package com.velbenia.devicelibrary.devices.ecg;

import com.velbenia.devicelibrary.core.BaseUnit;
import com.velbenia.devicelibrary.core.Constants;

import in.co.drarelin.vitalsbt.VitalsBT;
import in.co.drarelin.vitalslicense.VitalsLicenseException;

public class ECG extends BaseUnit {

    /**
     * This override makes connectToDevice and onDestroy use ECG instead of BASEUNIT.
     */
    @Override
    protected VitalsBT.LICENSED_DEVICE_TYPE getLicensedDeviceType(){
        return VitalsBT.LICENSED_DEVICE_TYPE.ECG;
    }

    @Override
    public String getDisplayMessage() {
        return "Performing Test. This test will take about 3 minutes.";
    }

    /**
     * 180 matches the 3 minutes in the display message when read as seconds.
     */
    @Override
    public long getTestTime() {
        return 180;
    }

    @Override
    public String getVitalName() {
        return Constants.TEST_ECG;
    }

    public void startTest() throws VitalsLicenseException {
        getVitalsClient().startECG();
    }

    public void stopTest() throws VitalsLicenseException {
        getVitalsClient().stopECG();
    }
}
