/*
 * Builds one Retrofit instance with Gson conversion and long timeouts, and exposes the APIService
 * proxy made from it once, when the class loads.
 */
package com.pelvevan.common;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    private static Retrofit retrofit;
    /**
     * Runs during class initialisation. retrofit has no initializer, so it is still null at this
     * point and createRetrofit builds it.
     */
    private static APIService apiService = createRetrofit().create(APIService.class);


    public static APIService getApiService() {
        return apiService;
    }

    private static OkHttpClient createHttpClient() {
        // Read and connect waits are 1000 seconds and writes 100, so a stalled call can hold its
        // thread for many minutes before failing.
        return new OkHttpClient.Builder()
                .readTimeout(1000, TimeUnit.SECONDS)
                .connectTimeout(1000, TimeUnit.SECONDS)
                .writeTimeout(100, TimeUnit.SECONDS)
                .build();
    }

    private static Retrofit createRetrofit() {
        if (retrofit == null) {
            // The base URL can be overridden with the pelvevan.api.url system property. Retrofit
            // rejects a base URL without a trailing slash, and the relative api.php path depends
            // on it.
            retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("pelvevan.api.url", "http://203.0.113.10/app/"))
                    .client(createHttpClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }

        return retrofit;
    }
}
