package com.velbenia.devicelibrary.devices.pulse;

import com.velbenia.devicelibrary.core.BaseUnit;
import com.velbenia.devicelibrary.core.Constants;

import in.co.drarelin.vitalsbt.VitalsBT;
import in.co.drarelin.vitalslicense.VitalsLicenseException;

/**
 * Pulse from the oximeter on the base unit: the pulse value of each OnVitalsBTSPO2Listener reading,
 * streamed until stopTest.
 */
public class Pulse extends BaseUnit {

    @Override
    public String getDisplayMessage() {
        return "Performing Test. This test will take about 30 seconds.";
    }

    @Override
    public long getTestTime() {
        // Seconds, matching the display message.
        return 30;
    }

    @Override
    public String getVitalName() {
        return Constants.TEST_PULSE;
    }

    public void startTest() throws VitalsLicenseException {
        getVitalsClient().startSPO2(VitalsBT.LICENSED_DEVICE_TYPE.BASEUNIT);
    }

    public void stopTest() throws VitalsLicenseException {
        getVitalsClient().stopSPO2(VitalsBT.LICENSED_DEVICE_TYPE.BASEUNIT);
    }
}
