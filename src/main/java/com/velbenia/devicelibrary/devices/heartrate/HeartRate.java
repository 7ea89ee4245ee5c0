package com.velbenia.devicelibrary.devices.heartrate;

import com.velbenia.devicelibrary.core.Constants;
import com.velbenia.devicelibrary.devices.bp.BP;

/**
 * Heart rate from a BP cuff measurement: the heart rate of OnVitalsBTBPListener.onVitalsBPComplete.
 */
public class HeartRate extends BP {

    @Override
    public String getVitalName() {
        return Constants.TEST_HEARTRATE;
    }
}
