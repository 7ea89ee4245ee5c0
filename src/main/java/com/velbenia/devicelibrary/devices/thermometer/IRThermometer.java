package com.velbenia.devicelibrary.devices.thermometer;

import com.velbenia.devicelibrary.core.BaseUnit;
import com.velbenia.devicelibrary.core.Constants;

import in.co.drarelin.vitalsbt.VitalsBT;
import in.co.drarelin.vitalslicense.VitalsLicenseException;

/**
 * Body temperature from the IR thermometer on the base unit, reported once through
 * OnVitalsBTIRThermometerListener.onVitalsIRComplete.
 */
public class IRThermometer extends BaseUnit {

    @Override
    public String getDisplayMessage() {
        return "Performing Test. This test will take a few seconds.";
    }

    @Override
    public long getTestTime() {
        // 0: the reading ends the measurement by itself.
        return 0;
    }

    @Override
    public String getVitalName() {
        return Constants.TEST_THERMOMETER;
    }

    public void startTest() throws VitalsLicenseException {
        getVitalsClient().startIR(VitalsBT.LICENSED_DEVICE_TYPE.BASEUNIT);
    }

    public void stopTest() throws VitalsLicenseException {
        getVitalsClient().stopIR(VitalsBT.LICENSED_DEVICE_TYPE.BASEUNIT);
    }
}
