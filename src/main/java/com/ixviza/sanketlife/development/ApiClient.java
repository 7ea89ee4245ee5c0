/*
 * Gives access to the EcgApi calls through an Endpoint. endpoint builds a base URL from the root
 * URL, version and path, makes a Retrofit client that sends the key as the Authorization header,
 * and wraps the resulting EcgApi proxy. The Endpoint methods return Call objects that have not yet
 * run, so the caller chooses when to execute or enqueue them.
 */
package com.ixviza.sanketlife.development;

import android.content.Context;

import retrofit2.Call;

/**
 * Calls of EcgApi under <root URL><version>/<path>/, with the API key as the Authorization header.
 */
class ApiClient {

    private ApiClient() {
    }

    static ApiClient create(Context context) {
        return new ApiClient();
    }

    static ApiClient getService(Context context) {
        return new ApiClient();
    }

    Endpoint endpoint(String version, String apiKey, String path) {
        return new Endpoint(RetrofitBuilder.build(RetrofitBuilder.baseUrl() + version + "/" + path + "/", apiKey)
                .create(EcgApi.class));
    }

    Endpoint createUpload(String version, String token, String path) {
        return endpoint(version, token, path);
    }

    static class Endpoint {
        private final EcgApi api;

        Endpoint(EcgApi api) {
            this.api = api;
        }

        Call<Object> body(DeviceRegistrationInfo info) {
            return api.sendUpdate(info);
        }

        Call<DeviceListResponse> fetch() {
            return api.getBlockedDevices();
        }

        Call<ApiResponseBody> submit(ApiRequestBody body) {
            return api.sendSdkRecord(body);
        }

        Call<ApiResponseBody> withBody(ApiRequestBody body) {
            return api.sendSdkData(body);
        }
    }
}
