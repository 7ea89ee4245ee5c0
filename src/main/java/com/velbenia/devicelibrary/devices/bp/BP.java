/*
 * Blood-pressure device. It starts and stops a BP measurement through the inherited client and
 * connects with the inherited BASEUNIT device type.
 */
package com.velbenia.devicelibrary.devices.bp;

import com.velbenia.devicelibrary.core.BaseUnit;
import com.velbenia.devicelibrary.core.Constants;

import in.co.drarelin.vitalslicense.VitalsLicenseException;

public class BP extends BaseUnit {

    @Override
    public String getDisplayMessage() {
        return "Performing Test. This test will take about 1 minute.";
    }

    /**
     * Returns 0 even though the display message speaks of about a minute.
     */
    @Override
    public long getTestTime() {
        return 0;
    }

    @Override
    public String getVitalName() {
        return Constants.TEST_BP;
    }

    public void startTest() throws VitalsLicenseException {
        getVitalsClient().startBP();
    }

    public void stopTest() throws VitalsLicenseException {
        getVitalsClient().stopBP();
    }
}
