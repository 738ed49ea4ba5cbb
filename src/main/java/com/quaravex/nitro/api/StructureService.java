/*
 * Retrofit interface that fetches a named structure, with or without its data.
 */
package com.quaravex.nitro.api;

import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface StructureService {

    @GET("structure/{name}")
    Call<ResponseBody> structure(@Path("name") String name, @Query("includeData") Boolean includeData);

    /**
     * Here the name and the map entries are marked encoded, so Retrofit sends them as given: the
     * caller must pre-encode them, and a '/' in the name stays a path separator.
     */
    @GET("structure/{name}")
    Call<ResponseBody> structure(@Path(value = "name", encoded = true) String name,
                                 @Query("includeData") Boolean includeData,
                                 @QueryMap(encoded = true) HashMap<String, String> params);
}
