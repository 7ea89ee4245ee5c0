/*
 * Retrofit lookup that fetches one device record, sending the identifier as the "device" query
 * parameter.
 */
package com.ixviza.sanketlife.development;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

interface RegistrationService {

    @GET("getDeviceById?")
    Call<DeviceResponse> getDeviceById(@Query("device") String deviceId);
}
