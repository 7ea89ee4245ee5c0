/*
 * Retrofit endpoints for the ECG backend. They fetch a blocked-device list, send a registration
 * update by PUT, and post SDK payloads. Paths resolve against the base URL of whichever Retrofit
 * instance builds this interface.
 */
package com.ixviza.sanketlife.development;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;

interface EcgApi {

    @GET("blockedDevices")
    Call<DeviceListResponse> getBlockedDevices();

    @PUT("update")
    Call<Object> sendUpdate(@Body DeviceRegistrationInfo deviceInfo2);

    @POST("sanketlife-sdk")
    Call<ApiResponseBody> sendSdkData(@Body ApiRequestBody apiRequestBody);

    /**
     * This method uses the same path, verb and body type as sendSdkData, so the server receives
     * identical requests from either method.
     */
    @POST("sanketlife-sdk")
    Call<ApiResponseBody> sendSdkRecord(@Body ApiRequestBody apiRequestBody);

}
