package com.ixviza.sanketlife.development;

import android.content.Context;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit clients of the SDK's servers. Their root URL is the system property
 * sanketlife.api.url (it must end in "/"), by default http://127.0.0.1:8096/. The lead-processing
 * URL is R.string.fil unless the system property sanketlife.lead.url is set.
 */
class RetrofitBuilder {
    static final String API_URL_PROPERTY = "sanketlife.api.url";
    static final String LEAD_URL_PROPERTY = "sanketlife.lead.url";

    static String baseUrl() {
        return System.getProperty(API_URL_PROPERTY, "http://127.0.0.1:8096/");
    }

    /**
     * A client on the root URL that sends no API key (the device lookup).
     */
    static Retrofit build(Context context) {
        return build(baseUrl(), null);
    }

    /**
     * A client on baseUrl; a non-null apiKey goes with every request as the Authorization header.
     */
    static Retrofit build(String baseUrl, final String apiKey) {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        if (apiKey != null) {
            client.addInterceptor(new Interceptor() {
                @Override
                public okhttp3.Response intercept(Chain chain) throws IOException {
                    Request request = chain.request().newBuilder().header("Authorization", apiKey).build();
                    return chain.proceed(request);
                }
            });
        }
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
