/*
 * Retrofit interface with one GET that returns the raw location lookup response.
 */
package com.quaravex.nitro.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;

public interface GeoLocatingService {

    @GET("maxmind/location")
    Call<ResponseBody> getLocation();
}
