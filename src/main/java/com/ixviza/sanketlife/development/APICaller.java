package com.ixviza.sanketlife.development;

import android.content.Context;

/**
 * Upload calls of EcgApi; see ApiClient for the URL and the API key.
 */
class APICaller {
    private final Context context;

    private APICaller(Context context) {
        this.context = context;
    }

    static APICaller getInstance(Context context) {
        return new APICaller(context);
    }

    ApiClient.Endpoint uploadPdf(String version, String token, String path) {
        return ApiClient.create(context).endpoint(version, token, path);
    }
}
