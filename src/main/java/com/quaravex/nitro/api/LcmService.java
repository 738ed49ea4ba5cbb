/*
 * Declares Retrofit calls for subscriptions, payments and user data on the lcm service, plus
 * static helpers that build browser URLs for its web dialogs. Each dialog helper fills a query map
 * from app settings and passes it, together with path segments, to getLcmServiceUrl. That method
 * reads the host from service config and returns a URL-decoded string with no scheme.
 */
package com.quaravex.nitro.api;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.tools.LoggerManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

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

public interface LcmService {
    /**
     * Query parameter name shared by the calls that pass a request channel.
     */
    String REQUEST_CHANNEL = "requestChannel";

    @POST("subscription/consumption")
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    Call<ResponseBody> consumeSubscription(@Body HashMap<String, Object> params);

    @POST("payment/subscription/consumption")
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    Call<ResponseBody> purchaseAndConsumeSubscription(@Body HashMap<String, Object> params);

    /**
     * Retrofit repeats inclContTypes once for each list element, so [a, b] gives
     * inclContTypes=a&inclContTypes=b.
     */
    @GET("subscription/type/purchasable")
    Call<ResponseBody> purchasableSubscriptionType(@Query("inclContTypes") ArrayList<String> contentTypes,
                                                   @Query("lang") String language);

    @DELETE("subscription/{subscriptionId}")
    Call<ResponseBody> deleteSubscription(@Path("subscriptionId") String subscriptionId,
                                          @Query("immediately") Boolean immediately,
                                          @Query(REQUEST_CHANNEL) String requestChannel);

    @GET("user/autologin/{accessToken}")
    Call<ResponseBody> autologin(@Path("accessToken") String accessToken,
                                 @Query("distributionChannel") String distributionChannel);

    @POST("subscription/{subscriptionId}/upgrade")
    Call<ResponseBody> upgradeSubscription(@Path("subscriptionId") String subscriptionId, @Body HashMap<String, Object> params);

    /**
     * The fixed inclSubscriptionType flag in the path is kept, and the list and language are
     * appended after it.
     */
    @GET("subscription?inclSubscriptionType=true")
    Call<ResponseBody> subscription(@Query("inclContTypes") ArrayList<String> contentTypes,
                                    @Query("lang") String language);

    /**
     * Hard-codes both filters as true; the overload below lets the caller choose them, and a null
     * isTrialAllowed is left out.
     */
    @GET("subscription/type?purchasableOnly=true&isTrialAllowed=true")
    Call<ResponseBody> subscriptionType();

    @GET("subscription/type")
    Call<ResponseBody> subscriptionType(@Query("purchasableOnly") boolean purchasableOnly, @Query("isTrialAllowed") Boolean isTrialAllowed);

    @GET("user/info")
    Call<ResponseBody> userInfo();

    @POST("subscription/verify")
    Call<ResponseBody> verifyInAppSubscription(@Body HashMap<String, Object> params);

    @GET("user/data")
    Call<ResponseBody> getUserData();

    @PUT("user/data")
    Call<ResponseBody> putUserData(@Body HashMap<String, Object> params);

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("payment/article")
    Call<ResponseBody> purchaseArticle(@Body HashMap<String, Object> params);

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("payment/subscription")
    Call<ResponseBody> purchaseSubscription(@Body HashMap<String, Object> params);

    /**
     * Builds a dialog URL from the service host, path segments and query map, or returns null when
     * the map or segment list is null or empty. Uri.Builder percent-encodes each segment and query
     * value, and then the whole string is URL-decoded. Plain values therefore end up unencoded,
     * and values that were already encoded (such as getRedirectUrl's) end up encoded once. Query
     * order follows HashMap iteration and is not fixed. If decoding fails, the error is logged and
     * null is returned.
     */
    static String getLcmServiceUrl(HashMap<String, String> params, String... segments) {
        if (params == null || params.isEmpty() || segments == null || segments.length == 0) {
            return null;
        }

        String result = null;
        // Prefers the lcmWeb service entry and falls back to the lcm entry when lcmWeb is absent.
        JsonObject serviceConfig = APIManager.getServiceConfig("lcmWeb");
        if (serviceConfig == null) {
            serviceConfig = APIManager.getServiceConfig("lcm");
        }
        // The configured baseURL is set as the authority with no scheme, which is why the built
        // string starts with '//'.
        String authority = serviceConfig.get("baseURL").getAsString();
        Uri.Builder builder = new Uri.Builder();
        builder.authority(authority);
        for (String segment : segments) {
            builder.appendPath(segment);
        }

        Set<Map.Entry<String, String>> entries = params.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }

        try {
            result = URLDecoder.decode(builder.build().toString(), "UTF-8");
            // Drop the leading "//" left by the scheme-less builder
            result = result.substring(2);
            // Query holds the access token, so only the path is logged
            LoggerManager.debug("Loading Lcm url: %s", result.split("\\?", 2)[0]);
        } catch (UnsupportedEncodingException ex) {
            LoggerManager.error("Failed at decoding the lcm url: %s", ex);
        }

        return result;
    }

    /**
     * Puts the fixed login values first, then the flavor-specific extras, then the service's
     * configured loginParams, so each later source overwrites earlier keys of the same name. A
     * null authMode leaves that parameter out.
     */
    static String getLcmLoginDialogServiceUrl(String authMode) {
        HashMap<String, String> params = new HashMap<>();
        // This is always the accessToken to be used by the service, even if token-based mode.
        params.put("access_token", NitroApplication.getInstance().getSettingsManager().accessToken.value());
        params.put("redirectLogin", "1");
        params.put("lang", NitroApplication.getInstance().getSettingsManager().getLocale().getLanguage());
        // The redirect is pre-encoded, so it comes out of the decode in getLcmServiceUrl still
        // percent-encoded, as http%3A%2F%2F... rather than raw.
        params.put("redirect", getRedirectUrl());
        params.put("disableHeader", "true");
        params.put("auto", "false");
        if (authMode != null) {
            params.put("authMode", authMode);
        }

        // Add flavor specific params if needed, for Login
        NitroApplication.getInstance().getFlavorDelegate().putLcmLoginExtraQueryParams(params);

        // Check if there are service specific parameters for Login
        HashMap<String, String> serviceLoginParams = APIManager.getDefaultParamsForService("lcm", "loginParams");
        if (serviceLoginParams != null) {
            params.putAll(serviceLoginParams);
        }

        return getLcmServiceUrl(params, "web", "auth", "dialog");
    }

    static String getLcmLogoutDialogServiceUrl() {
        HashMap<String, String> params = new HashMap<>();
        params.put("lang", NitroApplication.getInstance().getSettingsManager().getLocale().getLanguage());
        params.put("redirectUrl", getRedirectUrl());

        return getLcmServiceUrl(params, "web", "auth", "logout");
    }

    /**
     * Encodes the fixed redirect target with URLEncoder, so ':' and '/' become %3A and %2F. If the
     * charset lookup throws, it logs the error and returns a fixed pre-encoded string instead.
     */
    static String getRedirectUrl() {
        String encodeString;
        String encodeUrl = "http://redirect.example/app";
        try {
            encodeString = URLEncoder.encode(encodeUrl, "utf-8");
        } catch (UnsupportedEncodingException e) {
            LoggerManager.error("Failed URL encoding: " + encodeUrl);
            encodeString = "http%3A%2F%2Fredirect.example/app";
        }
        return encodeString;
    }

    /**
     * Uses the operator token instead of the normal access token only when the client config value
     * parses as true. Boolean.parseBoolean accepts only 'true', ignoring case, and a missing value
     * defaults to 'false'. The user manager's custom params are added last and overwrite any key
     * set above.
     */
    static String getLcmSubscriptionDialogServiceUrl(String subscriptionTypeId) {
        String subscribeWithOperatorToken = NitroApplication.getInstance().getSettingsManager()
                .getValueFromClientConfig("subscribeUsingOperatorToken", "false");

        boolean isSubscribeWithOperatorToken = Boolean.parseBoolean(subscribeWithOperatorToken);
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", isSubscribeWithOperatorToken ?
                NitroApplication.getInstance().getSettingsManager().operatorAccessToken.value() :
                NitroApplication.getInstance().getSettingsManager().accessToken.value());
        params.put("subscriptionTypeId", subscriptionTypeId);
        // Passed raw, so after decoding the redirect appears unencoded in the final URL, unlike in
        // the login dialog.
        params.put("redirect", "http://redirect.example/app");
        params.put("lang", NitroApplication.getInstance().getSettingsManager().getLocale().getLanguage());
        params.putAll(NitroApplication.getInstance().getUserManager().getCustomSubscriptionDialogQueryParams());
        return getLcmServiceUrl(params, "web", "subscribe", "dialog");
    }

    /**
     * Builds the spending-limit config dialog URL from the access token with the header disabled,
     * under four path segments.
     */
    static String getLcmSpendingLimitConfigDialogServiceUrl() {
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", NitroApplication.getInstance().getSettingsManager().accessToken.value());
        params.put("disableHeader", "true");
        return getLcmServiceUrl(params, "web", "limit", "config", "dialog");
    }

    /**
     * Returns null unless both articleId and businessModel are non-empty; TextUtils.isEmpty counts
     * null as empty. The distribution channel is fixed to APP.
     */
    static String getLcmArticlePaymentDialogServiceUrl(String articleId, String businessModel) {
        if (!TextUtils.isEmpty(articleId) && !TextUtils.isEmpty(businessModel)) {
            HashMap<String, String> params = new HashMap<>();
            params.put("access_token", NitroApplication.getInstance().getSettingsManager().accessToken.value());
            params.put("deviceId", NitroApplication.getInstance().getSettingsManager().deviceId.value());
            params.put("articleId", articleId);
            params.put("distributionChannel", "APP");
            params.put("businessModel", businessModel);
            return getLcmServiceUrl(params, "web", "payment", "article", "dialog");
        }
        return null;
    }
}
