/*
 * Retrofit interface for the gateway: content delivery, the user's library, ratings, wallet and
 * purchase options, tokens, device lookup, user data and voucher redemption. Each call returns the
 * raw response body, and the caller parses it. Paths that start with '/' resolve from the host
 * root and drop any path in the base URL, while paths without the slash are appended to the base
 * URL's path.
 */
package com.quaravex.nitro.api;

import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface GatewayGamesService {

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("v1/api/delivery/article")
    Call<ResponseBody> delivery(@Body HashMap<String, Object> params);

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("v1/api/delivery/online/article")
    Call<ResponseBody> onlineDelivery(@Body HashMap<String, Object> params);

    @GET("/api/mylibrary/{articleId}")
    Call<ResponseBody> isAddedToMyLibrary(@Path("articleId") String articleId);

    @PUT("/api/mylibrary")
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    Call<ResponseBody> addToMyLibrary(@Body HashMap<String, Object> params);

    @DELETE("/api/mylibrary/{articleId}")
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    Call<ResponseBody> removeFromMyLibrary(@Path("articleId") String articleId);

    @PUT("v1/api/rating")
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    Call<ResponseBody> rating(@Body HashMap<String, Object> params);

    /**
     * There is no fixed path: the target comes from url on each call, and a full URL there
     * replaces the base URL.
     */
    @POST
    Call<ResponseBody> sendNewsletter(@Body HashMap<String, Object> params, @Url String url);

    /**
     * Sends the map as form fields, not JSON, and passes the gateway key in a header.
     */
    @POST("/v0/api/gateway/token/client")
    @FormUrlEncoded
    Call<ResponseBody> postTokenClient(@Header("X-MM-GATEWAY-KEY") String key, @FieldMap HashMap<String, String> form);

    @GET("/v2/rest/token")
    Call<ResponseBody> getTokenDetails();

    /**
     * Two overloads call the same endpoint; this one sends no gateway key header, and the next one
     * adds it.
     */
    @GET("v1/api/device")
    Call<ResponseBody> device(@Query("ua") String userAgent);

    @GET("v1/api/device")
    Call<ResponseBody> device(@Header("X-MM-GATEWAY-KEY") String key, @Query("ua") String userAgent);

    @GET("/api/userdata")
    Call<ResponseBody> getUserData();

    @PUT("/api/userdata")
    Call<ResponseBody> putUserData(@Body HashMap<String, Object> params);

    @GET("v1/api/wallet")
    Call<ResponseBody> wallet(@Query("devId") String devId);

    @GET("v1/api/wallet/walletarticle/article/{articleId}")
    Call<ResponseBody> walletArticleId(@Path("articleId") String articleId);

    /**
     * Retrofit leaves out a query parameter whose value is null, so a null inclWalletCheck sends
     * no flag at all.
     */
    @GET("v1/api/purchase/option/{articleId}")
    Call<ResponseBody> purchase(@Path("articleId") String articleId, @Query("inclWalletCheck") Boolean inclWalletCheck);

    /*
        @param subscriptionId: Subscription Id.
    */
    @PUT("/v1/api/subscription/{subscriptionId}/revert/cancellation")
    Call<ResponseBody> revertCancellation(@Path("subscriptionId") String subscriptionId, @Query("requestChannel") String requestChannel);

    @POST("/v1/api/voucher/consumption/subscription")
    Call<ResponseBody> redeemVoucher(@Body HashMap<String, Object> params);
}
