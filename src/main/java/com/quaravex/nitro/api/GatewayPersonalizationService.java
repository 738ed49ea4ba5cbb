/*
 * Retrofit interface that reads, switches and deletes the user's personalisation setting at one
 * endpoint, with the HTTP verb choosing the action.
 */
package com.quaravex.nitro.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public interface GatewayPersonalizationService {

    @GET("v2/rest/user/personalisation")
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    Call<ResponseBody> getPersonalisation();

    /**
     * The activate flag travels as a query parameter, and a null value leaves it out of the
     * request.
     */
    @PUT("v2/rest/user/personalisation")
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    Call<ResponseBody> putPersonalisation(@Query("activate") Boolean activate);

    @DELETE("v2/rest/user/personalisation")
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    Call<ResponseBody> deletePersonalization();
}
