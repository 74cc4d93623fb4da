package com.pelvevan.common;

import a.w;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    private static Retrofit apiService;
    private static APIService apiService2 = createRetrofit().create(APIService.class);


    public static APIService getApiService() {
        return apiService2;
    }

    private static w createHttpClient() {
        return new w.a_2()
                .b(1000, TimeUnit.SECONDS)
                .a(1000, TimeUnit.SECONDS)
                .c(100, TimeUnit.SECONDS)
                .a();
    }

    private static Retrofit createRetrofit() {
        if (apiService == null) {
            apiService = new Retrofit.Builder()
                    .baseUrl("http://203.0.113.10/app/")
                    .client(createHttpClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }

        return apiService;
    }
}
