package com.ixviza.sanketlife.development;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of the blocked-device list: {"data": [ {device entry}, ... ]}.
 */
class DeviceListResponse {
    @SerializedName("data")
    private List<Object> devices;

    List<Object> getDevices() {
        return devices;
    }
}
