package com.velbenia.devicelibrary.devices.pulse;

import com.velbenia.devicelibrary.core.Constants;
import com.velbenia.devicelibrary.devices.oximeter.Oximeter;

/**
 * Pulse from the oximeter on the base unit: the pulse value of each OnVitalsBTSPO2Listener reading,
 * streamed until stopTest.
 */
public class Pulse extends Oximeter {

    @Override
    public String getVitalName() {
        return Constants.TEST_PULSE;
    }
}
