/*
 * Gson model of one blocked-device list element, holding the nested attributes.deviceId; either
 * getter returns null when the JSON lacks that key.
 */
package com.ixviza.sanketlife.development;

import com.google.gson.annotations.SerializedName;

/**
 * One element of the blocked-device list: {"attributes": {"deviceId": "..."}}.
 */
class DeviceEntry {
    @SerializedName("attributes")
    private Attributes attributes;

    Attributes getAttributes() {
        return attributes;
    }

    static class Attributes {
        @SerializedName("deviceId")
        private String deviceId;

        String getDeviceId() {
            return deviceId;
        }
    }
}
