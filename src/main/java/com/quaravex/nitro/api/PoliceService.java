/*
 * Retrofit interface that sends the app identifier, app version and OS version to a version check,
 * and posts a map to the auth token endpoint.
 */
package com.quaravex.nitro.api;

import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface PoliceService {

    @GET("appVersionCheck")
    Call<ResponseBody> checkAppVersion(@Query("identifier") String identifier, @Query("version") Integer version, @Query("osVersion") Integer osVersion);

    @POST("auth/token")
    Call<ResponseBody> postAuthToken(@Body HashMap params);
}
