/*
 * Extends the base user manager as a single shared instance for the games shop. On sign-out it
 * clears the local article database. After user data is fetched, it pages through the user's
 * wallet, storing each item as an article and posting a state event for it. It also shows the
 * subscription promo popup and the web-view dialogs for setting a spending limit and verifying an
 * article payment. It keeps a per-user purchase count on the games gateway (getUserData, then
 * putUserData) that decides whether a spending limit is still offered. Finally, it gates the
 * rate-the-app popup on game plays counted in SettingsManager within a configured number of days
 * from the first trigger.
 */
package com.quaravex.gamesshop.managers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quaravex.gamesshop.GameArticleState;
import com.quaravex.gamesshop.R;
import com.quaravex.gamesshop.activities.NetworkErrorActivity;
import com.quaravex.gamesshop.activities.SplashActivity;
import com.quaravex.nitro.Article;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.NitroDialog;
import com.quaravex.nitro.NitroDialogBuilder;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.api.LcmService;
import com.quaravex.nitro.event.ArticleStateUpdateEvent;
import com.quaravex.nitro.managers.DataManager;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.managers.SettingsManager;
import com.quaravex.nitro.managers.UserManager;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.templates.RenderableWebView;
import com.quaravex.nitro.templates.WebViewClientDelegate;
import com.quaravex.nitro.tools.DialogUtils;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.Property;
import com.quaravex.nitro.tools.StringUtils;
import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class GamesUserManager extends UserManager
{
    // Config and user data keys
    public static final String SINGLE_PURCHASE_MAX_COUNT = "singlePurchaseMaxCount";
    /**
     * Key in the gateway user data holding the purchases counted so far; read by both
     * purchase-info methods and written by sendUserPurchaseInfo(Integer, Boolean).
     */
    public static final String SINGLE_PURCHASE_COUNT = "singlePurchaseCount";
    /**
     * Key in the gateway user data for whether a spending limit should still be offered; an absent
     * or empty value is read as true.
     */
    public static final String OFFER_SPENDING_LIMIT = "offerSpendingLimit";
    public static final String SHOW_ACTIVATION_POPUP = "showActivationPopup";
    /**
     * Page size for wallet requests; a page that comes back exactly this full makes fetchWallet
     * request the next page.
     */
    public static final int DEFAULT_WALLET_LIMIT = 50;
    public static final String CONFIG_SPENDING_LIMIT_ENABLED = "spendingLimitEnabled";
    public static final String CONFIG_DONT_APPEND_PRICE_WHILE_DISPLAY_SUBSCRIPTION = "dontAppendPriceWhileDisplaySubscription";

    /**
     * SettingsManager key counting game plays; onRateTheAppPopupConditionTriggered increments it
     * and a negative click on the rate popup resets it to 0.
     */
    private static final String GAMES_PLAYED_COUNT = "gamesPlayedCount";
    /**
     * Key inside the chosen showConditions session map that holds how many game plays are
     * required.
     */
    private static final String CONDITION_GAME_PLAYS = "gamePlays";

    /**
     * Created lazily by getInstance and shared by every caller afterwards.
     */
    private static GamesUserManager sInstance;

    public static GamesUserManager getInstance()
    {
        // The outer check skips locking once the instance exists, and the inner check stops a
        // second thread that waited on the lock from creating another one.
        if (sInstance == null)
        {
            synchronized (GamesUserManager.class)
            {
                if (sInstance == null)
                {
                    sInstance = new GamesUserManager();
                }
            }
        }
        return sInstance;
    }

    @Override
    protected void onSignedInChanged(Boolean signedIn)
    {
        // A null value does not clear anything; only an explicit false (signed out) clears the
        // stored articles before the base handler runs.
        if (signedIn != null && !signedIn)
        {
            // Clears user specific data
            DataManager.getInstance().clearDatabase();
        }

        super.onSignedInChanged(signedIn);
    }

    @Override
    public void fetchUserData()
    {
        super.fetchUserData();

        // Starts at offset 0; any further pages are requested by fetchWallet itself, so callers
        // never pass a later offset here.
        fetchWallet(0);
    }

    public void subscribeFromOverlayPopup()
    {
        // Uses the current activity and asks for no success popup.
        subscribeFromOverlayPopup(NitroApplication.getCurrentActivity(), false);
    }

    /**
     * subscribe for newsletters: sends the sign-up data to the client config's "newsletterUrl"
     */
    public void subscribeToNewsletter(HashMap<String, Object> params, APIManager.ApiManagerCallback callback)
    {
        // The sign-up params are sent with the URL read from the client config key newsletterUrl
        // as the last argument.
        APIManager.getInstance().performCall("gatewayGames", "sendNewsletter", callback, params, GamesSettingsManager.getInstance().getValueFromClientConfig("newsletterUrl"));
    }


    /**
     * Shows a subscribe popup dialog.
     */
    public void subscribeFromOverlayPopup(final Context context, boolean showSuccessPopup)
    {
        // Without a promoPopup entry in the popup configurations, nothing is shown and no
        // analytics are sent.
        HashMap<String, Object> popupConfig = GamesSettingsManager.getInstance().popupsConfigurations.value().get("promoPopup");
        if (popupConfig == null)
        {
            return;
        }

        // String.valueOf turns a missing id into the text "null", and that text is then tracked
        // and sent as the subscription id.
        final String subscriptionTypeId = String.valueOf(popupConfig.get("subscriptionTypeId"));

        getInstance().showPopup(context, "promoPopup", showSuccessPopup, new PopupClickCallback()
        {
            @Override
            public void onPositiveButtonClick(NitroDialog dialog)
            {
                GamesAnalyticsManager.getInstance().trackSubscriptionTeaserPopupSubscribeClicked(subscriptionTypeId);

                // Subscribes against the activity current at click time, not the context passed
                // in, using a one-entry params map holding the subscription type id.
                subscribe(NitroApplication.getCurrentActivity(), new HashMap<String, Object>() {{ put("id", subscriptionTypeId); }}, new SubscribeCallback()
                {
                    @Override
                    public void onSubscribeSucceeded(String successPopupId, String successMessage)
                    {
                        // On success the activation popup is shown with a callback that posts
                        // refresh_subscriptions, so subscription lists reload from it.
                        showActivationPopup(NitroApplication.getCurrentActivity(), () -> EventBus.getDefault().post(new NitroEvent("refresh_subscriptions")));
                    }

                    @Override
                    public void onSubscribeFailed(String errorMessage)
                    {
                        // wrap message in html
                        errorMessage = StringUtils.wrapToHtml(errorMessage,
                                NitroApplication.getInstance().getString(R.string.CUSTOM_FONT),
                                String.valueOf(NitroApplication.getInstance().getResources().getInteger(R.integer.dialog_message_text_size)),
                                String.valueOf(NitroApplication.getInstance().getResources().getInteger(R.integer.dialog_message_text_spacing)),
                                Utils.getHexColor(context, R.color.dialog_background));

                        // The error dialog has a single close button with action id -2, and its
                        // delegate dismisses the dialog whatever action arrives.
                        new NitroDialogBuilder(NitroApplication.getCurrentActivity())
                                .setTitle(LocalizationManager.getInstance().getTranslatedStringById(R.string.errorDialog_subscriptionFailedTitle))
                                .setTitleSize(String.valueOf(NitroApplication.getInstance().getResources().getInteger(R.integer.dialog_title_text_size)))
                                .setMessage(errorMessage)
                                .setButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.dialog_close), -2)
                                .setDelegate((nitroDialog, actionId, data, callback) -> nitroDialog.dismiss())
                                .setButtonOrientation(NitroDialog.ButtonOrientation.HORIZONTAL)
                                .show();
                    }

                    @Override
                    public void onLoginFailed(String errorMessage)
                    {
                        // A message of exactly "Cancelled" shows no dialog; any other login
                        // failure is wrapped in HTML and shown like a subscribe failure.
                        if (!"Cancelled".equals(errorMessage))
                        {
                            // wrap message in html
                            errorMessage = StringUtils.wrapToHtml(errorMessage,
                                    NitroApplication.getInstance().getString(R.string.CUSTOM_FONT),
                                    String.valueOf(NitroApplication.getInstance().getResources().getInteger(R.integer.dialog_message_text_size)),
                                    String.valueOf(NitroApplication.getInstance().getResources().getInteger(R.integer.dialog_message_text_spacing)),
                                    Utils.getHexColor(context, R.color.dialog_background));

                            new NitroDialogBuilder(NitroApplication.getCurrentActivity())
                                    .setTitle(LocalizationManager.getInstance().getTranslatedStringById(R.string.login_failed))
                                    .setTitleSize(String.valueOf(NitroApplication.getInstance().getResources().getInteger(R.integer.dialog_title_text_size)))
                                    .setMessage(errorMessage)
                                    .setButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.dialog_close), -2)
                                    .setDelegate((nitroDialog, actionId, data, callback) -> nitroDialog.dismiss())
                                    .setButtonOrientation(NitroDialog.ButtonOrientation.HORIZONTAL)
                                    .show();
                        }
                    }
                });
            }

            @Override
            public void onNegativeButtonClick(NitroDialog dialog)
            {
                // A cancel is only tracked; no subscription call is made.
                GamesAnalyticsManager.getInstance().trackSubscriptionTeaserPopupCancelled(subscriptionTypeId);
            }
        });
    }

    /**
     * Gets a list of playable articles.
     */
    private List<HashMap<String, Object>> getPlayableArticles()
    {
        // fetch playable articles
        return DataManager.getInstance().getArticlesByState(GameArticleState.PLAYABLE);
    }

    public void gdprPopupPositiveButtonClick(Context context, Object relatedData)
    {
        // relatedData must be a HashMap or the cast throws; an "actions" value that is not a List
        // is ignored.
        final Object entityRef = ((HashMap<String, Object>)relatedData).get("actions");
        if (entityRef instanceof List)
        {
            Library.handleListOfActions(context, (List<HashMap<String, Object>>)entityRef);
        }
    }

    public void promoPopupPositiveButtonClick(Context context, Object relatedData)
    {
        // Runs nothing immediately: it registers an observer owned by this manager on the
        // subscribed property, and the actions run only when a CHANGED notification carries true.
        // Each call registers another observer.
        NitroApplication.getInstance().getSettingsManager().subscribed.observe(this, EnumSet.of(Property.NotificationFlag.CHANGED), (isSubscribed) -> {
            if (isSubscribed)
            {
                final Object entityRef = ((HashMap<String, Object>)relatedData).get("actions");
                if (entityRef instanceof List)
                {
                    Library.handleListOfActions(context, (List<HashMap<String, Object>>)entityRef);
                }
            }
        });

    }

    public void activationPopupPositiveButtonClick(Context context, Object relatedData)
    {
        // Only posts refresh_subscriptions; relatedData is not read.
        EventBus.getDefault().post(new NitroEvent("refresh_subscriptions"));
    }

    /**
     * Requests one page of the my-wallet structure with omitCache=true, limit 50 and the given
     * offset, and updates walletItemsCount from the result.
     */
    public void fetchWallet(int offset)
    {
        APIManager.getInstance().performCall("structure", "structure", (call, headers, result, errorObject, httpStatusCode) -> {
            // A failed call is only logged; walletItemsCount keeps its previous value and no
            // further pages are fetched.
            if (APIManager.ApiManagerCallback.isFailed(httpStatusCode, result))
            {
                LoggerManager.debug("No wallet: %s", httpStatusCode);
            }
            else
            {
                try
                {
                    // Expects result.substructure[0].substructure[0].data.wallet; if any level is
                    // missing or of another type, an exception is thrown and handled by the catch
                    // below.
                    JsonArray items = ((JsonObject)result).get("substructure").getAsJsonArray();

                    ArrayList<HashMap<String, Object>> wallet = Utils.toArrayList(items.get(0)
                            .getAsJsonObject().get("substructure")
                            .getAsJsonArray().get(0)
                            .getAsJsonObject().get("data")
                            .getAsJsonObject().get("wallet")
                            .getAsJsonArray());

                    if (wallet != null && !wallet.isEmpty())
                    {
                        // Counts every item up to the end of this page, e.g. offset 50 with 12
                        // items gives 62.
                        GamesSettingsManager.getInstance().walletItemsCount.setValue(offset + wallet.size());

                        EventBus eventBus = EventBus.getDefault();
                        for (HashMap<String, Object> tempWallet : wallet)
                        {
                            // Converts the wallet map in place before it is stored and published,
                            // so the store and the event both get the article form.
                            Article.walletToArticle(tempWallet);
                            DataManager.getInstance().storeArticle(tempWallet);
                            eventBus.post(new ArticleStateUpdateEvent(tempWallet));
                        }

                        // A full page may not be the last: 120 items arrive as pages of 50, 50 and
                        // 20, setting the count to 50, 100, then 120 and stopping after the short
                        // page.
                        if (wallet.size() == DEFAULT_WALLET_LIMIT)
                        {
                            // fetch further
                            fetchWallet(offset + DEFAULT_WALLET_LIMIT);
                        }
                    }
                    else
                    {
                        // An empty page, e.g. at offset 100 when exactly 100 items exist, leaves
                        // the count at the offset itself.
                        GamesSettingsManager.getInstance().walletItemsCount.setValue(offset);
                    }
                }
                catch (Exception e)
                {
                    // A parse failure stops the paging; the count keeps whatever earlier pages
                    // set.
                    LoggerManager.warn("Exception while parsing wallet: %s", e);
                }
            }
        }, Utils.getStructureUrl(getApplicationContext().getString(R.string.structure_my_wallet_id)), true,
                APIManager.getCustomParamsForService("structure", new HashMap<String, String>() {{ put("omitCache", "true"); put("limit", String.valueOf(DEFAULT_WALLET_LIMIT)); put("offset", String.valueOf(offset)); }}));
    }

    public void showSpendingLimitView()
    {
        showSpendingLimitView(NitroApplication.getCurrentActivity(), null);
    }

    public void showSpendingLimitView(
            Context context,
            SpendingLimitCallback spendingLimitCallback
    )
    {
        // The dialog is created before the URL check, and on an empty URL it is simply never shown
        // and no callback runs.
        Dialog spendingLimitDialog = new Dialog(context, R.style.WebDialog);

        String url = LcmService.getLcmSpendingLimitConfigDialogServiceUrl();
        if (TextUtils.isEmpty(url))
        {
            return;
        }
        // Inflated without a parent because the view becomes the dialog's whole content below.
        RenderableWebView spendingLimitView = (RenderableWebView) LayoutInflater.from(context).inflate(R.layout.renderable_web_view, null);
        // Each outcome from the web view first dismisses the dialog, then forwards the page's data
        // to the callback when one was given.
        APIManager.getInstance().performWebViewCall(spendingLimitView, url, new WebViewClientDelegate() {
            @Override public void onSuccess(String url, HashMap<String, Object> data) {
                spendingLimitDialog.dismiss();
                if (spendingLimitCallback != null)
                    spendingLimitCallback.onSucceeded(data);
                LoggerManager.info("showSpendingLimitView onSuccess %s1 ", url);
            }
            @Override public void onCanceled(String url, HashMap<String, Object> data) {
                spendingLimitDialog.dismiss();
                if (spendingLimitCallback != null)
                    spendingLimitCallback.onCanceled(data);
                LoggerManager.info("showSpendingLimitView onCanceled %s1 ", url);
            }
            @Override public void onFailed(String url, HashMap<String, Object> data) {
                spendingLimitDialog.dismiss();
                if (spendingLimitCallback != null)
                    spendingLimitCallback.onFailed(data);
                LoggerManager.info("showSpendingLimitView onFailed %s1 ", url);
            }
        });
        spendingLimitDialog.setContentView(spendingLimitView);
        // A back press or outside touch cancels the dialog and reports onCanceled with an empty
        // map. Dismissing it from the delegate does not fire this listener, so each outcome is
        // reported once.
        spendingLimitDialog.setOnCancelListener((dialogInterface) -> {
            if (spendingLimitCallback != null)
                spendingLimitCallback.onCanceled(new HashMap<>());
        });

        // Shown on the current activity, which may differ from the context used to build the
        // dialog.
        DialogUtils.showDialog(spendingLimitDialog, NitroApplication.getCurrentActivity(),true);
    }


    /**
     * Same flow as showSpendingLimitView, but the dialog URL is built from the article and payment
     * product ids. The callback is required here, since it is invoked without a null check.
     */
    public void verifyArticlePayment(
            Context context,
            String articleId,
            String paymentProductId,
            WebArticlePaymentCallback webArticlePaymentCallback
    )
    {
        Dialog verifyArticlePaymentDialog = new Dialog(context, R.style.WebDialog);

        // An empty URL returns before anything is shown, so the callback is then never invoked.
        String url = LcmService.getLcmArticlePaymentDialogServiceUrl(articleId ,paymentProductId);
        if (TextUtils.isEmpty(url))
        {
            return;
        }
        RenderableWebView spendingLimitView = (RenderableWebView) LayoutInflater.from(context).inflate(R.layout.renderable_web_view, null);
        APIManager.getInstance().performWebViewCall(spendingLimitView, url, new WebViewClientDelegate() {
            @Override public void onSuccess(String url, HashMap<String, Object> data) {
                verifyArticlePaymentDialog.dismiss();
                webArticlePaymentCallback.onSucceeded(data);
                LoggerManager.info("verifyArticlePayment onSuccess %s1 ", url);
            }
            @Override public void onCanceled(String url, HashMap<String, Object> data) {
                verifyArticlePaymentDialog.dismiss();
                webArticlePaymentCallback.onCanceled(data);
                LoggerManager.info("verifyArticlePayment onCanceled %s1 ", url);
            }
            @Override public void onFailed(String url, HashMap<String, Object> data) {
                verifyArticlePaymentDialog.dismiss();
                webArticlePaymentCallback.onFailed(data);
                LoggerManager.info("verifyArticlePayment onFailed %s1 ", url);
            }
        });
        // Back press or an outside touch reports onCanceled with an empty map.
        verifyArticlePaymentDialog.setContentView(spendingLimitView);
        verifyArticlePaymentDialog.setOnCancelListener((dialogInterface) -> webArticlePaymentCallback.onCanceled(new HashMap<>()));
        DialogUtils.showDialog(verifyArticlePaymentDialog, NitroApplication.getCurrentActivity(),true);
    }

    public interface WebArticlePaymentCallback
    {
        void onSucceeded(HashMap<String, Object> data);
        void onCanceled(HashMap<String, Object> data);
        void onFailed(HashMap<String, Object> data);
    }

    public interface SpendingLimitCallback
    {
        /**
         * The data passed is never null; a cancel through back press or outside touch sends an
         * empty map.
         */
        void onSucceeded(@NonNull HashMap<String, Object> data);
        void onCanceled(@NonNull HashMap<String, Object> data);
        void onFailed(@NonNull HashMap<String, Object> data);
    }

    /**
     * Counts the current purchase and sends the updated user purchase info.
     */
    public void sendUserPurchaseInfo()
    {
        // Reads the stored purchase info, counts the purchase being made now, and writes the new
        // count and offer flag back.
        APIManager.getInstance().performCall("gatewayGames", "getUserData", (call, headers, result, errorBody, httpStatusCode) -> {
            if (APIManager.ApiManagerCallback.isOK(httpStatusCode))
            {
                LoggerManager.debug("checkUserPurchaseInfo successful with httpStatusCode %1$s, result %2$s", httpStatusCode, result != null ? result.toString() : "");
                // An OK status with no body writes nothing.
                if (result == null)
                {
                    return;
                }
                HashMap<String, Object> userData = Utils.toMap((JsonObject)result);

                String offerSpendingLimitStr = Utils.getValueByKey(userData, GamesUserManager.OFFER_SPENDING_LIMIT);
                String singlePurchaseCountStr = Utils.getValueByKey(userData, GamesUserManager.SINGLE_PURCHASE_COUNT);
                // The +1 counts the current purchase; a stored "2" becomes 3 and a missing count
                // becomes 1.
                int singlePurchaseCount = (!TextUtils.isEmpty(singlePurchaseCountStr) ? Integer.valueOf(singlePurchaseCountStr) : 0) + 1; // need add current purchase
                // Boolean.valueOf gives true only for "true" ignoring case, so any other non-empty
                // text turns the offer off.
                boolean offerSpendingLimit = !TextUtils.isEmpty(offerSpendingLimitStr) ? Boolean.valueOf(offerSpendingLimitStr) : true;

                String tempSinglePurchaseMaxCount = GamesSettingsManager.getInstance().getValueFromClientConfig(GamesUserManager.SINGLE_PURCHASE_MAX_COUNT);
                // The client config can override the limit; without it the default of 3 applies.
                int singlePurchaseMaxCount = (!TextUtils.isEmpty(tempSinglePurchaseMaxCount) ? Integer.valueOf(tempSinglePurchaseMaxCount) : 3);

                // The offer stays on only while the new count is below the limit: with limit 3, a
                // stored 1 gives 2 < 3 (kept), and a stored 2 gives 3 < 3 (turned off for good).
                boolean shouldShowSpendingLimit = offerSpendingLimit && singlePurchaseCount < singlePurchaseMaxCount;
                // update user data
                sendUserPurchaseInfo(singlePurchaseCount, shouldShowSpendingLimit);
            }
            else if (APIManager.ApiManagerCallback.isNotFound(httpStatusCode))
            {
                LoggerManager.debug("checkUserPurchaseInfo failed with httpStatusCode %1$s, result %2$s", httpStatusCode, result != null ? result.toString() : "");
                // if no data found, send current info
                sendUserPurchaseInfo(1, true);
            }
            else
            {
                // Any other failure writes nothing, so this purchase is not counted.
                LoggerManager.debug("checkUserPurchaseInfo failed with httpStatusCode %1$s, result %2$s", httpStatusCode, result != null ? result.toString() : "");
            }
        });
    }

    /**
     * Sends user purchase info.
     */
    public void sendUserPurchaseInfo(Integer singlePurchaseCount, Boolean offerSpendingLimit)
    {
        // Null arguments are left out of the payload, so only the fields given are sent.
        HashMap<String, Object> userPurchaseInfo = new HashMap<>();
        if (singlePurchaseCount != null)
        {
            userPurchaseInfo.put(GamesUserManager.SINGLE_PURCHASE_COUNT, singlePurchaseCount);
        }
        if (offerSpendingLimit != null)
        {
            userPurchaseInfo.put(GamesUserManager.OFFER_SPENDING_LIMIT, offerSpendingLimit);
        }

        HashMap<String, Object> parameters = new HashMap<>();
        // The gateway receives the fields nested under userPurchaseInfo.
        parameters.put("userPurchaseInfo", userPurchaseInfo);

        APIManager.getInstance().performCall("gatewayGames", "putUserData", (call, headers, result, errorBody, httpStatusCode) -> {
            if (APIManager.ApiManagerCallback.isOK(httpStatusCode))
            {
                LoggerManager.debug("sendUserPurchaseInfo successful with httpStatusCode %1$s, result %2$s", httpStatusCode, result != null ? result.toString() : "");
            }
            else
            {
                LoggerManager.debug("sendUserPurchaseInfo failed with httpStatusCode %1$s, result %2$s", httpStatusCode, result != null ? result.toString() : "");
            }
        }, parameters);
    }

    /**
     * Callback for user purchase info result
     */
    public interface UserPurchaseInfoCallback
    {
        /**
         * exceedMaxCount is true once the stored count has reached the configured limit.
         */
        void onUserPurchaseInfoReceived(boolean offerSpendingLimit, boolean exceedMaxCount);
    }

    /**
     * Checks user purchase info.
     * <p>
     * @param callback is used for returning user data to the called method
     */
    public void checkUserPurchaseInfo(UserPurchaseInfoCallback callback)
    {
        APIManager.getInstance().performCall("gatewayGames", "getUserData", (call, headers, result, errorBody, httpStatusCode) -> {
            if (APIManager.ApiManagerCallback.isOK(httpStatusCode))
            {
                LoggerManager.debug("checkUserPurchaseInfo successful with httpStatusCode %1$s, result %2$s", httpStatusCode, result != null ? result.toString() : "");
                // An OK status with no body returns without invoking the callback.
                if (result == null)
                {
                    return;
                }
                HashMap<String, Object> userData = Utils.toMap((JsonObject)result);

                String offerSpendingLimitStr = Utils.getValueByKey(userData, GamesUserManager.OFFER_SPENDING_LIMIT);
                String singlePurchaseCountStr = Utils.getValueByKey(userData, GamesUserManager.SINGLE_PURCHASE_COUNT);
                // Unlike sendUserPurchaseInfo(), no +1 is added; this reports the stored state and
                // does not count a new purchase.
                int singlePurchaseCount = !TextUtils.isEmpty(singlePurchaseCountStr) ? Integer.valueOf(singlePurchaseCountStr) : 0;
                boolean offerSpendingLimit = !TextUtils.isEmpty(offerSpendingLimitStr) ? Boolean.valueOf(offerSpendingLimitStr) : true;

                String tempSinglePurchaseMaxCount = GamesSettingsManager.getInstance().getValueFromClientConfig(GamesUserManager.SINGLE_PURCHASE_MAX_COUNT);
                int singlePurchaseMaxCount = (!TextUtils.isEmpty(tempSinglePurchaseMaxCount) ? Integer.valueOf(tempSinglePurchaseMaxCount) : 3);

                // With limit 3, a stored count of 3 reports exceedMaxCount true and a stored 2
                // reports false; the offer flag is passed through as read.
                callback.onUserPurchaseInfoReceived(offerSpendingLimit, singlePurchaseCount >= singlePurchaseMaxCount);
            }
            else if (APIManager.ApiManagerCallback.isNotFound(httpStatusCode))
            {
                LoggerManager.debug("checkUserPurchaseInfo failed with httpStatusCode %1$s, result %2$s", httpStatusCode, result != null ? result.toString() : "");
                // if no data found, send current info
                callback.onUserPurchaseInfoReceived(true, false);
                // After reporting defaults, a first purchase is also written (count 1, offer on),
                // the same as the 404 branch of sendUserPurchaseInfo().
                sendUserPurchaseInfo(1, true);
            }
            else
            {
                // Any other failure never invokes the callback.
                LoggerManager.debug("checkUserPurchaseInfo failed with httpStatusCode %1$s, result %2$s", httpStatusCode, result != null ? result.toString() : "");
            }
        });
    }

    @Override
    public boolean areRateTheAppPopupConditionsMet()
    {
        // The rateTheAppPopup config must provide timesToShow and showConditions; a missing entry
        // makes the parsing or the map lookups below throw.
        HashMap<String, Object> config = getPopupConfigurations("rateTheAppPopup");
        Integer showCount = getPopupShowCount("rateTheAppPopup");
        int timesToShow = Integer.valueOf(String.valueOf(config.get("timesToShow")));
        // Once the popup has been shown timesToShow times, the play conditions are not checked at
        // all.
        if (showCount != null && showCount >= timesToShow)
        {
            return false;
        }

        HashMap<String, Object> session = null;
        HashMap<String, Object> conditions = (HashMap<String, Object>) config.get("showConditions");

        // After the user has dismissed the popup, the afterClosedByUser thresholds replace the
        // initial ones.
        if (Utils.isTrue(SettingsManager.fetchValue("rateTheAppPopupWasDissmissedByUser", true)))
        {
            session = (HashMap<String, Object>) conditions.get("afterClosedByUser");
        }
        else
        {
            session = (HashMap<String, Object>) conditions.get("initial");
        }

        final int gamePlaysToCheck = Integer.valueOf(String.valueOf(session.get(CONDITION_GAME_PLAYS)));

        final Long firstTimeConditionTriggeredTimestamp = (Long) SettingsManager.fetchValue("firstTimeRateTheAppConditionTriggered", true);
        final Integer currentGameplaysCount = (Integer) SettingsManager.fetchValue(GAMES_PLAYED_COUNT, true);

        // Until a first trigger and a play count are stored, the conditions are met only when zero
        // plays are required.
        if (firstTimeConditionTriggeredTimestamp == null || currentGameplaysCount == null)
        {
            return gamePlaysToCheck == 0; // met only if no game plays are required
        }

        final int withinDays = Integer.parseInt(String.valueOf(session.get("withinDays")));
        // Whole days since the first trigger, rounded down, e.g. 3.5 days gives 3, which still
        // passes withinDays 3, while 4 days does not.
        final int currentDays = (int) TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - firstTimeConditionTriggeredTimestamp);

        // met when enough games were played within the configured number of days
        return (currentGameplaysCount < gamePlaysToCheck || currentDays > withinDays)
                ? false
                : true;
    }

    @Override
    public void onRateTheAppPopupConditionTriggered()
    {
        // mark the time of the first trigger for condition
        if (null == (Long) SettingsManager.fetchValue("firstTimeRateTheAppConditionTriggered", true))
        {
            // Stored only when absent, so the time window always counts from the first trigger.
            SettingsManager.storeValue("firstTimeRateTheAppConditionTriggered", System.currentTimeMillis(), true);
        }

        // Each trigger counts one game play toward the gamePlays threshold.
        SettingsManager.incrementValue(GAMES_PLAYED_COUNT, true);

        super.onRateTheAppPopupConditionTriggered();
    }

    /**
     * Checks if an activity is allowed to show the |RateTheAppPopup|
     */
    @Override
    protected boolean checkActivityForRateTheAppPopUp()
    {
        // A null activity matches none of the ignored classes, so the popup is then allowed.
        final AppCompatActivity activity = NitroApplication.getCurrentAppcompatActivity();
        final List<Class> ignoredActivities = new ArrayList<Class>() {{
            add(NetworkErrorActivity.class);
            add(SplashActivity.class);
        }};

        // The popup is refused while a network-error or splash activity is current.
        for (Class ignoredActivity : ignoredActivities)
        {
            if (ignoredActivity.isInstance(activity))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onRateTheAppPopupPositiveButtonClick()
    {
        super.onRateTheAppPopupPositiveButtonClick();

        Activity activity = NitroApplication.getCurrentAppcompatActivity();

        if (null != activity)
        {
            // Opens the store page for the app id from resources, only when a current activity
            // exists.
            Utils.openAppPageInGooglePlay(activity, activity.getString(R.string.app_id_in_google_play));
        }
    }

    @Override
    protected void onRateTheAppPopupNegativeButtonClick()
    {
        super.onRateTheAppPopupNegativeButtonClick();

        // Only the play counter is reset; the first-trigger timestamp stays, so the withinDays
        // window keeps running from that first trigger.
        SettingsManager.storeValue(GAMES_PLAYED_COUNT, 0, true);

    }
}
