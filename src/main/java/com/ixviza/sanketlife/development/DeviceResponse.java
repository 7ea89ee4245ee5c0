/*
 * Top-level response wrapper; the attributes are reached through data.getAttributes().
 */
package com.ixviza.sanketlife.development;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceResponse {
    @SerializedName("data")
    @Expose
    public DeviceData data;
}
