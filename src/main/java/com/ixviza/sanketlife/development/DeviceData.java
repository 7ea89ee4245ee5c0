/*
 * Holds the object nested under the JSON "attributes" key, which is null when that key is absent.
 */
package com.ixviza.sanketlife.development;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceData {
    @SerializedName("attributes")
    @Expose
    private DeviceAttributes attributes;

    DeviceAttributes getAttributes() {
        return attributes;
    }

}
