/*
 * Gson-mapped entry of a request's data list, pairing a type and id string with an EcgReport sent
 * under "attributes".
 */
package com.ixviza.sanketlife.development;

import com.google.gson.annotations.SerializedName;

class ApiDataItem {
    @SerializedName("type")
    String dataType;

    @SerializedName("id")
    String resourceId;

    @SerializedName("attributes")
    EcgReport attributes;

    @Override
    public String toString() {
        return "{ type:" + dataType + "id:" + resourceId + "attributes:" + attributes + "}";
    }
}
