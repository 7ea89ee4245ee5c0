/*
 * Gson request body whose "data" key carries the list of ApiDataItem entries.
 */
package com.ixviza.sanketlife.development;

import com.google.gson.annotations.SerializedName;

import java.util.List;

class ApiRequestBody {
    @SerializedName("data")
    List<ApiDataItem> data;
}
