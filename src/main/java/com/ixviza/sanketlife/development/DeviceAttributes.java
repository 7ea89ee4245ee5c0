/*
 * Gson model for a device's attributes, mapping hyphenated JSON keys such as active-ts onto
 * camel-case fields. The boxed fields stay null when a key is absent, so callers must check them
 * before unboxing.
 */
package com.ixviza.sanketlife.development;

import com.google.gson.annotations.SerializedName;

class DeviceAttributes {
    @SerializedName("active-ts")
    private String activeTs;

    @SerializedName("updated-count")
    private Integer updatedCount;

    @SerializedName("default-count")
    private Integer defaultCount;

    @SerializedName("blocked")
    private Boolean blocked;

    @SerializedName("active")
    private Boolean active;

    Boolean getBlocked() {
        return blocked;
    }

    Boolean getActive() {
        return active;
    }

    String getActiveTs() {
        return activeTs;
    }

    Integer getDefaultCount() {
        return defaultCount;
    }

    Integer getUpdatedCount() {
        return updatedCount;
    }
}
