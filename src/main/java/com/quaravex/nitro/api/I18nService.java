/*
 * Retrofit interface that downloads exported translations for a project key and platform key in
 * one language, with the gateway key sent in a header; Retrofit rejects the call if either path
 * key is null.
 */
package com.quaravex.nitro.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface I18nService {

    @GET("i18next/export/{projectKey}/{platformKey}")
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    Call<ResponseBody> fetchTranslation(@Path("projectKey") String project, @Path("platformKey") String platform,
                                                @Query("lang") String language, @Header("X-MM-GATEWAY-KEY") String key);
}
