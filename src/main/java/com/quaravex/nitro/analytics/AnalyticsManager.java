package com.quaravex.nitro.analytics;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.Subscription;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.managers.SettingsManager;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.Property;
import com.quaravex.nitro.tools.StringUtils;
import com.quaravex.nitro.tools.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;

/**
 * Wrapper around the analytics client.
 */
public class AnalyticsManager {

    public static final String PAGE_CATEGORY = "pageCategory";
    public static final String PAGE_TITLE = "pageTitle";
    public static final String AUTOMATIC_TRACKING = "automaticTracking";
    public static final String HAS_PARAMETER = "hasParams";
    private static final String FIRST_APP_LAUNCH_TRACKED  = "firstAppLaunchTracked";

    /**
     * A static field set by initManager and shared by all instances. getApplicationContext asserts
     * that it has been set.
     */
    protected static Context sContext = null;

    /**
     * Created lazily and only inside the synchronized getInstance.
     */
    private static AnalyticsManager sInstance = null;
    private AnalyticsClient mAnalyticsClient = null;
    private String mDeviceId;
    /**
     * This field initializer runs before the constructor body, so the environment is read once per
     * instance and later changes to it are not picked up.
     */
    private String mEnvironment = SettingsManager.getEnvironment().toUpperCase();
    private String mApplicationId = null;
    private String mVersion;
    /**
     * This field is refreshed on every sendEvent call, so its value between calls is only the last
     * one read.
     */
    private boolean mIsAnalyticsEnabled;

    protected AnalyticsManager() {
        // This value is only a starting point; sendEvent reads the setting again before every
        // event and overwrites this field.
        mIsAnalyticsEnabled = NitroApplication.getInstance().getSettingsManager().isAnalyticsEnabled();
        initManager(NitroApplication.getInstance());
    }

    /**
     * Returns the singleton instance.
     */
    public synchronized static AnalyticsManager getInstance() {
        // The constructor runs initManager, which sends the first-launch event, before sInstance
        // is assigned. Code reached from that chain must not call getInstance(): the lock is
        // reentrant, so such a call would see null and build a second manager.
        if (sInstance == null) {
            // While this constructor runs, sInstance stays null, so other threads wait on this
            // synchronized method until setup, including trackAppStart, has finished.
            sInstance = new AnalyticsManager();
        }

        return sInstance;
    }

    public void initManager(NitroApplication application) {
        // The context must be set first, because reading the device id and initClient below both
        // use sContext.
        setApplicationContext(application.getApplicationContext());

        mAnalyticsClient = application.getAnalyticsClient();
        mApplicationId = application.getApplicationId();
        mVersion = application.getVersionName();

        // The device id is read once here and added as "Device Id" to every event. It can be null,
        // and then the key is sent with a null value.
        mDeviceId = Settings.System.getString(
            sContext.getContentResolver(),
            Settings.Secure.ANDROID_ID
        );

        // Setup the token list.
        mAnalyticsClient.setTokenList(application.getSettingsManager().getAnalyticsToken());

        // Initialize the client
        mAnalyticsClient.initClient(AnalyticsManager.sContext);

        // Set the option tracking
        mAnalyticsClient.optionTracking(application.getSettingsManager().isAnalyticsEnabled());

        // update visitor id from to analytics client whenever it changes
        application.getSettingsManager().userUuid.observe(this, EnumSet.of(Property.NotificationFlag.CHANGED), newUuid -> {
            // A null uuid clears the visitor id on the client rather than passing null to
            // updateVisitorId.
            if (newUuid == null) {
                mAnalyticsClient.clearVisitorId();
            } else {
                mAnalyticsClient.updateVisitorId(newUuid);
            }
        });

        // Both observers listen for CHANGED only, so they are not told the current value on
        // registration. The initial tracking state comes from isAnalyticsEnabled above, not from
        // gdprOptIn.
        application.getSettingsManager().gdprOptIn.observe(this, EnumSet.of(Property.NotificationFlag.CHANGED), optIn -> {
            // A null opt-in value is ignored, so the client keeps whatever tracking option it had
            // before.
            if (optIn != null) {
                mAnalyticsClient.optionTracking(optIn);
            }
        });

        // Track App Start event.
        trackAppStart();
    }

    public static void setApplicationContext(Context context) {
        sContext = context;
    }

    public static Context getApplicationContext() {
        // Fails with a junit AssertionFailedError instead of returning null when initManager has
        // not run yet.
        Assert.assertFalse("Application context must be initialized", sContext == null);
        return sContext;
    }

    /**
     * On the app start, if it is the first time the app is launched, it will track a first time
     * event using the Tracker method.
     */
    protected void trackAppStart() {
        // A missing stored value counts as "not yet tracked", so a fresh install sends the event.
        Boolean trackingFirstAppLaunchDone = (Boolean) SettingsManager.fetchValue(FIRST_APP_LAUNCH_TRACKED);
        if (trackingFirstAppLaunchDone == null) {
            trackingFirstAppLaunchDone = false;
        }
        if (!trackingFirstAppLaunchDone) {
            // Send track event
            trackEvent("App Start", "First App Launch ");
            // The flag is stored even when sendEvent returned early because analytics was
            // disabled. In that case the first-launch event is never sent on a later start.
            SettingsManager.storeValue(FIRST_APP_LAUNCH_TRACKED, true);
        }
    }

    /**
     * Track install referrer
     * @param campaignName - Name of install campaign
     */
    public void trackInstallReferrer(String campaignName) {

        // A null or empty campaign name leaves out the "Campaign Name" key. A deep-link campaign
        // name added in sendEvent can still replace it.
        Bundle params = createPageParamBundle("Install Referrer", "Install Clicked");

        // check that the campaign name is not empty for valid installs
        if (!StringUtils.stringIsEmpty(campaignName)) {

            // put it into params
            params.putString("Campaign Name", campaignName);
        }

        // send event
        trackPageEvent(params);
    }

    /**
     * Track Login submit action
     */
    public void trackLogin() {
        trackPageEvent("Login", "Login"  );
    }

    /**
     * Track Login result action - SUCCESS
     */
    public void trackLoginSucceeded() {
        trackPageEvent("Event Login", "Login success" );
    }

    /**
     * Track Login result action - FAILED
     */
    public void trackLoginFailed(String URL) {
        trackPageEvent("Event Login", "Login failed Get URL" );
    }

    /**
     * Track Auto Login result action - FAILED
     */
    public void trackAutologinFailed(int httpStatusCode, Object data) {
        trackPageEvent("Event Login", "Auto Login Failed Login LCM Refresh Token" );
    }

    /**
     * Track logout initiated by the user.
     */
    public void trackLogoutByUser() {
        trackPageEvent("Event Login", "Logout By User");
    }

    /**
     * Track logout caused by an expired session.
     */
    public void trackLogoutSessionExpired() {
        trackPageEvent("Event Login", "Logout Session Expired" );
    }

    /**
     * Track a menu visit.
     */
    public void trackMenuVisit(@NonNull String title) {
        // For example, the title "Settings" is sent as "Menu Settings".
        trackPageEvent("Menu", String.format("Menu %s", title));
    }

    /**
     * Track when user clears search history.
     */
    public void trackSettingsClearSearchHistory() {
        trackEvent("Event Settings", "Settings Clear Search History");
    }

    /**
     * Track when the user agrees to clear their search history.
     */
    public void trackSettingsClearSearchHistoryYes() {
        trackEvent("Event Settings", "Settings Clear Search History Yes");
    }

    /**
     * Track when the user does not agree to clear their search history.
     */
    public void trackSettingsClearSearchHistoryNo() {
        trackEvent("Event Settings", "Settings Clear Search History No");
    }

    /**
     * Track teaser popup negative click.
     */
    public void trackTeaserPopupClickNo() {
        trackPageEvent("Event Popup", "Teaser Popup Dialog Clicked No");
    }

    /**
     * Track teaser popup positive click.
     */
    public void trackTeaserPopupClickYes() {
        trackPageEvent("Event Popup", "Teaser Popup Dialog Clicked Yes");
    }

    /**
     * Track when download of app update failed due to storage not writable.
     */
    public void trackAppUpdateDownloadFailedExternalStorageNotWritable() {
        trackEvent("App Update", "Download Storage not Writable");
    }

    /**
     * Track when download of app update failed due to lack of storage.
     */
    public void trackAppUpdateDownloadFailedNoSpaceLeft() {
        trackEvent("App Update", "Download no Space Left");
    }

    /**
     * Track when a push notification is received and clicked.
     */
    public void trackPushNotificationClicked() {

        // create bundle with params
        Bundle params = createPageParamBundle("Push Notification", "Push Notification Clicked");
        // send event
        trackEvent(params);
    }

    /**
     * Track the result of an article purchase.
     */
    public void trackArticlePurchaseResult(HashMap<String, Object> article, String price, String delivery) {
        try {
            // create bundle with params
            Bundle params = createPageParamBundle("Purchase", delivery);
            // apply article detail info
            setArticleDetailInfo(params, article);
            // add money value
            params.putDouble("Purchase Amount", TextUtils.isEmpty(price) ? 0 : Double.parseDouble(price));
            // send event
            trackPageEvent(params);
        } catch (Exception e) {
            // Any failure while building the bundle, such as a bad price or article id, drops this
            // event and only logs it.
            LoggerManager.error(e, "track %s failed for article %s", delivery, article.get("id"));
        }
    }

    /**
     * Track when user choose to continue using subscription after repurchase reminder dialog.
     */
    public void trackSubscriptionRepurchaseReminderContinued(@NonNull HashMap<String, Object> article) {
        try {
            // create bundle with params
            Bundle params = createPageParamBundle("Purchase", "Click Subscription Repurchase Reminder Continue");
            // apply article detail info
            setArticleDetailInfo(params, article);
            // send event
            trackPageEvent(params);
        } catch (Exception e) {
            LoggerManager.error(e, "track (subscriptionRepurchaseReminderContinued) failed for article %s", article.get("id"));
        }
    }

    /**
     * Track when user explicitly confirmed purchase of their subscription (chooses to buy it).
     */
    public void trackSubscriptionPurchaseConfirmed() {
        trackPageEvent(createPageParamBundle("Purchase", "Click Subscription Confirm"));
    }

    /**
     * Track when user explicitly confirmed purchase of their subscription (chooses to buy it).
     */
    public void trackSubscriptionPurchaseConfirmed(@NonNull HashMap<String, Object> article) {
        try {
            // create bundle with params
            Bundle params = createPageParamBundle("Purchase", "Click Subscription Confirm");
            // apply article detail info
            setArticleDetailInfo(params, article);
            // send event
            trackPageEvent(params);
        } catch (Exception e) {
            LoggerManager.error(e, "track (SubscriptionPurchaseConfirmed) failed for article %s", article.get("id"));
        }
    }

    /**
     * Track when user explicitly cancelled purchase of their subscription (chooses not to buy it).
     */
    public void trackSubscriptionPurchaseCancelled() {
        trackPageEvent(createPageParamBundle("Purchase", "Click Subscription Cancel"));
    }

    /**
     * Track when user explicitly cancelled purchase of their subscription (chooses not to buy it).
     */
    public void trackSubscriptionPurchaseCancelled(@NonNull HashMap<String, Object> article) {
        try {
            Bundle params = createPageParamBundle("Purchase", "Click Subscription Cancel");
            setArticleDetailInfo(params, article);
            trackPageEvent(params);
        } catch (Exception e) {
            LoggerManager.error(e, "track (SubscriptionPurchaseCancelled) failed for article %s", article.get("id"));
        }
    }

    /**
     * Track when user sees a subscription promotion page.
     */
    public void trackSubscriptionPromotionPage() {
        trackPageEvent("Purchase", "Subscription Promotion Page");
    }

    /**
     * Track when activation confirmation page is shown.
     */
    public void trackSubscriptionActivationPage() {
        trackPageEvent("Purchase", "Subscription Activation Page");
    }

    /**
     * Track when upgrade page is shown.
     */
    public void trackSubscriptionUpgradePage() {
        trackPageEvent("Purchase", "Subscription Upgrade Page");
    }

    /**
     * Track when user explicitly confirmed upgrade of their subscription.
     */
    public void trackSubscriptionUpgradeConfirmed(@NonNull HashMap<String, Object> article) {
        try {
            Bundle params = createPageParamBundle("Purchase", "Click Subscription Upgrade Confirm");
            setArticleDetailInfo(params, article);
            trackPageEvent(params);
        } catch (Exception e) {
            LoggerManager.error(e, "track (SubscriptionUpgradeConfirmed) failed for article %s", article.get("id"));
        }
    }

    /**
     * Track when user explicitly cancelled upgrade of their subscription.
     */
    public void trackSubscriptionUpgradeCancelled(@NonNull HashMap<String, Object> article) {
        try {
            Bundle params = createPageParamBundle("Purchase", "Click Subscription Upgrade Cancel");
            setArticleDetailInfo(params, article);
            trackPageEvent(params);
        } catch (Exception e) {
            LoggerManager.error(e, "track (SubscriptionUpgradeCancelled) failed for article %s", article.get("id"));
        }
    }

    /**
     * Track when user explicitly confirmed upsell of their subscription.
     */
    public void trackSubscriptionUpsellConfirmed(@NonNull HashMap<String, Object> article) {
        try {
            Bundle params = createPageParamBundle("Purchase", "Click Subscription Upsell Confirm");
            setArticleDetailInfo(params, article);
            trackPageEvent(params);
        } catch (Exception e) {
            LoggerManager.error(e, "track (SubscriptionUpsellConfirmed) failed for article %s", article.get("id"));
        }
    }

    /**
     * Track when user explicitly cancelled upsell of their subscription.
     */
    public void trackSubscriptionUpsellCancelled(@NonNull HashMap<String, Object> article) {
        try {
            Bundle params = createPageParamBundle("Purchase", "Click Subscription Upsell Cancel");
            setArticleDetailInfo(params, article);
            trackPageEvent(params);
        } catch (Exception e) {
            LoggerManager.error(e, "track (SubscriptionUpsellCancelled) failed for article %s", article.get("id"));
        }
    }

    /**
     * Track when user has successfully purchased a subscription.
     */
    public void trackSubscriptionPurchaseSuccess() {

        // create bundle with params
        Bundle params = createPageParamBundle("Purchase", "Purchase Subscription Success");

        // Check for Facebook tracking
        if (NitroApplication.getInstance().getSettingsManager().isFacebookAnalyticsEnabled()) {
            // add flag for this event to be reported also to Facebook
            params.putBoolean("sendFacebookEvent", true);
        }

        // send event
        trackPageEvent(params);
    }

    /**
     * Track when user has successfully purchased a subscription in app.
     */
    public void trackSubscriptionInAppPurchaseSuccess() {

        // create bundle with params
        Bundle params = createPageParamBundle("Purchase In App", "Purchase Subscription Success");

        // Check for Facebook tracking
        if (NitroApplication.getInstance().getSettingsManager().isFacebookAnalyticsEnabled()) {
            // add flag for this event to be reported also to Facebook
            params.putBoolean("sendFacebookEvent", true);
        }

        // send event
        trackPageEvent(params);
    }

    /**
     * Track when user has failed purchase for a subscription (either browser or in app)
     */
    public void trackSubscriptionPurchaseFailure(@NonNull String purchaseType) {
        // The purchase type is appended after a space, for example "Purchase Subs Failed In App".
        trackPageEvent("Purchase", String.format("Purchase Subs Failed %s", purchaseType));
    }

    /**
     * Track when user explicitly confirmed cancellation of a subscription.
     */
    public void trackSubscriptionCancellationConfirmed(@NonNull String subscriptionId) {
        Bundle params = createPageParamBundle("Purchase", "Click Subs Cancellation Confirm");
        params.putString("Subscription Id", subscriptionId);
        trackPageEvent(params);
    }

    /**
     * Track when user explicitly confirmed management of a subscription.
     */
    public void trackSubscriptionManagementConfirmed(@NonNull String subscriptionId) {
        Bundle params = createPageParamBundle("Purchase", "Click Subscription Management Confirm");
        params.putString("Subscription Id", subscriptionId);
        trackPageEvent(params);
    }

    /**
     * Track when user explicitly cancelled cancellation of a subscription.
     */
    public void trackSubscriptionCancellationCancelled(@NonNull String subscriptionId) {
        Bundle params = createPageParamBundle("Purchase", "Click Subs Cancellation Cancel");
        params.putString("Subscription Id", subscriptionId);
        trackPageEvent(params);
    }

    /**
     * Track when user explicitly cancelled management of a subscription.
     */
    public void trackSubscriptionManagementCancelled(@NonNull String subscriptionId) {
        Bundle params = createPageParamBundle("Purchase", "Click Subscription Management Cancel");
        params.putString("Subscription Id", subscriptionId);
        trackPageEvent(params);
    }

    /**
     * Track when redeem voucher was cancelled by user.
     */
    public void trackRedeemVoucherCanceled() {
        trackEvent("Voucher", "Voucher Redeem Cancelled");
    }

    /**
     * Track when open the Redeem Voucher code dialog
     */
    public void trackRedeemVoucher() {
        trackPageEvent("Voucher", "Voucher Redeem");
    }

    /**
     * Track when the redeem button is clicked
     */
    public void trackRedeemVoucherClicked() {
        trackPageEvent("Voucher", "Redeem Clicked");
    }

    /**
     * Track the redeem voucher success event.
     */
    public void trackRedeemVoucherSuccess() {
        trackEvent("Voucher", "Voucher Redeemed Successfully");
    }

    /**
     * Track the redeem voucher error event when code was not found.
     */
    public void trackRedeemVoucherNotFound() {
        // The voucher failure titles use "|" between the outcome and the reason.
        trackPageEvent("Voucher", "Voucher Failed|Not Found");
    }

    /**
     * Track the redeem voucher error event for voucher already used.
     */
    public void trackRedeemVoucherAlreadyUsed() {
        trackPageEvent("Voucher", "Voucher Failed|Already Used");
    }

    /**
     * Track the redeem voucher error event for an expired voucher.
     */
    public void trackRedeemVoucherExpired() {
        trackPageEvent("Voucher", "Voucher Failed|Expired");
    }

    /**
     * Track the redeem voucher error event when voucher is already owned.
     */
    public void trackRedeemVoucherAlreadyOwned() {
        trackPageEvent("Voucher", "Voucher Failed|Subs Already Owned");
    }

    /**
     * Track the redeem voucher error event.
     */
    public void trackRedeemVoucherUnknownError() {
        trackPageEvent("Voucher", "Voucher Failed|Redeem Unknown Error");
    }

    /**
     * Track redeem voucher result.
     */
    public void trackRedeemVoucherResult(@NonNull String redeemResult) {
        trackPageEvent("Voucher", redeemResult);
    }

    public void trackDataSharingOptIn() {
        trackPageEvent("Service", "Opt-In for Data Sharing");
    }

    public void trackDataSharingOptOut() {
        trackPageEvent("Service", "Opt-Out for Data Sharing");
    }

    /**
     * Track when delivery of wallet item failed download due to storage not writable.
     *
     * @param walletItem - wallet item for which url delivery request occurred.
     */
    public void trackDeliveryDownloadFailedExternalStorageNotWritable(@NonNull HashMap<String, Object> walletItem) {
        try {
            // The category comes from a string resource and does not go through
            // getDeliveryPageCategory, unlike the other delivery events.
            Bundle params = createEventParams(sContext.getString(R.string.tracking_page_category_event_downloaded_article),
                                              "Delivery Failed | External Storage Not Writable");
            setArticleDetailInfo(params, walletItem);
            trackPageEvent(params);
        } catch (Exception e) {
            LoggerManager.error(e, "track (DeliveryDownloadFailedExternalStorageNotWritable) failed for article %s", walletItem.get("id"));
        }
    }

    /**
     * Track when download of wallet item failed.
     * @param httpStatusCode - status code
     * @param responseObject - error
     * @param walletItem     - wallet item for which url delivery request occurred.
     */
    public void trackDeliveryDownloadFailed(int httpStatusCode, Object responseObject, @NonNull HashMap<String, Object> walletItem) {
        try {
            // The timeout check comes first, so a timed-out request is reported as a timeout even
            // when the response is an IOException.
            if (APIManager.ApiManagerCallback.isTimeOut(httpStatusCode)) {
                trackDeliveryDownloadRequest(walletItem, "Delivery Failed | Timeout");
            } else {
                if (responseObject instanceof IOException) {
                    // The trailing space is part of the event title as sent.
                    trackDeliveryDownloadRequest(walletItem, "Delivery Failed | Download IO Error ");
                } else {
                    trackDeliveryDownloadRequest(walletItem, "Delivery Failed | Download Error");
                }
            }
        } catch (Exception e) {
            LoggerManager.error(e, "track (DeliveryDownloadFailed) failed for article %s", walletItem.get("id"));
        }
    }

    /**
     * Track when download of wallet item succeeded.
     */
    public void trackDeliveryDownloadSucceeded(@NonNull HashMap<String, Object> walletItem) {
        trackDeliveryDownloadRequest(walletItem, "Delivery Wallet Item Downloaded");
    }

    /**
     * Track a failed url delivery request by its status code.
     *
     * @param walletItem - wallet item for which url delivery request occurred.
     * @param httpStatusCode - HTTP status code of responce
     */
    public void trackUrlDeliveryError(int httpStatusCode, HashMap<String, Object> walletItem) {

        // check against known errors and track them individually
        if (APIManager.ApiManagerCallback.isNoValidLicense(httpStatusCode)) {
            trackDeliveryUrlFailedArticleHasNoMoreValidLicence(walletItem);
        } else if (APIManager.ApiManagerCallback.isAuthorizationProblem(httpStatusCode)) {
            trackDeliveryUrlFailedUserNotLoggedIn(walletItem);
        } else if (APIManager.ApiManagerCallback.isArticleNotFound(httpStatusCode)) {
            trackDeliveryUrlFailedNoSuchArticle(walletItem);
        } else {
            trackDeliveryUrlFailedUnknownError(walletItem);
        }
    }

    /**
     * Track when url delivery request failed due to local state inconsistency.
     *
     * @param walletItem - wallet item for which url delivery request occurred.
     */
    public void trackDeliveryUrlFailedUserLost(@NonNull HashMap<String, Object> walletItem) {
        trackDeliveryDownloadRequest(walletItem, "Delivery Request Failed | User Lost");
    }

    /**
     * Track when url delivery request failed and user is not logged in.
     *
     * @param walletItem wallet item for which was url delivery requested
     */
    public void trackDeliveryUrlFailedUserNotLoggedIn(@NonNull HashMap<String, Object> walletItem) {
        trackDeliveryDownloadRequest(walletItem, "Delivery Failed | User Not Logged In");
    }

    /**
     * Track when url delivery request failed due to no valid license found.
     *
     * @param walletItem wallet item for which was url delivery requested
     */
    public void trackDeliveryUrlFailedArticleHasNoMoreValidLicence(@NonNull HashMap<String, Object> walletItem) {
        trackDeliveryDownloadRequest(walletItem, "Delivery Failed | Article Has No More Valid License");
    }

    /**
     * Track when url delivery request failed due to no valid license found for any item in a collection.
     *
     * @param walletItem wallet item for which was url delivery requested
     */
    public void trackDeliveryUrlFailedCollectionHasNoMoreValidLicence(@NonNull HashMap<String, Object> walletItem) {
        trackDeliveryDownloadRequest(walletItem, "Delivery Failed | Collection items have no more valid licenses.");
    }

    /**
     * Track when url delivery request failed because it was made for an invalid article.
     *
     * @param walletItem wallet item which was requested for delivery
     */
    public void trackDeliveryUrlFailedNoSuchArticle(@NonNull HashMap<String, Object> walletItem) {
        trackDeliveryDownloadRequest(walletItem, "Delivery Failed | No Article Exists For The Specified Id");
    }

    /**
     * Track when url delivery request failed due to no active unlimited subscription.
     *
     * @param walletItem wallet item which url was being requested for
     */
    public void trackDeliveryUrlFailedNoActiveUnlimitedSubscription(@NonNull HashMap<String, Object> walletItem) {
        trackDeliveryDownloadRequest(walletItem, "Delivery Failed | No Active Unlimited Subscription");
    }

    /**
     * Track when url delivery request failed for any other reason.
     *
     * @param walletItem wallet item which download url was requested for
     */
    public void trackDeliveryUrlFailedUnknownError(@NonNull HashMap<String, Object> walletItem) {
        trackDeliveryDownloadRequest(walletItem, "Delivery Failed | Unknown Error");
    }

    /**
     * Track when url delivery request succeeded.
     *
     * @param walletItem - wallet item which was requested for delivery
     */
    public void trackDeliveryUrlSucceeded(@NonNull HashMap<String, Object> walletItem) {
        trackDeliveryDownloadRequest(walletItem, "Article Delivery URL Returned");
    }

    /**
     * Track when either url delivery or download request is made.
     * Either url has failed/succeeded or download has failed/succeeded.
     *
     * @param walletItem wallet item which is either downloaded or for which url was requested.
     * @param message    information about action
     */
    protected void trackDeliveryDownloadRequest(@NonNull HashMap<String, Object> walletItem, @NonNull String message) {
        try {
            // The event name is "Screen View" (through trackPageEvent) while the Event Type
            // parameter is "Event". The category comes from getDeliveryPageCategory, which
            // subclasses can override.
            Bundle params = createEventParams(getDeliveryPageCategory(walletItem), message);
            setArticleDetailInfo(params, walletItem);
            trackPageEvent(params);
        } catch (Exception e) {
            LoggerManager.error(e, "track (DeliveryDownloadRequest) failed for article %s", walletItem.get("id"));
        }
    }

    /**
     * Track when user wants to share a wallet item.
     *
     * @param walletItem wallet item to be shared
     * @param shareVector vector trough which user shares the wallet item
     */
    public void trackClickShareArticle(@NonNull HashMap<String, Object> walletItem, @NonNull String shareVector) {
        try {
            Bundle params = createPageParamBundle(
                sContext.getString(R.string.tracking_page_category_event_downloaded_article),
                String.format("Click Share To %s", shareVector));
            setArticleDetailInfo(params, walletItem);
            trackPageEvent(params);
        } catch (Exception e) {
            LoggerManager.error(e, "track (ClickShareArticle) failed for article %s", walletItem.get("id"));
        }
    }

    /**
     * Track when error page is visited.
     */
    public void trackErrorVisit(@NonNull String errorMessage) {
        trackPageEvent("Error", String.format("Error Page %s", errorMessage));
    }

    /**
     * Track successful search.
     *
     * @param term                search term
     * @param numberOfSearchItems number of search item in result
     */
    public void trackSearchResult(@NonNull String term, int numberOfSearchItems) {
        Bundle params = createPageParamBundle("Search", "Search Result");
        params.putString("Search Term", term);
        // The result count and, in the selected variant, the click position are sent as ints.
        // Every other value is a string.
        params.putInt("Search Result", numberOfSearchItems);
        trackPageEvent(params);
    }

    /**
     * Track the selected item from the search result
     *
     * @param term                search term
     * @param numberOfSearchItems number of search item in result
     * @param selectedItem        this is the position of the item from the searched results
     */
    public void trackSearchResultSelected(@NonNull String term, int numberOfSearchItems, int selectedItem) {
        Bundle params = createPageParamBundle("Search", "Search Result");
        params.putString("Search Term", term);
        params.putInt("Search Result", numberOfSearchItems);
        params.putInt("Search Click Position", selectedItem);
        trackPageEvent(params);
    }

    /**
     * Set the parameters of article details to the bundle.
     *
     * @param params  the parameters bundle
     * @param article the article to extract details from
     */
    @SuppressWarnings("SameParameterValue")
    public void setArticleDetailInfo(Bundle params, HashMap<String, Object> article) {

        // Every value goes through String.valueOf, so a missing title or publisher becomes the
        // text "null". The id must print as a plain integer: Integer 42 gives "42" and then 42L,
        // while a Double 42.0 gives "42.0" and a missing id gives "null", and both throw
        // NumberFormatException. Callers that catch exceptions then drop the whole event.
        setArticleDetailInfo(params,
                Long.valueOf(String.valueOf(article.get("id"))),
                String.valueOf(article.get("title")),
                String.valueOf(article.get("publisher")));
    }

    /**
     * Set the parameters of article details to the bundle.
     *
     * @param params     the parameters bundle
     * @param articleId  the article id
     * @param articleTitle the article name
     * @param articlePublisher the article publisher
     */
    @SuppressWarnings("SameParameterValue")
    @Deprecated
    public void setArticleDetailInfo(@NonNull Bundle params, long articleId,
                                     @NonNull String articleTitle, @NonNull String articlePublisher) {
        // Existing values under these three keys are overwritten, so this must run after anything
        // else that puts them.
        params.putLong("Article Id", articleId);
        params.putString("Article Name", articleTitle);
        params.putString("Article Artist", articlePublisher);
    }

    /**
     * Forward page event to tracking service.<br>
     *
     * @param params the composite containing event params.
     */
    public void trackPageEvent(@NonNull Bundle params) {
        // Page bundles are always sent under the event name "Screen View". The category and title
        // are taken from the bundle as it is.
        sendEvent("Screen View", params);
    }

    /**
     * Track simple page view with no extra parameters.
     */
    public void trackPageEvent(@NonNull String category, @NonNull String title) {
        trackPageEvent(category, title, null);
    }

    /**
     * Track page view with a map of extra parameters.
     */
    public void trackPageEvent(@NonNull String category, @NonNull String title,
                               @Nullable Map<String, Object> values) {

        Bundle params = createPageParamBundle(category, title);

        // Add extra parameters from the map
        if (!Utils.isNullOrEmpty(values)) {
            // Each value is turned into text with String.valueOf, so null becomes "null". These
            // keys are added after the page keys and can overwrite them.
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                params.putString(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }

        sendEvent("Screen View", params);
    }

    /**
     * Create a bundle with the params(Pass "Event Type" and "Screen View" params).
     */
    public Bundle createPageParamBundle(@NonNull String category, @NonNull String title) {
        // This differs from createEventParams only in the "Event Type" value. The event name
        // passed to sendEvent is chosen separately by each caller.
        Bundle params = new Bundle();
        params.putString("Event Type", "Screen View" );
        params.putString("Page Category", category );
        params.putString("Page Title", title );
        return params;
    }

    /**
     * Track event with a composite of event params.<br>
     * <b>This method is suitable for param composites created with {@link #setArticleDetailInfo(Bundle, HashMap)} for article details.</b>
     *
     * @param params the composite containing event params.
     */
    protected void trackEvent(@NonNull Bundle params) {
        // Sent under the event name "Event", whatever "Event Type" the bundle already holds.
        sendEvent("Event", params);
    }

    /**
     * Track event from category and action.
     *
     * @param category Mandatory. data representing categorization tier one
     *                 eg. Home, Article
     * @param action   Mandatory.
     */
    public void trackEvent(@NonNull String category, @NonNull String action) {
        sendEvent("Event", createEventParams(category, action)
        );
    }

    /**
     * Generate params for event with article details.
     *
     * @param category Mandatory. data representing categorization tier one
     * @param action Mandatory.
     */
    @Deprecated
    @SuppressWarnings({"SameParameterValue", "unused"})
    public void trackEventWithArticleDetails(@NonNull String category,
                                             @NonNull String action,
                                             String articleId,
                                             String articleTitle,
                                             String articlePublisher) {

        Bundle params = createEventParams(category, action);
        setArticleDetailInfo(params,
                             Long.valueOf(articleId),
                             articleTitle,
                             articlePublisher);
        sendEvent("Event", params);
    }

    /**
     * Generate params for event with article details.
     *
     * @param category Mandatory. data representing categorization tier one
     * @param action Mandatory.
     */
    @SuppressWarnings({"SameParameterValue", "unused"})
    public void trackEventWithArticleDetails(@NonNull String category,
                                             @NonNull String action,
									         HashMap<String, Object> article) {
        Bundle params = createEventParams(category, action);
        setArticleDetailInfo(params, article);
        sendEvent("Event", params);
    }

    /**
     * Generate params for page events with article details
     *
     * @param category Mandatory. data representing categorization tier one
     * @param action   Mandatory.
     */
    @Deprecated
    @SuppressWarnings("SameParameterValue")
    public void trackPageWithArticleDetails(@NonNull String category, @NonNull String action,
                                            String articleId, String articleTitle,
                                            String articlePublisher) {
        Bundle params = createPageParamBundle(category, action);
        setArticleDetailInfo(params,
                             Long.valueOf(articleId),
                             articleTitle,
                             articlePublisher);
        sendEvent("Screen View", params);
    }

    /**
     * Generate params for page events with article details
     *
     * @param category Mandatory. data representing categorization tier one
     * @param action   Mandatory.
     */
    @SuppressWarnings("SameParameterValue")
    public void trackPageWithArticleDetails(@NonNull String category, @NonNull String action,
                                            HashMap<String, Object> article) {
        Bundle params = createPageParamBundle(category, action);
        setArticleDetailInfo(params, article);
        sendEvent("Screen View", params);
    }

    /**
     * Generate params for events.
     *
     * @param category Mandatory. data representing categorization tier one
     * @param action   Mandatory.
     */
    protected Bundle createEventParams(@NonNull String category, @NonNull String action) {

        // The title parameter holds the action here. Callers still choose the event name on their
        // own, so "Event Type" need not match it.
        Bundle params = new Bundle();
        params.putString("Event Type", "Event");
        params.putString("Page Category", category);
        params.putString("Page Title", action);
        return params;
    }

    /**
     * Forward event to tracking service.<br>
     * Additional parameters will be added by this class
     *
     * @param eventName name of the event to be send
     * @param params    params for the given event name
     */
    protected void sendEvent(@NonNull String eventName, @NonNull Bundle params) {

        // re-read the setting, analytics may have been disabled meanwhile
        mIsAnalyticsEnabled = NitroApplication.getInstance().getSettingsManager().isAnalyticsEnabled();
        if (!mIsAnalyticsEnabled) {
            return;
        }

        // Append additional parameters, common for all events
        params.putString("Environment", mEnvironment);
        // The cast fails with ClassCastException if the stored "Service" value is not a String.
        params.putString("Service", (String) SettingsManager.getInstance().getAnalyticsValue("Service"));
        params.putString("Channel", "APP Android");
        params.putString("Device Id", mDeviceId);
        params.putString("Package Name", mApplicationId);
        String sFlavor = AnalyticsDefinitions.getMarketingFlavor();
        params.putString("Marketing Flavor", sFlavor);
        params.putString("App Version", mVersion);

        // Add user login status info.
        params.putString("Authorisation Status", NitroApplication.getInstance().getSettingsManager().signedIn.value() != null
                ? NitroApplication.getInstance().getSettingsManager()
                .signedIn.value() ? "Logged in" : "Not logged in" : "Not logged in");

        // Subscription types(Array of type ids).
        params.putString("Subscription Types", new ArrayList<>(Subscription.getActiveSubscriptionTypesIds()).toString());

        // populate campaign params if needed
        populateCampaignParams(params);

        // check if event has flag to support Facebook reporting (remove flag)
        if (NitroApplication.getInstance().getSettingsManager().isFacebookAnalyticsEnabled() && params.containsKey("sendFacebookEvent")) {
            // The marker key is removed before the bundle is passed on. Neither Facebook nor the
            // analytics client ever receives it, but Facebook does get the common parameters added
            // above.
            params.remove("sendFacebookEvent");
            // The same bundle object then goes to logEvent below, so anything the delegate changes
            // in it is also logged.
            NitroApplication.getInstance().getFlavorDelegate().sendFacebookEvent(params);
        }

        // send event to client
        mAnalyticsClient.logEvent(eventName, params);
    }

    /**
     * If there are campaign params from deep links then put them into params composite
     *
      * @param params destination event parameters composite
     */
    private void populateCampaignParams(Bundle params) {

        // check if we have a tracked campaign
        if (null == NitroApplication.getInstance().getSettingsManager().getCampaignID()) return;

        // get deep link params
        if (null != NitroApplication.getInstance().getSettingsManager().campaignSource.value()) {
            params.putString("Campaign Source", NitroApplication.getInstance().getSettingsManager()
                .campaignSource.value());
        }
        if (null != NitroApplication.getInstance().getSettingsManager().campaignName.value()) {
            params.putString("Campaign Name", NitroApplication.getInstance().getSettingsManager()
                .campaignName.value());
        }
    }

    public AnalyticsClient getAnalyticsClient() {
        return mAnalyticsClient;
    }

    /**
     * Track when tutorial page is shown.
     *
     * @param page index of a page in pager
     */
    public void trackTutorialPageShown(int page) {
        // For example, page 2 is sent as the title "Tutorial 2".
        trackPageEvent("Service", String.format("Tutorial %d", page));
    }

    /**
     * A hook for subclasses. The base class sends nothing.
     */
    public void trackListItemsNumber(String tabTitle, int count) {
        // no op by default, subclasses may override
    }

    /**
     * A hook for subclasses. The base class sends nothing.
     */
    public void trackStartArticleState(@NonNull HashMap<String, Object> walletItem, int orientation) {
        // no op by default, subclasses may override
    }

    /**
     * Returns page category for current delivery based wallet item.
     *
     * By default each item is given the generic "Event Delivery" category.
     * If client has list with categories for specific items it should override this method and provide specific categories.
     *
     * @param walletItem - current delivery based wallet item
     * @return - string representation of page category
     */
    @SuppressWarnings("unused")
    protected String getDeliveryPageCategory(@NonNull HashMap<String, Object> walletItem) {
        // Every delivery event falls back to this single category unless a subclass overrides the
        // method.
        return "Event Delivery";
    }

    /**
     * A hook for subclasses. The base class sends nothing.
     */
    public void trackAndroidInstallerCallback(@NonNull HashMap<String, Object> walletItem, @NonNull String tab) {
        // no op by default, subclasses may override
    }
}
