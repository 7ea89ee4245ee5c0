/*
 * Gson model for device registration. onboarding defaults to true and keeps that value when the
 * JSON omits the key, while users starts out null.
 */
package com.ixviza.sanketlife.development;

import com.google.gson.annotations.SerializedName;

import java.util.List;

class DeviceRegistrationInfo {
    @SerializedName("users")
    public List<DeviceInfo> users = null;
    @SerializedName("active")
    public Boolean active;
    @SerializedName("onboarding")
    public Boolean onboarding = true;
    @SerializedName("activeTs")
    public String activeTs;
    @SerializedName("deviceId")
    public String deviceId;
    @SerializedName("updationTs")
    public String updationTs;
}
