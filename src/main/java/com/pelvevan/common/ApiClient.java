package com.pelvevan.common;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    private static Retrofit apiService;
    private static APIService apiService2 = createRetrofit().create(APIService.class);


    public static APIService getApiService() {
        return apiService2;
    }

    private static OkHttpClient createHttpClient() {
        return new OkHttpClient.Builder()
                .readTimeout(1000, TimeUnit.SECONDS)
                .connectTimeout(1000, TimeUnit.SECONDS)
                .writeTimeout(100, TimeUnit.SECONDS)
                .build();
    }

    private static Retrofit createRetrofit() {
        if (apiService == null) {
            apiService = new Retrofit.Builder()
                    .baseUrl(System.getProperty("pelvevan.api.url", "http://203.0.113.10/app/"))
                    .client(createHttpClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }

        return apiService;
    }
}
