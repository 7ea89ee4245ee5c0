/*
 * Gson response body; the upload task only checks that "data" is non-null.
 */
package com.ixviza.sanketlife.development;

import com.google.gson.annotations.SerializedName;

class ApiResponseBody {
    @SerializedName("data")
    Object data;
}
