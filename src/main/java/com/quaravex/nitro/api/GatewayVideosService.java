/*
 * Retrofit service for reporting streaming records: reportStreaming sends a JSON map to a path
 * built from the ticket, and the caller reads the raw response body itself.
 */
package com.quaravex.nitro.api;

import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface GatewayVideosService {

    /**
     * Reports one streaming record under its ticket.
     */
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("v1/api/streaming/{ticket}")
    Call<ResponseBody> reportStreaming(@Path("ticket") String ticket, @Body HashMap<String, Object> params);
}
