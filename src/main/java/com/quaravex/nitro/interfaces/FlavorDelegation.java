/*
 * Collects hooks that let each app variant change shared behaviour, with defaults that do nothing,
 * return a fixed value, or implement the common behaviour on top of the application settings
 * manager, APIManager, LocalizationManager and Utils. Several defaults read or write persisted
 * settings such as the access and refresh tokens, the device id and subscription data, so an
 * override that skips those writes changes what later calls find. Network hooks answer
 * asynchronously through APIManager callbacks, except getClientTokenSync, which blocks.
 */
package com.quaravex.nitro.interfaces;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.quaravex.nitro.ArticleState;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.api.PoliceService;
import com.quaravex.nitro.managers.ApplicationManager;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.templates.RenderableActivity;
import com.quaravex.nitro.templates.RenderableWebView;
import com.quaravex.nitro.tools.Currency;
import com.quaravex.nitro.tools.DialogUtils;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.OperationCallback;
import com.quaravex.nitro.tools.Utils;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

public interface FlavorDelegation {

    // by default continues the normal flow
    default void onSplashScreenShown(RenderableActivity renderableActivity, Runnable runnable) {
        // Runs the continuation at once on the caller's thread; an override may defer or skip it
        // to hold the flow after the splash screen.
        runnable.run();
    }

    /**
     * Adds extra query params to the LCM login request.
     *
     * @param queryParams params to be extended
     */
    default void putLcmLoginExtraQueryParams(HashMap<String, String> queryParams) {
        // do nothing
    }

    /**
     * Scans active subscriptions in the map's iteration order and returns the id of the first one
     * that counts as an upgrade, or null if none does or none are stored. A subscription counts
     * through a CONTENT_TYPES attribute with value ONLINE_GAME or, failing that, when its first
     * contingent listing GAME has amount 0; e.g. amount 0 returns the id, amount 5 moves on to the
     * next subscription.
     */
    default String getUpgradeSubscriptionId() {
        HashMap<String, HashMap<String, Object>> actualSubscriptionsMap = NitroApplication.getInstance().getSettingsManager().activeSubscriptions.value();
        if (actualSubscriptionsMap == null) return null;

        for (Map.Entry<String, HashMap<String, Object>> subscriptionItem : actualSubscriptionsMap.entrySet()) {
            Map<String, Object> subscriptionMap = subscriptionItem.getValue();
            Object subscriptionTypeMap = subscriptionMap.get("subscriptionType");
            String subscriptionId = (String) subscriptionMap.get("id");
            boolean upgradeOnlineGameExists = false;

            if (subscriptionTypeMap != null) {
                // Unchecked casts: subscriptionType must be a map and its attributes a list of
                // maps, or a ClassCastException escapes.
                Object attributes = ((Map<String, Object>) subscriptionTypeMap).get("attributes");
                if (attributes != null) {
                    upgradeOnlineGameExists = Utils.contains((List<Map<String, Object>>) attributes,
                            (attribute) -> "CONTENT_TYPES".equals(attribute.get("key")) && "ONLINE_GAME".equals(attribute.get("value")));
                }
            }
            if (upgradeOnlineGameExists) return subscriptionId; //detected by ONLINE_GAME content type attribute

            Object contingents = subscriptionMap.get("contingents");
            if (contingents == null) continue;

            // Each contingent tested must carry a contentTypes list, since contains is called on
            // it directly.
            Map<String, Object> contingentMap = Utils.findFirst((List<Map<String, Object>>) contingents,
                    (contingent) -> ((ArrayList<String>) contingent.get("contentTypes")).contains("GAME"));
            if (contingentMap == null) continue;

            // The amount is turned to text and parsed as an int, so it must read as a plain
            // integer such as 0 or 3.
            String amount = String.valueOf(contingentMap.get("amount"));
            if (Integer.parseInt(amount) == 0) return subscriptionId; //detected by GAME contingent amount = 0
        }
        return null;
    }

    /**
     * @return default failed view with the failed to load text
     */
    default View getConfigurableFailedView(Refreshable refreshable, Runnable refreshRunnable) {
        // Builds the view via getDefaultFailedView, so overriding that also changes this one, then
        // sets the localized load-failure text when a view came back.
        View failedRefreshView = getDefaultFailedView(refreshable, refreshRunnable);
        if (failedRefreshView != null) {
            TextView text = failedRefreshView.findViewById(R.id.error_refresh_text);
            text.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.failed_to_load_the_data));
        }
        return failedRefreshView;
    }

    /**
     * @param refreshable     interface
     * @param refreshRunnable runnable that invoke refresh in data provider
     * @return Default failed view
     */
    default View getDefaultFailedView(Refreshable refreshable, Runnable refreshRunnable) {
        // Precondition: the refreshable's refresh view must be a ViewGroup, since it is cast to
        // one.
        return Utils.getFailedRefreshView(((ViewGroup) refreshable.getRefreshView()), refreshRunnable);
    }

    default String getDeveloperStructure() {
        return Utils.getStringResourceByName("structure_developer_details_id");
    }

    /**
     * @param dto  purchase option,
     *             access item 'cellTitle' and 'cellButton' text
     */
    default void initDtoPurchaseOption(HashMap<String, Object> dto) {
        // Fills the dto in place with a localized title and a price label; amount must be a
        // numeric string, because new BigDecimal throws on anything else.
        dto.put("cellTitle", LocalizationManager.getInstance().getTranslatedStringById(R.string.paymentOptionsDialog_singlePurchase));
        String amount = Utils.getValueByKey(dto, "amount");
        String currency = Utils.getValueByKey(dto, "currency");
        dto.put("cellButton", Utils.composePriceText(new BigDecimal(amount), Currency.valueOfSafe(currency)));
    }

    /**
     * label on the subscription buy button
     *
     * @param button that need to be changed in order to set different label/text
     */
    default void setupSubscriptionBuyButton(Button button, HashMap<String, Object> subscription) {
        button.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptions_activity_package_subscribe));
    }

    /**
     * Tints the indeterminate progress bar.
     *
     * @param progressBar indeterminate ProgressBar
     */
    default void stylizeLoadingIndicator(@Nullable ProgressBar progressBar) {
        Utils.setIndeterminateProgressTint(progressBar, R.color.progressBar_indeterminate);
    }

    /**
     * An article is available only when all five checks pass, and evaluation stops at the first
     * failing one; isDeliverable does not look at the article.
     */
    default boolean isArticleAvailable(HashMap<String, Object> article) {
        return ArticleState.isAvailableForDevice(article) &&
                ArticleState.isFlaggedAvailable(article) &&
                ArticleState.hasPrice(article) &&
                ArticleState.isDeliverable() &&
                ArticleState.isReleased(article);
    }

    /**
     * By default an active subscription changes nothing, so the result equals isArticleAvailable.
     */
    default boolean isArticleAvailableWithActiveSubscription(HashMap<String, Object> article) {
        return isArticleAvailable(article);
    }

    default void buildGameDetailsUrl(Context context, String gameId, Observing<String> observing) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(context.getString(R.string.deepLink_scheme_http))
                .authority(context.getString(R.string.deepLink_host))
                .appendEncodedPath(context.getString(R.string.deepLink_prefix_game).substring(1))
                .appendQueryParameter("id", gameId);
        // The default hands the URL to the observer synchronously and exactly once; overrides may
        // deliver it later.
        observing.onUpdate(builder.build().toString());
    }

    default void showDeviceRootedDialog(@NonNull Activity activity) {
        // With a single button that finishes the activity, the only way out of this dialog is
        // leaving the screen.
        AlertDialog alert = new AlertDialog.Builder(activity)
                .setTitle(LocalizationManager.getInstance().getTranslatedStringById(R.string.rootDetectedDialog_title, activity.getString(R.string.app_name)))
                .setMessage(LocalizationManager.getInstance().getTranslatedStringById(R.string.rootDetectedDialog_message))
                .setPositiveButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.rootDetectedDialog_buttonPositive),
                        (dialog, which) -> activity.finish())
                .setCancelable(false) //cancelling not possible
                .show();
    }

    /**
     * Requests a client token and stores the received access and refresh tokens.
     */
    default void getClientToken() {
        // On a successful status it stores the new access token, then either stores the returned
        // refresh token or, when none came, tracks an analytics event and clears the stored one;
        // on failure nothing is stored. Unlike getClientTokenSync it passes null instead of the
        // stored refresh token to build the request body.
        APIManager.getInstance().performCall("police", "postAuthToken", (call, headers, body, error, httpStatusCode) -> {
            if (APIManager.ApiManagerCallback.isOK(httpStatusCode)) {
                // Assumes the body is a JsonObject holding access_token; otherwise a cast or null
                // error is thrown inside the callback.
                JsonObject tokenFields = ((JsonObject) body);
                NitroApplication.getInstance().getSettingsManager().accessToken.setValue(tokenFields.get("access_token").getAsString());
                if (tokenFields.has("refresh_token")) {
                    NitroApplication.getInstance().getSettingsManager().refreshToken.setValue(tokenFields.get("refresh_token").getAsString());
                } else {
                    NitroApplication.getInstance().getAnalyticsManager().trackPageEvent("Event Login", "Logout Cannot Refresh Token");
                    NitroApplication.getInstance().getSettingsManager().refreshToken.setValue(null);
                }
            }
        }, APIManager.getInstance().getRequestBodyHashMap(null));
    }

    /**
     * Requests tokens synchronously using the persisted refresh token and stores the result.
     *
     * @return http status code of the request
     */
    default int getClientTokenSync() {
        // Stays 501 when an exception hits before a response exists, e.g. when the service lookup
        // or the network call throws; once a response arrives its real code is returned even if
        // parsing it fails afterwards.
        int httpStatusCode = HttpURLConnection.HTTP_NOT_IMPLEMENTED;
        try {
            String refreshToken = NitroApplication.getInstance().getSettingsManager().refreshToken.value();
            PoliceService policeService = (PoliceService) APIManager.getInstance().getService("police");

            // execute() runs the request on the calling thread and blocks until it finishes, so
            // this must not be called from the main thread.
            final Response<ResponseBody> response = policeService.postAuthToken(APIManager.getInstance()
                    .getRequestBodyHashMap(refreshToken)).execute();
            httpStatusCode = response.code();
            if (httpStatusCode == HttpURLConnection.HTTP_OK) {
                String responseText = IOUtils.toString(response.body().byteStream());
                JsonObject tokenFields = Utils.getGson().fromJson(responseText, JsonObject.class);

                NitroApplication.getInstance().getSettingsManager().accessToken.setValue(tokenFields.get("access_token").getAsString());
                if (tokenFields.has("refresh_token")) {
                    NitroApplication.getInstance().getSettingsManager().refreshToken.setValue(tokenFields.get("refresh_token").getAsString());
                } else {
                    // A 200 reply without refresh_token clears the stored one; unlike the
                    // asynchronous variant no analytics event is sent.
                    NitroApplication.getInstance().getSettingsManager().refreshToken.setValue(null);
                }
            }
        } catch (Exception e) {
            // Every exception is logged and swallowed, so callers learn of failure only through
            // the returned status code.
            LoggerManager.error(e, e.getMessage());
        }
        return httpStatusCode;
    }

    default void loadRenderableWebView(RenderableWebView renderableWebView, String articleUrl) {
        renderableWebView.loadUrl(articleUrl);
    }

    @Nullable
    default HashMap<String, HashMap<String, Object>> getPurchasableSubscriptionTypes() {
        return NitroApplication.getInstance().getSettingsManager().subscriptionTypes.value();
    }

    @WorkerThread
    default Integer prepareCloudGame(HashMap<String, Object> game) {
        // The default does no preparation and answers -1; the annotation marks it for a worker
        // thread.
        return -1;
    }

    default void startPlayCloudGame(Context context, HashMap<String, Object> game, View view) {
        // Logs an error and prints the current stack trace; nothing is started.
        LoggerManager.error("Cloud game isn't supported");
        Thread.dumpStack();
    }

    default String getSubscriptionDeactivationPopupNegativeButton() {
        return LocalizationManager.getInstance().getTranslatedStringById(R.string.dialog_cancel);
    }

    /**
     * A non-null backend locale wins; otherwise one is built from the code, e.g. null and "de"
     * give new Locale("de").
     */
    default Locale getLocale(Locale backendLocale, String localeCode){
        if (backendLocale != null){
            return backendLocale;
        }

        return new Locale(localeCode);
    }

    default Locale getLocale(String localeCode){
        return  new Locale(localeCode);
    }

    default void getDeviceId(OperationCallback operationCallback) {
        // Needs a stored gatewayGames key: without one it shows a server-error message, logs and
        // returns without calling operationCallback.
        String gatewayKey = NitroApplication.getInstance().getSettingsManager().getGatewayKey("gatewayGames");
        if (TextUtils.isEmpty(gatewayKey)) {
            ApplicationManager.showMessage(R.string.consumerDescription_INTERNAL_SERVER_ERROR);
            LoggerManager.error("gatewayKey is null");
            return;
        }

        APIManager.getInstance().performCall("gatewayGames", "device", (call, headers, body, error, httpStatusCode) -> {
            // On success the id from the body is persisted before the callback fires; an empty id
            // is logged and ends the call without notifying the callback.
            if (APIManager.ApiManagerCallback.isOK(httpStatusCode) && body != null) {
                HashMap<String, Object> resHashMap = Utils.toMap((JsonObject) body);
                String deviceId = (String) resHashMap.get("id");
                if (TextUtils.isEmpty(deviceId)) {
                    LoggerManager.error("deviceId is empty");
                    return;
                }
                LoggerManager.debug("deviceId : " + deviceId);
                NitroApplication.getInstance().getSettingsManager().deviceId.setValue(deviceId);
                if (operationCallback != null) {
                    operationCallback.onSucceeded();
                }
            } else if (APIManager.ApiManagerCallback.isFailed(httpStatusCode)) {
                LoggerManager.error("Failed to get deviceId");
                if (operationCallback != null) {
                    // Failure details reach the callback as a map holding the status code and the
                    // error object.
                    operationCallback.onFailed(new HashMap<String, Object>() {{
                        put("httpStatusCode", httpStatusCode);
                        put("error", error);
                    }});
                }
            }
        }, gatewayKey, System.getProperty("http.agent"));
    }

    /**
     * @return Content types of the app contingents, empty by default
     */
    default List<String> getAppContingentContentTypes() {
        return Collections.emptyList();
    }

    default void trackSearchResults(@NonNull String keyword, @NonNull HashMap<String, Object> searchFilters,
                                    @Nullable ArrayList<Object> searchResult) {
        // by default use only keyword and searchResult size
        if (!Utils.isNullOrEmpty(searchResult)) {
            NitroApplication.getInstance().getAnalyticsManager().trackSearchResult(keyword, searchResult.size());
        }
    }

    default void restoreSubscription(String subscriptionId) {
        // On success it posts a refresh_subscriptions event on the default EventBus for
        // subscribers to react to; on any other status it logs and shows an error dialog on the
        // current activity.
        APIManager.getInstance().performCall("gatewayGames", "revertCancellation", (call, headers, body, error, httpStatusCode) -> {
            if (APIManager.ApiManagerCallback.isOK(httpStatusCode)) {
                EventBus.getDefault().post(new NitroEvent("refresh_subscriptions"));
            } else {
                LoggerManager.error("Failed to revert subscription cancellation");
                DialogUtils.showAlertDialog(NitroApplication.getCurrentActivity(),
                        R.string.generic_error_title,
                        R.string.cancel_subscription_error_message);
            }
        }, subscriptionId, "APP");
    }

    default boolean includeInactiveSubscriptions() {
        return false;
    }

    default void initFacebookSdk() {
    }

    default void initCrashlytics() {
    }

    /**
     * @param params of event.
     */
    default void sendFacebookEvent(@NonNull Bundle params) {
    }

    default boolean showSubscriptionPackages() {
        return true;
    }

    default boolean getNetworkStateBroadcastEnabled() {
        return false;
    }

    default boolean isRootCheckEnabled() {
        return false;
    }

    /**
     * @param activeSubscription subscription map
     * @param imageView view that represent displayed subscription image
     *
     * Display a real image based on subscription. Do nothing in default situation
     */
    default void setSubscriptionImage(HashMap<String, Object> activeSubscription, View imageView) {
    }

    /**
     * @param packageData map that represent real package data
     * @param imageView package image view
     */
    default void setPackageImage(HashMap<String, Object> packageData, View imageView) {
    }

    /**
     * Restore status of button or show status label
     *
     * @param activeSubscription real subscription entity
     * @param buttonView active subscription status button or showing label
     */
    default void setSubscriptionStatusButton(HashMap<String, Object> activeSubscription, View buttonView) {
    }

    /**
     * @param resultIntent intent that will used in activity result
     * @param context context that needed to start activity
     */
    default void appendExtraDataToActivityIntent(Intent resultIntent, Context context, String key, HashMap<String, Object> articleItem, Class startTargetActivity){

    }

    default boolean isMultiTenantEnabled(){
        return false;
    }

    default boolean isOfflineModeEnabled(){return false;}
}
