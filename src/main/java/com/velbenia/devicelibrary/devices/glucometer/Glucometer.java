/*
 * Glucose meter. It lists the glucose strip codes, keeps the chosen code, and asks the base unit
 * for a Gluchobin reading with it. The expected order is getStripCodes, then setStripCode, then
 * startTest.
 */
package com.velbenia.devicelibrary.devices.glucometer;

import com.velbenia.devicelibrary.core.BaseUnit;
import com.velbenia.devicelibrary.core.Constants;

import in.co.drarelin.vitalsbt.VitalsBT;
import in.co.drarelin.vitalsbt.VitalsBTClient;
import in.co.drarelin.vitalslicense.VitalsLicenseException;

import java.util.List;

public class Glucometer extends BaseUnit {

    /**
     * Stays null until setStripCode is called, and startTest passes whatever it holds.
     */
    private String stripCode;

    @Override
    public String getDisplayMessage() {
        return "Performing Test. This test will take about 20 seconds after blood is detected.";
    }

    public List<String> getStripCodes() throws VitalsLicenseException {
        return getVitalsClient().getStripCodes(VitalsBTClient.GLUCHOBIN_STRIP_TYPE.GLUCOSE);
    }

    @Override
    public long getTestTime() {
        return 0;
    }

    @Override
    public String getVitalName() {
        return Constants.TEST_GLUCOSE;
    }

    public void setStripCode(String stripCode) {
        this.stripCode = stripCode;
    }

    /**
     * Requests the reading from the base unit with the glucose strip type and the stored code, so
     * setStripCode must come first.
     */
    public void startTest() throws VitalsLicenseException {
        getVitalsClient().getGluchobinValue(VitalsBT.LICENSED_DEVICE_TYPE.BASEUNIT
                , VitalsBTClient.GLUCHOBIN_STRIP_TYPE.GLUCOSE
                , stripCode);
    }

    /**
     * Empty: no stop request is sent for this reading.
     */
    public void stopTest() {
    }
}
