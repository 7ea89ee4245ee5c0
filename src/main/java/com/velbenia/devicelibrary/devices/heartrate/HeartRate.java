package com.velbenia.devicelibrary.devices.heartrate;

import com.velbenia.devicelibrary.core.BaseUnit;
import com.velbenia.devicelibrary.core.Constants;

import in.co.drarelin.vitalslicense.VitalsLicenseException;

/**
 * Heart rate from a BP cuff measurement: the heart rate of OnVitalsBTBPListener.onVitalsBPComplete.
 */
public class HeartRate extends BaseUnit {

    @Override
    public String getDisplayMessage() {
        return "Performing Test. This test will take about 1 minute.";
    }

    @Override
    public long getTestTime() {
        // 0 as for BP: the measurement ends by itself.
        return 0;
    }

    @Override
    public String getVitalName() {
        return Constants.TEST_HEARTRATE;
    }

    public void startTest() throws VitalsLicenseException {
        getVitalsClient().startBP();
    }

    public void stopTest() throws VitalsLicenseException {
        getVitalsClient().stopBP();
    }
}
