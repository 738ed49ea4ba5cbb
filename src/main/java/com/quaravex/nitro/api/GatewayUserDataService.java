package com.quaravex.nitro.api;

import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The user's devices, passcode, search history and stored values. APIManager finds each method by
 * name and the runtime classes of the arguments its callers pass.
 */
public interface GatewayUserDataService {

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @PUT("v1/api/devices/{uuid}")
    Call<ResponseBody> registerDevice(@Path("uuid") String uuid, @Body HashMap<String, Object> params);

    @DELETE("v1/api/devices/{uuid}")
    Call<ResponseBody> deleteDeviceInfo(@Path("uuid") String uuid);

    /**
     * A 2xx answer means a passcode is set.
     */
    @GET("v1/api/passcode")
    Call<ResponseBody> passcodeIsSet();

    @GET("v1/api/search/history")
    Call<ResponseBody> getSearchHistory(@Query("q") String query);

    @GET("v1/api/search/history")
    Call<ResponseBody> getAllSearchHistory();

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("v1/api/search/history")
    Call<ResponseBody> saveSearchQuery(@Body HashMap<String, String> params);

    @GET("v1/api/userdata/{key}")
    Call<ResponseBody> getUserDataByKey(@Path("key") String key);

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @PUT("v1/api/userdata/{key}")
    Call<ResponseBody> putUserDataByKey(@Path("key") String key, @Body HashMap<String, Object> params);
}
