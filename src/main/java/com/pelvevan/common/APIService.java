/*
 * Retrofit interface whose three calls all POST a request body to the same api.php path under
 * ApiClient's base URL and expect a FirmwareResponse. The two getFirmwareList overloads differ
 * only in the request type Gson serialises.
 */
package com.pelvevan.common;

import com.pelvevan.model.ActionRequest;
import com.pelvevan.model.DeviceUpdateRequest;
import com.pelvevan.model.FirmwareResponse;
import com.pelvevan.model.SessionRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface APIService {

    @POST("api.php")
    Call<FirmwareResponse> getFirmwareList(@Body ActionRequest actionRequest);

    @POST("api.php")
    Call<FirmwareResponse> getFirmwareList(@Body SessionRequest sessionRequest);

    @POST("api.php")
    Call<FirmwareResponse> logHistoryApi(@Body DeviceUpdateRequest deviceUpdateRequest);
}
