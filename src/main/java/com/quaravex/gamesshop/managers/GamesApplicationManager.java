/*
 * Routes the games shop's click actions and takes each game article from purchase to play.
 * initWithApplication must run first: it creates the in-app BillingManager when that flow is
 * enabled and registers the named click handlers with Library. A game action click passes
 * subscription-expiry and pause checks, then goes either to the download, install or play step for
 * the article's state, or to payment options fetched from the gatewayGames API. Those options lead
 * to direct purchases, subscription consumption or subscription popups on the lcm API, and finally
 * to a delivery URL and a download or online launch. Article progress is kept in Library's state
 * manager, where PURCHASING, DOWNLOADING, INSTALLING and similar operations are started, finished
 * or failed as responses arrive, and mPurchaseListener carries per-flow callbacks between Play
 * billing results and the server-side subscribe call.
 */
package com.quaravex.gamesshop.managers;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quaravex.gamesshop.GameArticleState;
import com.quaravex.gamesshop.GameType;
import com.quaravex.gamesshop.R;
import com.quaravex.nitro.Article;
import com.quaravex.nitro.ArticleState;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.NitroDialog;
import com.quaravex.nitro.NitroDialogBuilder;
import com.quaravex.nitro.Subscription;
import com.quaravex.nitro.WalletArticle;
import com.quaravex.nitro.analytics.AnalyticsDefinitions;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.billing.BillingManager;
import com.quaravex.nitro.billing.PurchaseListener;
import com.quaravex.nitro.download.DownloadRequest;
import com.quaravex.nitro.event.DialogListButtonClickedEvent;
import com.quaravex.nitro.installermanager.InstallerManager;
import com.quaravex.nitro.managers.ApplicationManager;
import com.quaravex.nitro.managers.DataManager;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.managers.SettingsManager;
import com.quaravex.nitro.managers.UserManager;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.templates.RenderableActivity;
import com.quaravex.nitro.tools.Currency;
import com.quaravex.nitro.tools.DialogUtils;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.OperationCallback;
import com.quaravex.nitro.tools.NotificationUtils;
import com.quaravex.nitro.tools.PurchaseFlow;
import com.quaravex.nitro.tools.StringUtils;
import com.quaravex.nitro.tools.Utils;
import com.quaravex.nitro.tools.customTabs.CustomTabsActivityLifecycleCallbacks;
import com.quaravex.nitro.tools.customTabs.CustomTabsHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;

import org.greenrobot.eventbus.EventBus;

/**
 * Kept as one lazily created instance. Fields used here but not declared, such as mBillingManager,
 * mInAppBillingFlowEnabled, EXECUTOR_SERVICE and dialogsActions, are inherited through
 * ApplicationManager.
 */
public class GamesApplicationManager
        extends ApplicationManager {

    /**
     * Click keys passed to Library.registerClickHandler in initWithApplication; each string is the
     * key under which the matching handler below is registered.
     */
    private final static String CLICK_KEY_GAME_ACTION_BUTTON = "gameActionButton";
    private static final String CLICK_RENDERABLE_CELL_WITH_DATA_TYPE_ACTION = "renderableCellActionButtonRight";
    public static final String CLICK_OPT_IN_APP_NOTIFICATIONS = "optInAppNotifications";
    public static final String CLICK_OPT_IN_APP_NOTIFICATIONS_FROM_BANNER = "optInAppNotificationsFromBanner";
    public static final String CLICK_DISMISS_PUSH_NOTIFICATIONS_OPT_IN_BANNER = "dismissPushNotificationsOptInBanner";
    private static final String CLICK_DIALOG_SUBSCRIPTION = "dialogSubscription";
    private static final String CLICK_MY_SUBSCRIPTIONS_BUY_SUBSCRIPTION = "my_subscriptions_buy_subscription";
    private static final String CLICK_MY_SUBSCRIPTIONS_CANCEL_SUBSCRIPTION = "my_subscriptions_cancel_subscription";
    private static final String CLICK_LOGOUT = "logout";
    private static final String CLICK_LOGIN = "login";
    private static final String CLICK_LOGIN_AND_REFRESH_CURRENT_ACTIVITY = "loginAndRefresh";
    public static final String CLICK_UNINSTALL_GAME = "uninstallGame";
    private static final String CLICK_SHOW_VOUCHER_DIALOG = "showVoucherDialog";
    /**
     * Operation names that purchaseArticle uses to build the request body. PURCHASE_ARTICLE and
     * CONSUME_SUBSCRIPTION are also sent as the lcm endpoint name, while
     * PURCHASE_AND_CONSUME_SUBSCRIPTION is split into the purchaseSubscription and
     * consumeSubscription endpoints.
     */
    private static final String PURCHASE_ARTICLE = "purchaseArticle";
    private static final String CONSUME_SUBSCRIPTION = "consumeSubscription";
    private static final String PURCHASE_AND_CONSUME_SUBSCRIPTION = "purchaseAndConsumeSubscription";
    /**
     * Error codes read from the "error" field of a failed purchase response; they select the daily
     * or monthly spending-limit popup instead of the generic failure message.
     */
    private static final String DAILY_LIMIT_EXCEEDED = "DAILY_LIMIT_EXCEEDED";
    private static final String MONTHLY_LIMIT_EXCEEDED = "MONTHLY_LIMIT_EXCEEDED";
    /**
     * Client-config key for the PurchaseFlow used by subscription option cells; when it is absent,
     * the R.string.default_purchase_flow resource value is used.
     */
    private static final String CONFIG_PURCHASE_FLOW = "purchaseFlow";
    /**
     * Keys in a subscription type's attribute map. The first names the Play product queried for
     * in-app billing, and both together build the Play subscription management link.
     */
    private static final String GOOGLE_SUBSCRIPTION_ID = "GOOGLE_SUBSCRIPTION_ID";
    private static final String GOOGLE_PACKAGE_NAME = "GOOGLE_PACKAGE_NAME";
    /**
     * Popup configuration keys looked up through the user manager. POPUP_KEY_PROMO_POPUP is the
     * fallback when subscription data names no popupKey, and POPUP_KEY_PAYMENT_OPTIONS also names
     * the dialog actions that purchase results run or clear.
     */
    private static final String POPUP_KEY_PROMO_POPUP = "promoPopup";
    private static final String PARAM_DESCRIPTION = "description";
    private static final String POPUP_KEY_PAYMENT_OPTIONS = "paymentOptionsPopup";
    private static final String POPUP_KEY_SPENDING_CONTROL_OFFER = "spendingControlOfferPopup";
    private static final String POPUP_KEY_SPENDING_CONTROL_DAILY_LIMIT_EXCEEDED = "spendingControlDailyLimitExceededPopup";
    private static final String POPUP_KEY_SPENDING_CONTROL_PURCHASE_BLOCKED = "spendingControlPurchaseBlockedPopup";
    /**
     * VOUCHER_POPUP_KEY is the fallback voucher popup; the two subscription keys replace it for
     * users who are already subscribed, chosen by whether their subscription is suspended.
     */
    public static final String VOUCHER_POPUP_KEY = "voucherPopup";
    public static final String VOUCHER_ACTIVATION_POPUP_KEY = "voucherActivationPopup";
    public static final String VOUCHER_ACTIVE_SUBSCRIPTION_POPUP_KEY = "voucherActiveSubscriptionPopup";
    public static final String VOUCHER_INACTIVE_SUBSCRIPTION_POPUP_KEY = "voucherInactiveSubscriptionPopup";
    public static final String INTENT_EXTRA_INSTALL_RESULT = "android.intent.extra.INSTALL_RESULT";
    public static final String KEY_CLOUD_GAME_AVAILABILITY_CODE_FUTURE = "cloudGameAvailabilityCodeFuture";
    /**
     * Stored into the article map by purchaseArticle before any check or request, so the map keeps
     * the business model of the latest attempt even when that attempt fails.
     */
    public static final String KEY_PURCHASING_WITH_BUSINESS_MODEL = "purchasingWithBussinessModel";

    /**
     * Singleton slot filled on the first getInstance call.
     */
    private static GamesApplicationManager sInstance;
    /**
     * Result of the flavor's cloud-game preparation, submitted in gameActionButtonClick. Each
     * cloud click replaces it, and it stays null until the first one.
     */
    private Future<Integer> cloudGameAvailabilityCodeFuture;
    /**
     * Receives Play billing results from the BillingManager built in initWithApplication. Its
     * subscription type and verify callback are set per flow before a purchase or restore is
     * forwarded to the server.
     */
    private PurchaseListener mPurchaseListener = new PurchaseListener(
            new PurchaseListener.PurchaseCallback() {
                @Override
                public void onPurchaseSucceeded(@Nullable List<Purchase> purchases, final HashMap<String, Object> map) {
                    // Either argument missing means there is nothing to register with the server,
                    // so the purchase is ignored.
                    if (purchases == null || map == null) {
                        return;
                    }
                    // Nothing is forwarded when Play reports success with an empty list.
                    if (purchases.size() <= 0) {
                        return;
                    }
                    // Only a non-empty purchase list with its request map reaches the server.
                    subscribeViaLcm(purchases, map);
                }

                // Registers a Play purchase with the server subscription. The orderId and
                // purchaseToken are written into the given map, which becomes the subscribe
                // request data, and the token is also kept on the BillingManager.
                private void subscribeViaLcm(@NonNull List<Purchase> purchases, final @NonNull HashMap<String, Object> map) {
                    // When Play returns several purchases, only the first is registered with the
                    // server.
                    Purchase purchase = purchases.get(0);
                    map.put("orderId", purchase.getOrderId());
                    map.put("purchaseToken", purchase.getPurchaseToken());
                    mBillingManager.purchaseToken = purchase.getPurchaseToken();
                    UserManager.getInstance().subscribe(NitroApplication.getCurrentActivity(), map, new UserManager.SubscribeCallback() {
                        @Override
                        public void onSubscribeSucceeded(@Nullable String subscriptionId, String subscriptionToken) {
                            // The verify callback is read when the server answers, so it is
                            // whichever flow set it last; analytics are tracked only after a
                            // successful server subscribe.
                            mPurchaseListener.getVerifyCallback().onVerified(subscriptionId);
                            NitroApplication.getInstance().getAnalyticsManager().trackSubscriptionInAppPurchaseSuccess();
                        }

                        @Override
                        public void onSubscribeFailed(String s) {
                            // A server-side subscribe failure and a login failure both get the
                            // subscription-failed dialog, each with its own translated message.
                            showSubscriptionFailedDialog(NitroApplication.getCurrentActivity(), R.string.errorDialog_subscriptionFailedMessage);
                        }

                        @Override
                        public void onLoginFailed(String s) {
                            showSubscriptionFailedDialog(NitroApplication.getCurrentActivity(), R.string.login_failed);
                        }
                    });
                }

                @Override
                public void onError() {
                    // Billing errors appear only as a warning snackbar on the current activity's
                    // refresh view.
                    Utils.showSnackBarMessage(NitroApplication.getCurrentActivity().getRefreshView(),
                            LocalizationManager.getInstance().getTranslatedStringById(R.string.purchase_failed),
                            R.color.top_snack_bar_warning);
                }

                @Override
                public void onRestore(@Nullable List<Purchase> purchases) {
                    if (purchases == null) {
                        return;
                    }
                    if (purchases.size() <= 0) {
                        return;
                    }
                    // Restoring needs the subscription type that is billed in-app, so the types
                    // are reloaded from the server first, and the restored purchase is then
                    // registered through the same subscribeViaLcm path.
                    NitroApplication.getInstance().getUserManager().requestSubscriptions(NitroApplication.getCurrentActivity(), new UserManager.SubscriptionTypesListener() {
                        @Override
                        public void notifyRequestFinishedWithResult() {
                            // Read after the reload has finished; a null value means no types are
                            // known and the restore stops.
                            HashMap<String, HashMap<String, Object>> subscriptions = NitroApplication.getInstance().getSettingsManager().subscriptionTypes.value();
                            if (subscriptions == null) {
                                return;
                            }
                            for (String key : subscriptions.keySet()) {
                                //noinspection unchecked
                                HashMap<String, Object> map = subscriptions.get(key);
                                // A type id with no data is skipped.
                                if (map == null) {
                                    continue;
                                }
                                //noinspection unchecked
                                Utils.attributesArrayToHashMap(map);
                                // Types without a payment platform cannot be matched and are
                                // skipped.
                                if (!map.containsKey("payment_platform")) {
                                    continue;
                                }
                                // Compares against the lowercased enum name, so a type whose
                                // payment_platform is "in_app" qualifies while "IN_APP" or "lcm"
                                // does not.
                                if (UserManager.PaymentMethod.IN_APP.name().toLowerCase().equals(map.get("payment_platform"))) {
                                    // A restored subscription ends with a refresh_subscriptions
                                    // event once the server confirms it, instead of any
                                    // caller-specific flow.
                                    mPurchaseListener.setVerifyCallback(new PurchaseListener.VerifyCallback() {
                                        @Override
                                        public void onVerified(String subscriptionId) {
                                            EventBus.getDefault().post(new NitroEvent("refresh_subscriptions"));
                                        }
                                    });
                                    subscribeViaLcm(purchases, map);
                                    // Only the first in-app type found is used; HashMap iteration
                                    // order decides which one that is when several qualify.
                                    break;
                                }
                            }
                        }
                    });
                }
            });

    /**
     * Created on the first call, without synchronization.
     */
    public static GamesApplicationManager getInstance() {
        if (sInstance == null) {
            sInstance = new GamesApplicationManager();
        }
        return sInstance;
    }

    @Override
    public void initWithApplication(Application application) {
        // Base initialization runs before anything below reads the inherited settings such as
        // mInAppBillingFlowEnabled.
        super.initWithApplication(application);

        // Crash reporting is set up through the build flavor's delegate.
        NitroApplication.getInstance().getFlavorDelegate().initCrashlytics();
        // Created only when the in-app billing flow is on, and connected to mPurchaseListener so
        // Play results reach the callbacks above.
        if (mInAppBillingFlowEnabled) {
            mBillingManager = new BillingManager(application, mPurchaseListener);
        }

        // Game action button. With in-app billing on, the click goes straight to
        // processActionButtonClick and skips the expiry and paused checks. Otherwise signed-in
        // users go through gameActionButtonClick, and others are logged in first, with the click
        // arguments handed to LoginRetryCallback; a null signedIn value counts as signed out.
        Library.registerClickHandler(CLICK_KEY_GAME_ACTION_BUTTON, GamesApplicationManager.class,
                          (context, type, view, data, callback, extra) -> {
                              LoggerManager.debug("Game action button click %s", String.valueOf(data));
                              // Read at click time. processActionButtonClick then sends signed-out
                              // users to Play billing and signed-in users to the server's payment
                              // options.
                              if (mInAppBillingFlowEnabled) {
                                  processActionButtonClick(context, view, data, callback);
                                  return;
                              }
                              //noinspection ConstantConditions
                              if (GamesSettingsManager.getInstance().signedIn.value() != null &&
                                      GamesSettingsManager.getInstance().signedIn.value()) {
                                  gameActionButtonClick(context, view, data, callback);
                              } else {
                                  //noinspection unchecked
                                  GamesUserManager.getInstance().userLogin(context,
                                      new LoginRetryCallback(this, context, view, data, callback), "AUTO");
                              }
                          });

        // Voucher button. Signed-in users see the voucher popup with an empty data map, so
        // popupKey falls back to voucherPopup and the subscription type id to the popup config's
        // value; signed-out users are logged in first through LoginVoucherPopupCallback.
        Library.registerClickHandler(CLICK_SHOW_VOUCHER_DIALOG, GamesApplicationManager.class,
                          (context, type, view, data, callback, extra) -> {
                              //noinspection ConstantConditions
                              if (GamesSettingsManager.getInstance().signedIn.value() != null &&
                                      GamesSettingsManager.getInstance().signedIn.value()) {
                                  // Every call to showVoucherPopup in this class uses vertical
                                  // buttons.
                                  showVoucherPopup(context, new HashMap<>(), NitroDialog.ButtonOrientation.VERTICAL, callback);
                              } else {
                                  //noinspection unchecked
                                  GamesUserManager.getInstance().userLogin(context,
                                      new LoginVoucherPopupCallback(this, context, callback), "AUTO");
                              }
                          });

        // Payment option cell button, registered under ApplicationManager.class rather than this
        // class. It first asks the open payment options dialog to check its footer and dismiss,
        // then acts only on cells whose dataType is purchaseOption, the value
        // getDialogPurchaseOptions writes into each option.
        Library.registerClickHandler(CLICK_RENDERABLE_CELL_WITH_DATA_TYPE_ACTION, ApplicationManager.class,
                          (context, type, view, data, callback, extra) -> {
                              LoggerManager.debug("CLICK_RENDERABLE_CELL_WITH_DATA_TYPE_ACTION  " + String.valueOf(data));
                              EventBus.getDefault().post(new DialogListButtonClickedEvent(DialogListButtonClickedEvent.Action.CHECK_FOOTER_AND_DISMISS, POPUP_KEY_PAYMENT_OPTIONS));
                              // A missing dataType becomes the string "null", which matches no
                              // case, so the click does nothing further.
                              final String dataType = String.valueOf(data.get("dataType"));
                              PurchaseFlow purchaseFlow = PurchaseFlow.valueOfIfKnown(
                                  NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig(
                                      CONFIG_PURCHASE_FLOW, context.getResources().getString(R.string.default_purchase_flow)
                                  )
                              );

                              switch (dataType) {
                                  case "purchaseOption":
                                      // DTO cells buy the article directly with the option's
                                      // business model. SUBSCRIPTION cells pass the whole cell map
                                      // on, and that map then serves as the purchase option
                                      // carrying purchaseIdentifier.
                                      if ("DTO".equals(data.get("type"))) {
                                          singlePurchase(context, (HashMap<String, Object>) data.get("articleData"), (String) data.get("businessModel"), callback);
                                      } else if ("SUBSCRIPTION".equals(data.get("type"))) {
                                          purchasePackage(context, data, callback, purchaseFlow);
                                      }
                              }
                          });

        // Shows the subscription popup with the clicked data and the default button orientation.
        Library.registerClickHandler(CLICK_DIALOG_SUBSCRIPTION, GamesApplicationManager.class,
                            (context, type, view, data, callback, extra) -> showSubscriptionPopup(context, data, callback));

        // Subscribe button on the subscriptions screen, dispatched on the payment_platform field.
        // In-app types go through Play billing, and LCM types go through the subscription popup
        // with horizontal buttons.
        Library.registerClickHandler(CLICK_MY_SUBSCRIPTIONS_BUY_SUBSCRIPTION, GamesApplicationManager.class,
                          (context, type, view, data, callback, extra) -> {
                              UserManager.PaymentMethod method = UserManager.PaymentMethod.valueOfIfKnown((String) data.get("payment_platform"));
                              switch (method) {
                                  case IN_APP:
                                      // The first lambda runs when the Play product query returns,
                                      // not when the purchase completes. The second runs after the
                                      // server has confirmed the purchase and triggers a
                                      // subscriptions refresh.
                                      purchaseInAppSubscription(data, () -> {
                                          Utils.notifyClickCallback(callback);
                                          NitroApplication.getInstance().getAnalyticsManager().trackEvent("My Subscription", "Subscribe button Tapped  with in-app purchase details");
                                      }, verifiedId -> {
                                          EventBus.getDefault().post(new NitroEvent("refresh_subscriptions"));
                                      });
                                      break;
                                  case LCM:
                                      // LCM purchases are tracked as confirmed when the button is
                                      // tapped, before the popup is answered.
                                      GamesAnalyticsManager.getInstance().trackSubscriptionPurchaseConfirmed();
                                      //noinspection ConstantConditions
                                      boolean unknownSourcesPopupWasShown = GamesSettingsManager.getInstance().unknownSourcesPopupWasShown.value() != null && GamesSettingsManager.getInstance().unknownSourcesPopupWasShown.value();
                                      // The unknown-sources popups must be enabled in client
                                      // config and not yet shown; only then is the activated-guide
                                      // flag, itself read from client config, added to data.
                                      if (
                                              Utils.isTrue(
                                                      NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("showUnknownSourcesPopups", "false")
                                              )
                                                      && !unknownSourcesPopupWasShown
                                      ) {
                                          // The flag is written into the clicked data map, which
                                          // travels on into showSubscriptionPopup.
                                          data.put("showActivatedGuidePopupInMySubscriptions",
                                                  Utils.isTrue(
                                                          NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("showActivatedGuidePopupInMySubscriptions", "false")
                                                  )
                                          );
                                      }
                                      // Horizontal buttons here, unlike the null orientation used
                                      // by the dialogSubscription handler.
                                      showSubscriptionPopup(context, data, NitroDialog.ButtonOrientation.HORIZONTAL, callback);
                                      break;
                              }
                          });

        // Manage button for an in-app subscription: a confirmation dialog whose positive button
        // opens the Play subscription screen for the data's subscriptionType and tracks the choice
        // with the data's id.
        Library.registerClickHandler("my_subscriptions_manage_iap_subscription", GamesApplicationManager.class,
                          (context, type, view, data, callback, extra) -> {
                              NitroApplication.getInstance().getAnalyticsManager().trackEvent("My Subscription", "Restore button Tapped");
                              // Styled like the other confirmation dialogs here: a translated
                              // title and an HTML-wrapped message using the custom font, text
                              // size, spacing and dialog background color resources.
                              new NitroDialogBuilder(context)
                                  .setTitle(LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionManagement_confirmation_title))
                                  .setTitleSize(String.valueOf(NitroApplication.getInstance().getResources().getInteger(R.integer.dialog_title_text_size)))
                                  .setMessage(StringUtils.wrapToHtml(
                                          LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionManagement_confirmation_message),
                                          NitroApplication.getInstance().getString(R.string.CUSTOM_FONT),
                                          String.valueOf(NitroApplication.getInstance().getResources().getInteger(R.integer.dialog_message_text_size)),
                                          String.valueOf(NitroApplication.getInstance().getResources().getInteger(R.integer.dialog_message_text_spacing)),
                                          Utils.getHexColor(context, R.color.dialog_background)))
                                  .setButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.dialog_cancel), DialogInterface.BUTTON_NEGATIVE)
                                  .setButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionManagement_confirmation_positive), DialogInterface.BUTTON_POSITIVE)
                                  .setDelegate((dialog, buttonType, clickUrl, delegateListener) -> {
                                      switch (buttonType) {
                                          case DialogInterface.BUTTON_POSITIVE:
                                              // The raw cast accepts any map;
                                              // openGoogleSubscriptionScreen converts and reads it
                                              // in place.
                                              openGoogleSubscriptionScreen((HashMap) data.get("subscriptionType"));
                                              GamesAnalyticsManager.getInstance().trackSubscriptionManagementConfirmed(String.valueOf(data.get("id")));
                                              dialog.dismiss();
                                              break;
                                          case DialogInterface.BUTTON_NEGATIVE:
                                              GamesAnalyticsManager.getInstance().trackSubscriptionManagementCancelled(String.valueOf(data.get("id")));
                                              dialog.dismiss();
                                              break;
                                      }

                                      // Both buttons report completion to the dialog's listener
                                      // when one is supplied.
                                      if (delegateListener != null) {
                                          delegateListener.isFinished();
                                      }
                                      LoggerManager.debug("Clicked button: " + buttonType + " URL: " + String.valueOf(clickUrl));
                                  }).setButtonOrientation(NitroDialog.ButtonOrientation.HORIZONTAL)
                                  .show();

                              // The click callback is released as soon as the dialog is shown, not
                              // when the user answers it.
                              Utils.notifyClickCallback(callback);
                          });

        // Cancel button on the subscriptions screen. After confirmation the data map is handed to
        // GamesUserManager.cancelSubscription; declining only tracks the choice and dismisses.
        Library.registerClickHandler(CLICK_MY_SUBSCRIPTIONS_CANCEL_SUBSCRIPTION, ApplicationManager.class,
                          (context, type, view, data, callback, extra) -> {
                              GamesAnalyticsManager.getInstance().trackSubscriptionPurchaseCancelled();
                              new NitroDialogBuilder(context)
                                  .setTitle(LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionCancellation_confirmation_title))
                                  .setTitleSize(String.valueOf(NitroApplication.getInstance().getResources().getInteger(R.integer.dialog_title_text_size)))
                                  .setMessage(StringUtils.wrapToHtml(
                                          LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionCancellation_confirmation_message),
                                          NitroApplication.getInstance().getString(R.string.CUSTOM_FONT),
                                          String.valueOf(NitroApplication.getInstance().getResources().getInteger(R.integer.dialog_message_text_size)),
                                          String.valueOf(NitroApplication.getInstance().getResources().getInteger(R.integer.dialog_message_text_spacing)),
                                          Utils.getHexColor(context, R.color.dialog_background)))
                                  .setButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.dialog_cancel), DialogInterface.BUTTON_NEGATIVE)
                                  .setButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.subscriptionCancellation_confirmation_positive), DialogInterface.BUTTON_POSITIVE)
                                  .setDelegate((dialog, buttonType, clickUrl, delegateListener) -> {
                                      switch (buttonType) {
                                          case DialogInterface.BUTTON_POSITIVE:
                                              GamesAnalyticsManager.getInstance().trackSubscriptionCancellationConfirmed(String.valueOf(data.get("id")));
                                              // The cancellation itself is carried out by
                                              // GamesUserManager with the whole data map.
                                              GamesUserManager.getInstance().cancelSubscription(context, data);
                                              dialog.dismiss();
                                              break;
                                          case DialogInterface.BUTTON_NEGATIVE:
                                              GamesAnalyticsManager.getInstance().trackSubscriptionCancellationCancelled(String.valueOf(data.get("id")));
                                              dialog.dismiss();
                                              break;
                                      }

                                      if (delegateListener != null) {
                                          delegateListener.isFinished();
                                      }
                                      LoggerManager.debug("Clicked button: " + buttonType + " URL: " + String.valueOf(clickUrl));
                                  }).setButtonOrientation(NitroDialog.ButtonOrientation.HORIZONTAL)
                                  .show();

                              // As in the manage dialog, the click is released right after the
                              // dialog opens.
                              Utils.notifyClickCallback(callback);
                          });

        // Login-and-refresh. The controller releases the click callback, and the same controller
        // is passed both to the web-view progress dialog and to autoLogin.
        Library.registerClickHandler(CLICK_LOGIN_AND_REFRESH_CURRENT_ACTIVITY, ApplicationManager.class,
                          (context, type, view, data, callback, extra) -> {
                              ProgressUIController controller = () -> Utils.notifyClickCallback(callback);

                              @SuppressWarnings("unchecked")
                              Dialog progressDialog = DialogUtils.createWebViewDialog(context, controller, true);
                              // "AUTO" is passed as the login mode string, as in the other login
                              // calls in this class.
                              NitroApplication.getInstance().getUserManager().autoLogin(context, progressDialog, controller, "AUTO");
                          });

        // Uninstall needs a current activity, an Integer requestCode and the package name from
        // data. The article enters UNINSTALLING before InstallerManager is asked; if anything is
        // missing, nothing happens and the click callback is not notified.
        Library.registerClickHandler(CLICK_UNINSTALL_GAME, ApplicationManager.class,
                          (context, type, view, data, callback, extra) -> {
                              GamesAnalyticsManager.getInstance().trackClickUninstallGame(data);
                              Integer requestCode = (Integer) data.get("requestCode");

                              String packageName = (String) data.get("package");

                              RenderableActivity activity = NitroApplication.getCurrentActivity();
                              if (activity != null && requestCode != null && packageName != null) {
                                  Library.getStateManager().startOperation(data, GameArticleState.UNINSTALLING);
                                  InstallerManager.getInstance().uninstallApp(activity, requestCode, packageName);
                              }
                          });

        // Push opt-in from a plain button, without marking the opt-in banner.
        Library.registerClickHandler(CLICK_OPT_IN_APP_NOTIFICATIONS, ApplicationManager.class,
            (context, type, view, data, callback, extra) -> {
                NitroApplication.getInstance().getUserManager().pushNotificationOptIn();
            });

        // Both banner actions record that the banner was interacted with; only the opt-in action
        // also requests push notifications.
        Library.registerClickHandler(CLICK_OPT_IN_APP_NOTIFICATIONS_FROM_BANNER, ApplicationManager.class,
            (context, type, view, data, callback, extra) -> {
                NitroApplication.getInstance().getSettingsManager().pushOptInBannerInteracted.setValue(true);
                NitroApplication.getInstance().getUserManager().pushNotificationOptIn();
            });

        Library.registerClickHandler(CLICK_DISMISS_PUSH_NOTIFICATIONS_OPT_IN_BANNER, ApplicationManager.class,
            (context, type, view, data, callback, extra) -> {
                NitroApplication.getInstance().getSettingsManager().pushOptInBannerInteracted.setValue(true);
            });

        // Lets Custom Tabs follow the app's activity lifecycle.
        registerCustomTabs(application);
    }

    /**
     * Builds the Play subscription management link. When the subscription type carries both the
     * product id and the package name, they replace the %googleSubscriptionId% and
     * %googlePackageName% placeholders; otherwise the general subscriptions page is opened.
     */
    private void openGoogleSubscriptionScreen(HashMap subscriptionData) {
        //noinspection unchecked
        Utils.attributesArrayToHashMap(subscriptionData);
        String googleSubscriptionId;
        String googlePackageName;
        String url;

        if (subscriptionData.containsKey(GOOGLE_SUBSCRIPTION_ID) && subscriptionData.containsKey(GOOGLE_PACKAGE_NAME)) {
            googleSubscriptionId = (String) subscriptionData.get(GOOGLE_SUBSCRIPTION_ID);
            googlePackageName = (String) subscriptionData.get(GOOGLE_PACKAGE_NAME);
            // Both values are inserted as they are, without URL encoding.
            url = "https://play.google.com/store/account/subscriptions?sku=%googleSubscriptionId%&package=%googlePackageName%".replace(
                    "%googleSubscriptionId%", googleSubscriptionId).replace("%googlePackageName%", googlePackageName);
        } else {
            url = "https://play.google.com/store/account/subscriptions";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Started for result with MANAGE_SUBSCRIPTION_REQUEST_CODE, so the current activity
        // receives the outcome under that code; getCurrentActivity must return an activity here.
        NitroApplication.getCurrentActivity().startActivityForResult(intent, Subscription.MANAGE_SUBSCRIPTION_REQUEST_CODE);
    }

    /**
     * Starts a Play subscription purchase for one subscription type. The product id comes from
     * GOOGLE_SUBSCRIPTION_ID, and a missing id is queried as the string "null". Everything else
     * happens in the query callback, which releases the click callback first, whatever the
     * outcome.
     */
    private void purchaseInAppSubscription(HashMap<String, Object> subscriptionTypeData, @NonNull Library.ClickCallback callback, PurchaseListener.VerifyCallback verifyCallback) {
        List<String> skuList = new ArrayList<>();
        skuList.add(String.valueOf(subscriptionTypeData.get(GOOGLE_SUBSCRIPTION_ID)));
        // The query is asynchronous; this method returns before any result is handled.
        mBillingManager.querySkuDetailsAsync(BillingClient.SkuType.SUBS, skuList, (billingResult, skuDetailsList) -> {
            LoggerManager.debug("ScuDetailsList: %s", skuDetailsList);
            Utils.notifyClickCallback(callback);
            // A disconnected billing service goes to the purchase callback's onServiceDisconnected
            // and ends the attempt.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                mPurchaseListener.getPurchaseCallback().onServiceDisconnected();
                return;
            }
            // Other non-OK codes show the failure snackbar but do not return, so the list check
            // below still runs; with an empty list, a second snackbar follows.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Utils.showSnackBarMessage(NitroApplication.getCurrentActivity().getRefreshView(),
                        LocalizationManager.getInstance().getTranslatedStringById(R.string.purchase_failed),
                        R.color.top_snack_bar_warning);
            }
            // Only the first returned product is used. Its currency must equal the server's price
            // currency: EUR against EUR starts the flow, while EUR against USD shows the currency
            // popup.
            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                if (isCurrencyValid(subscriptionTypeData, skuDetailsList)) {
                    mBillingManager.startPurchaseFlow(NitroApplication.getCurrentActivity(), skuDetailsList.get(0));
                    // Set after the flow starts but before its asynchronous result, so
                    // onPurchaseSucceeded sees this subscription type and this verify callback.
                    mPurchaseListener.setSubscriptionType(subscriptionTypeData);
                    mPurchaseListener.setVerifyCallback(verifyCallback);
                } else {
                    // A currency mismatch shows the popup instead of starting the purchase.
                    showCurrencyValidationErrorPopup(NitroApplication.getCurrentActivity());
                }
            } else {
                // The not-available message is formatted with
                // GamesSettingsManager.getCountryCode().
                Utils.showSnackBarMessage(NitroApplication.getCurrentActivity().getRefreshView(),
                        String.format(LocalizationManager.getInstance().getTranslatedStringById(R.string.in_app_subscription_not_available),
                                GamesSettingsManager.getCountryCode()),
                        R.color.top_snack_bar_warning);
            }
        });
    }

    /**
     * Compares Play's price_currency_code, taken from the first product's raw JSON, with
     * subscriptionTypePrice.currency of the server type; the match is an exact, case-sensitive
     * string equality.
     */
    private boolean isCurrencyValid(HashMap<String, Object> subscriptionTypeData, List<SkuDetails> skuDetailsList) {
        HashMap<String, Object> hashMap = Utils.toMap(skuDetailsList.get(0).getOriginalJson());
        //noinspection unchecked
        String currencySubscription = (String) ((HashMap<String, Object>) subscriptionTypeData.get("subscriptionTypePrice")).get("currency");
        String currencyDetails = (String) hashMap.get("price_currency_code");
        return currencyDetails.equals(currencySubscription);
    }

    /**
     * A single OK button, registered as the negative button; any click dismisses the popup.
     */
    private void showCurrencyValidationErrorPopup(Context context) {
        new NitroDialogBuilder(context)
                .setMessage(
                        StringUtils.wrapToHtml(
                                LocalizationManager.getInstance().getTranslatedStringById(R.string.device_country_code_differs_from_google_subscription_code),
                                NitroApplication.getInstance().getString(R.string.CUSTOM_FONT),
                                String.valueOf(NitroApplication.getInstance().getResources().getInteger(R.integer.dialog_message_text_size)), String.valueOf(
                                        NitroApplication.getInstance().getResources().getInteger(R.integer.dialog_message_text_spacing)),
                                Utils.getHexColor(context, R.color.dialog_background)
                        ))
                .setButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.dialog_ok), DialogInterface.BUTTON_NEGATIVE)
                .setDelegate((dialog, clickType, clickUrl, clickCallback) -> dialog.dismiss())
                .setButtonOrientation(NitroDialog.ButtonOrientation.HORIZONTAL).show();
    }

    /**
     * Chooses how a subscription option cell is bought. The cell's articleData is the article, and
     * the cell map itself is passed as the purchase option, so its purchaseIdentifier names the
     * subscription type. Flows other than SUBSCRIPTION_CONSUMPTION buy the subscription only.
     */
    private void purchasePackage(Context context, HashMap<String, Object> data, Library.ClickCallback clickCallback, PurchaseFlow purchaseFlow) {
        //noinspection unchecked
        switch (purchaseFlow){
            case SUBSCRIPTION_CONSUMPTION:
                purchaseAndConsumeSubscription(context, (HashMap<String, Object>) data.get("articleData"), data, clickCallback);
                break;
            case PURCHASE_SUBSCRIPTION:
                purchaseSubscription(context, (HashMap<String, Object>) data.get("articleData"), data, clickCallback);
                break;
            default:
                purchaseSubscription(context, (HashMap<String, Object>) data.get("articleData"), data, clickCallback);
        }
    }

    /**
     * The null fills the button-orientation slot, so this call resolves to the four-argument
     * overload.
     */
    private void showSubscriptionPopup(Context context, HashMap<String, Object> data, Library.ClickCallback clickCallback) {
        showSubscriptionPopup(context, data, null, clickCallback);
    }

    /**
     * Merges an article and a purchase option into one popup data map. The copy gets article, and
     * id from purchaseIdentifier, then putAll copies the option again, so an option with its own
     * id or article key overrides them: with purchaseIdentifier "42" and id "7", id ends up "7".
     */
    private void showSubscriptionPopup(Context context, HashMap<String, Object> articleData, HashMap<String, Object> purchaseOption, NitroDialog.ButtonOrientation buttonOrientation, @Nullable Library.ClickCallback clickCallback) {
        //noinspection unchecked
        showSubscriptionPopup(context, new HashMap<String, Object>(purchaseOption) {{
            put("article", articleData);
            put("id", purchaseOption.get("purchaseIdentifier"));
            putAll(purchaseOption);
        }}, buttonOrientation, clickCallback);
    }

    /**
     * popupKey comes from data when present, else the promo popup. With no config for that key,
     * the method returns without touching article state or the click callback.
     */
    private void showSubscriptionPopup(Context context, HashMap<String, Object> data,
                              NitroDialog.ButtonOrientation orientation, @Nullable Library.ClickCallback clickCallback) {

        String popupKey = null;
        if (null != data && data.containsKey("popupKey")) {
            popupKey = String.valueOf(data.get("popupKey"));
        }
        if (popupKey == null) {
            popupKey = POPUP_KEY_PROMO_POPUP;
        }

        @SuppressWarnings("unchecked")
        HashMap<String, Object> popupConfig = NitroApplication.getInstance().getUserManager().getPopupConfigurations(popupKey);
        if (popupConfig == null) {
            return;
        }

        // When data is present, the id comes only from data.id and stays null if that key is
        // absent; the popup config's subscriptionTypeId is used only when data itself is null.
        String subscriptionTypeId = data != null ? (String) data.get("id") : String.valueOf(popupConfig.get("subscriptionTypeId"));
        Object articleObject = data != null ? data.get("article") : null;
        // The article used for state changes is data.article when set, else data itself, which may
        // be null.
        HashMap<String, Object> article = articleObject != null ? (HashMap<String, Object>) articleObject : data;
        NitroApplication.getInstance().getAnalyticsManager().trackSubscriptionPromotionPage();

        GamesUserManager.getInstance().showPopup(context, popupKey, false, orientation, null, clickCallback, new UserManager.PopupClickCallback() {
            @Override
            public void onPositiveButtonClick(NitroDialog dialog) {

                // Subscribe clicked: push opt-in may be requested first, then the voucher flow
                // replaces direct activation when useVoucherSubscriptionFlow is on.
                GamesAnalyticsManager.getInstance().trackSubscriptionTeaserPopupSubscribeClicked(subscriptionTypeId);
                SettingsManager settingsManager = NitroApplication.getInstance().getSettingsManager();
                // Both feature flags default to off when missing.
                if (settingsManager.isFeatureEnabled("pushNotificationsOptInFromSubscription", false)) {
                    NitroApplication.getInstance().getUserManager().pushNotificationOptIn();
                }

                if (settingsManager.isFeatureEnabled("useVoucherSubscriptionFlow", false)) {
                    showVoucherPopup(context, data, NitroDialog.ButtonOrientation.VERTICAL, null);
                } else {
                    // activateSubscription also tracks the subscribe click, so this path records
                    // it twice.
                    activateSubscription(context, data, clickCallback, subscriptionTypeId, article);
                }
            }

            @Override
            public void onNegativeButtonClick(NitroDialog dialog) {
                // Declining fails the PURCHASING operation on the article and tracks the
                // cancellation with the type id.
                Library.getStateManager().failOperation(article, ArticleState.PURCHASING);
                GamesAnalyticsManager.getInstance().trackSubscriptionTeaserPopupCancelled(subscriptionTypeId);
            }
        }, popupConfig);
    }

    /**
     * In-app billing route for an article. PURCHASING starts, the first known subscription type is
     * bought through Play, and PURCHASING is failed again once the product query returns; the
     * verified step then runs as its own comment describes and posts a subscriptions refresh.
     */
    private void followInAppBillingFlow(Context context, HashMap<String, Object> article,  @Nullable Library.ClickCallback clickCallback) {
        Library.getStateManager().startOperation(article, ArticleState.PURCHASING);
        HashMap<String, HashMap<String, Object>> subscriptions = NitroApplication.getInstance().getSettingsManager().subscriptionTypes.value();
        // With no subscription types known, the flow stops with the no-valid-subscription dialog.
        if (subscriptions != null && subscriptions.size() > 0) {
            //noinspection unchecked
            HashMap<String, Object> firstSubcriptionDataItem = subscriptions.entrySet().iterator().next().getValue();
            // The item is the first entry of a HashMap, so iteration order, not any priority,
            // decides which type is bought.
            Utils.attributesArrayToHashMap(firstSubcriptionDataItem);
            purchaseInAppSubscription(firstSubcriptionDataItem, () -> {
                    Utils.notifyClickCallback(clickCallback);
                    NitroApplication.getInstance().getAnalyticsManager().trackEvent("My Subscription", "Subscribe button Tapped  with in-app purchase details");
                    // This ends the PURCHASING operation once the product query returns, before
                    // the purchase result is known.
                    Library.getStateManager().failOperation(article, ArticleState.PURCHASING);
                }, verifiedId -> {
                    // After verification, only ONLINE_GAME articles are consumed right away, with
                    // the verified subscription stored as purchaseIdentifier.
                    if (null != article && article.containsKey("contentType") && Objects.equals(article.get("contentType"), "ONLINE_GAME")) {
                        //noinspection unchecked,unchecked
                        consumeSubscription(context, article, new PurchaseIdentifierMap(this), clickCallback);
                    }
                    EventBus.getDefault().post(new NitroEvent("refresh_subscriptions"));
                });
        } else {
            // No subscription types loaded: PURCHASING fails and the no-valid-subscription dialog
            // appears.
            Library.getStateManager().failOperation(article, ArticleState.PURCHASING);
            showSubscriptionFailedDialog(NitroApplication.getCurrentActivity(), R.string.errorDialog_noValidSubscriptionMessage);
        }
    }

    /**
     * Subscribes to a subscription type on the server after a popup confirmation. PURCHASING is
     * failed before the request; on success it is started again while subscriptions are refetched,
     * and the voucher popup follows.
     */
    public void activateSubscription(Context context, HashMap<String, Object> data, @Nullable Library.ClickCallback clickCallback, String subscriptionTypeId, HashMap<String, Object> article) {
        Library.getStateManager().failOperation(article, ArticleState.PURCHASING);
        GamesAnalyticsManager.getInstance().trackSubscriptionTeaserPopupSubscribeClicked(subscriptionTypeId);
        // Without data, a non-empty type id becomes the request's only field.
        if(data == null && !TextUtils.isEmpty(subscriptionTypeId)){
            //noinspection unchecked
            data = new HashMap<String, Object>(){{put("id",subscriptionTypeId);}};
        }
        NitroApplication.getInstance().getUserManager().subscribe(context, data,
                new UserManager.SubscribeCallback() {
                    @Override
                    public void onSubscribeSucceeded(@Nullable String subscriptionId, String subscriptionToken) {
                        // The restarted PURCHASING stays on while subscriptions are refetched.
                        Library.getStateManager().startOperation(article, ArticleState.PURCHASING);
                        NitroApplication.getInstance().getUserManager().fetchSubscriptions(() -> {
                            @SuppressWarnings("unchecked") HashMap<String, Object> voucherData = null;
                            // With no subscription id, the voucher popup gets null data, so it
                            // uses its default popup key and the config's subscription type id.
                            if (!TextUtils.isEmpty(subscriptionId)){
                                //noinspection unchecked
                                voucherData = new HashMap<String, Object>(){{put("subscriptionId",subscriptionId);
                                    put("subscriptionToken", subscriptionToken);}};
                            }
                            // The voucher popup follows a successful subscription in this flow,
                            // carrying the new subscription's id and token when they are known.
                            showVoucherPopup(context, voucherData, NitroDialog.ButtonOrientation.VERTICAL, clickCallback);
                        });
                    }

                    @Override
                    public void onSubscribeFailed(String s) {
                        // String-message failures reuse the subscription-failed dialog; login
                        // failures get the login dialog, which stays hidden for "Cancelled".
                        showSubscriptionFailedDialog(context, s);
                    }

                        @Override
                        public void onLoginFailed(String s) {
                            showLoginFailedDialog(s, context);
                        }
                    });
    }

    /**
     * Shows the voucher popup and redeems the typed code on confirmation. Already
     * subscribed users get an active or inactive subscription info popup instead, but only when
     * showVoucherAlreadySubscribedPopup is on. A missing popup config returns without releasing
     * the click callback.
     */
    public void showVoucherPopup(Context context, HashMap<String, Object> data,
                           NitroDialog.ButtonOrientation orientation, @Nullable Library.ClickCallback clickCallback) {

        // A null subscribed value counts as not subscribed. ArticleState.hasSuspendedSubscription
        // then chooses between the inactive and active info popups.
        if (Utils.isTrue(SettingsManager.getInstance().getValueFromClientConfig("showVoucherAlreadySubscribedPopup", "false")) &&
                NitroApplication.getInstance().getSettingsManager().subscribed.value() != null &&
                NitroApplication.getInstance().getSettingsManager().subscribed.value()) {
            if (ArticleState.hasSuspendedSubscription()) {
                showVoucherSubscribedPopup(context, VOUCHER_INACTIVE_SUBSCRIPTION_POPUP_KEY);
            } else {
                showVoucherSubscribedPopup(context, VOUCHER_ACTIVE_SUBSCRIPTION_POPUP_KEY);
            }

            return;
        }

        // Same popupKey fallback as the subscription popup, but defaulting to voucherPopup.
        String popupKey = null;
        if (null != data && data.containsKey("popupKey")) {
            popupKey = String.valueOf(data.get("popupKey"));
        }
        if (popupKey == null) {
            popupKey = VOUCHER_POPUP_KEY;
        }

        @SuppressWarnings("unchecked")
        HashMap<String, Object> popupConfig = NitroApplication.getInstance().getUserManager().getPopupConfigurations(popupKey);
        if (popupConfig == null) {
            return;
        }

        // Unlike showSubscriptionPopup, a data map without an id falls back to the popup config's
        // subscriptionTypeId; the empty map from the voucher button takes that path.
        String subscriptionTypeId = null != data && data.containsKey("id") ? (String) data.get("id") : String.valueOf(popupConfig.get("subscriptionTypeId"));

        // isVoucher is written into the config map returned for the key before it is handed to
        // showPopup.
        popupConfig.put("isVoucher", true);
        Object articleObject = null != data ? data.get("article") : null;
        HashMap<String, Object> article = articleObject != null ? (HashMap<String, Object>) articleObject : data;
        GamesAnalyticsManager.getInstance().trackRedeemVoucher();

        // VoucherRedeemPopupCallback receives this manager, the type id, the article and the click
        // callback, and handles the popup's buttons.
        GamesUserManager.getInstance().showPopup(context, popupKey, false, orientation, null, clickCallback,
                new VoucherRedeemPopupCallback(this, subscriptionTypeId, context, article, clickCallback), popupConfig, false);
    }

    /**
     * Info popup for subscribed users. The positive button dismisses it and, if the popup config
     * has buttonClickUrl, forwards that config to Library.handleClick; the config is read again at
     * click time.
     */
    private void showVoucherSubscribedPopup(Context context, String popupKey) {
        UserManager.getInstance().showPopup(context, popupKey, false, NitroDialog.ButtonOrientation.HORIZONTAL, null, new UserManager.PopupClickCallback() {
            @Override
            public void onPositiveButtonClick(NitroDialog dialog) {
                dialog.dismiss();
                //noinspection unchecked
                HashMap<String, Object> popupConfig = UserManager.getInstance().getPopupConfigurations(popupKey);
                // The whole popup config is passed, so the click handler finds buttonClickUrl in
                // it.
                if (popupConfig.containsKey("buttonClickUrl")) {
                    Library.handleClick(context, null, "buttonClickUrl", popupConfig);
                }
            }
        });
    }

    /**
     * Gate before the normal action. It returns without releasing the click callback when
     * articleMap is missing. articleState must be present and numeric, since a missing value
     * becomes "null" and parseInt throws.
     */
    @SuppressWarnings("WeakerAccess")
    final void gameActionButtonClick(Context context, View view, HashMap<String, Object> data, @Nullable Library.ClickCallback clickCallback) {
        //noinspection unchecked
        HashMap<String, Object> article = (HashMap<String, Object>) data.get("articleMap");
        //noinspection unchecked
        HashMap<String, Object> walletArticle = (HashMap<String, Object>) data.get("walletArticle");

        if (article == null) {
            return;
        }

        int articleState = Integer.parseInt(String.valueOf(article.get("articleState")));

        // Popup configurations decide below whether the expired flow exists at all.
        HashMap<String, HashMap<String, Object>> popupsConfigurations = NitroApplication.getInstance().getSettingsManager().popupsConfigurations.value();
        //noinspection unchecked
        if (GameType.isCloud(article)) {
            // Cloud preparation starts on the executor before the decision below, so it runs
            // alongside any purchase or play step; the future is read later through
            // getCloudGameAvailabilityCodeFuture.
            cloudGameAvailabilityCodeFuture = EXECUTOR_SERVICE.submit(() -> NitroApplication.getInstance().getFlavorDelegate().prepareCloudGame(article));
        }
        // A PPD purchase counts if either the article or the wallet article reports one.
        boolean isPPDAvailable = WalletArticle.isPPDPurchased(article) || WalletArticle.isPPDPurchased(walletArticle);
        boolean popupExist = popupsConfigurations != null && popupsConfigurations.get("subscriptionExpiredPopup") != null;
        boolean isArticlePurchased = ArticleState.checkCurrentState(articleState, ArticleState.PURCHASED) ||
                (GameType.isCloudOrOnlineGame(article) && ArticleState.checkCurrentState(articleState, GameArticleState.PLAYABLE));
        boolean isDownloaded = GameArticleState.isDownloaded(articleState);
        // The expired path needs the subscriptionExpiredPopup config, an owned article (PURCHASED,
        // a playable cloud or online game, or downloaded) and no PPD. For example, a downloaded
        // native game with the popup configured and no PPD goes to checkForExpiredSubscription.
        boolean isSubscriptionExpired = popupExist && (isArticlePurchased || isDownloaded) && !isPPDAvailable;
        boolean validateApiInactiveSubscription = Utils.isTrue(NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("showPausedSubscriptionDialog", "false"));

        // The paused check runs only when showPausedSubscriptionDialog is on; the flavor delegate
        // decides whether an active subscription covers this article.
        boolean isSubscriptionPaused = validateApiInactiveSubscription && !NitroApplication.getInstance().getFlavorDelegate()
                .isArticleAvailableWithActiveSubscription(article);

        // Expiry is checked before pause, so an article matching both gets the expiry flow.
        if (isSubscriptionExpired) {
            checkForExpiredSubscription(context, view, data, clickCallback);
        } else if (isSubscriptionPaused) {
            // The paused dialog ends the click, so the callback is released immediately.
            UserManager.getInstance().showPausedSubscriptionDialog();
            Utils.notifyClickCallback(clickCallback);
        } else {
            processActionButtonClick(context, view, data, clickCallback);
        }
    }

    /**
     * Makes sure data holds the wallet article before checkIsGameInWallet runs; a missing one is
     * fetched by article id and stored under walletArticle. If the fetch fails, only the click
     * callback is released.
     */
    public void checkForExpiredSubscription(Context context, View view, HashMap<String, Object> data, @Nullable Library.ClickCallback clickCallback) {
        //noinspection unchecked
        HashMap<String, Object> article = (HashMap<String, Object>) data.get("articleMap");
        String articleId = String.valueOf(article.get("id"));
        //noinspection unchecked
        HashMap<String, Object> walletArticle = (HashMap<String, Object>) data.get("walletArticle");

        if (walletArticle == null) {
            APIManager.getInstance().performCall("gatewayGames", "walletArticleId",
                (call, response, result, error, statusCode) -> {
                    if (APIManager.ApiManagerCallback.isOK(statusCode)) {
                        JsonObject articleObject = (JsonObject) result;
                        //noinspection unchecked
                        data.put("walletArticle", Utils.toMap(articleObject));
                        // data now holds the wallet article, so checkIsGameInWallet and later
                        // steps reuse it without another request.
                        checkIsGameInWallet(context, view, data, clickCallback);
                    } else {
                        // No article state was started on this path, so only the click is
                        // released.
                        Utils.notifyClickCallback(clickCallback);
                    }

                }, articleId);
        } else {
            checkIsGameInWallet(context, view, data, clickCallback);
        }
    }

    /**
     * Treats the game as lapsed only when it has a wallet article and no active subscription
     * exists; then PURCHASING starts and the article's purchase options are fetched. Otherwise the
     * normal action runs.
     */
    public void checkIsGameInWallet(Context context, View view, HashMap<String, Object> data, @Nullable Library.ClickCallback clickCallback) {
        HashMap<String, HashMap<String, Object>> activeSubscriptions = NitroApplication.getInstance().getSettingsManager().activeSubscriptions.value();
        // A null or empty active subscription map counts as having none.
        if (data.get("walletArticle") != null && (activeSubscriptions == null || activeSubscriptions.isEmpty())) {
            // PURCHASING starts on the click data map, and the failure branches below fail it on
            // that same map.
            Library.getStateManager().startOperation(data, ArticleState.PURCHASING);
            //noinspection unchecked
            HashMap<String, Object> articleMap = (HashMap<String, Object>) data.get("articleMap");
            String articleId = String.valueOf(articleMap.get("id"));
            if (validatePaymentOptionsData(articleMap, clickCallback, articleId, "articleId is null")) return;

            APIManager.getInstance().performCall("gatewayGames", "purchase", (call, response, result, error, statusCode) -> {
                if (APIManager.ApiManagerCallback.isOK(statusCode) && null != result) {
                    JsonObject responseJsonObject = (JsonObject) result;
                    LoggerManager.debug("Payment options %s for article %s", responseJsonObject, articleId);
                    //noinspection unchecked
                    HashMap<String, Object> responseObject = Utils.toMap(responseJsonObject);
                    //noinspection unchecked
                    ArrayList<HashMap<String, Object>> purchaseOptions = (ArrayList<HashMap<String, Object>>)
                            Utils.getValueByKey(responseObject, "purchase", ArrayList.class);

                    // Free or freemium articles skip the expired popups and go through
                    // processPaymentOptions with both lists.
                    if (Article.isArticleFree(responseObject) || Article.isArticleFreemium(responseObject, articleMap)) {
                        //noinspection unchecked
                        processPaymentOptions(context, articleMap,
                                (ArrayList<HashMap<String, Object>>) Utils.getValueByKey(responseObject, "consume", ArrayList.class),
                                purchaseOptions, clickCallback);
                        return;
                    }

                    // A single purchase option or none leads to the expired popup; several lead to
                    // the error popup, which then lists them.
                    if (purchaseOptions.isEmpty()
                            || purchaseOptions.size() <= 1) {
                        showSubscriptionExpiredPopup(context, data, clickCallback);
                    } else {
                        //noinspection unchecked
                        showSubscriptionErrorPopup(context, articleMap, purchaseOptions);
                    }
                } else if (APIManager.ApiManagerCallback.isFailed(statusCode)) {
                    // isFailed shows the server-error message; any other outcome only fails
                    // PURCHASING and releases the click.
                    Library.getStateManager().failOperation(data, ArticleState.PURCHASING);
                    showPurchaseFailedDialog(context,
                            LocalizationManager.getInstance().getTranslatedStringById(R.string.consumerDescription_INTERNAL_SERVER_ERROR));
                    Utils.notifyClickCallback(clickCallback);
                } else {
                    Library.getStateManager().failOperation(data, ArticleState.PURCHASING);
                    Utils.notifyClickCallback(clickCallback);
                }
            }, articleId, false);
        } else {
            processActionButtonClick(context, view, data, clickCallback);
        }
    }

    /**
     * One Next button; any click dismisses the popup and opens the options list, passing
     * ArticleState.PURCHASED as the state to fail if that list is cancelled.
     */
    private void showSubscriptionErrorPopup(Context context, HashMap<String, Object> article, ArrayList<HashMap<String, Object>> purchaseOptions) {
        new NitroDialogBuilder(context)
                .setMessage(
                        StringUtils.wrapToHtml(
                                LocalizationManager.getInstance().getTranslatedStringById(R.string.subscription_expired_but_have_other_way_to_purchase),
                        NitroApplication.getInstance().getString(R.string.CUSTOM_FONT),
                        String.valueOf(NitroApplication.getInstance().getResources().getInteger(R.integer.dialog_message_text_size)), String.valueOf(
                                NitroApplication.getInstance().getResources().getInteger(R.integer.dialog_message_text_spacing)),
                        Utils.getHexColor(context, R.color.dialog_background)
                ))
                .setButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.dialog_next), DialogInterface.BUTTON_NEGATIVE)
                .setDelegate((dialog, clickType, clickUrl, clickCallback) -> {
                    dialog.dismiss();
                    showPaymentOptions(context, article, purchaseOptions, ArticleState.PURCHASED);
                })
                .setButtonOrientation(NitroDialog.ButtonOrientation.HORIZONTAL)
                .show();
    }

    /**
     * The positive button runs the voucher flow when useVoucherSubscriptionFlow is set. Otherwise
     * the server's subscription types are fetched, and the first STANDARD one, or failing that the
     * first one, is bought for the article in data.articleMap. The negative button releases the
     * click.
     */
    private void showSubscriptionExpiredPopup(Context context, HashMap<String, Object> data, @Nullable Library.ClickCallback clickCallback) {
        GamesUserManager.getInstance().showPopup(context, "subscriptionExpiredPopup", false, NitroDialog.ButtonOrientation.HORIZONTAL, null,
                new UserManager.PopupClickCallback() {
                    @Override
                    public void onPositiveButtonClick(NitroDialog dialog) {
                        // Boolean.parseBoolean accepts only "true", in any letter case.
                        Boolean useVoucherFlow = Boolean.parseBoolean(SettingsManager.getInstance().getValueFromClientConfig("useVoucherSubscriptionFlow", "false"));
                        if (useVoucherFlow) {
                            showVoucherPopup(context, data, NitroDialog.ButtonOrientation.VERTICAL, null);
                        } else {
                            APIManager.getInstance().performCall("lcm", "subscriptionType", (call, response, result, error, statusCode) -> {
                                if (APIManager.ApiManagerCallback.isOK(statusCode) && null != result) {
                                    JsonArray jsonElements = (JsonArray) result;
                                    //noinspection unchecked
                                    ArrayList<HashMap<String, Object>> subscriptionList = Utils.toArrayList(jsonElements);
                                    HashMap<String, Object> subscriptionData;

                                    // An empty or missing list shows the server error and releases
                                    // the click.
                                    if (subscriptionList == null || subscriptionList.isEmpty()) {
                                        showPurchaseFailedDialog(context,
                                            LocalizationManager.getInstance().getTranslatedStringById(R.string.consumerDescription_INTERNAL_SERVER_ERROR));
                                        Utils.notifyClickCallback(clickCallback);
                                        return;
                                    }

                                    //noinspection unchecked
                                    subscriptionData = Utils.findFirst(subscriptionList, value -> "STANDARD".equals(value.get("typeCategory")));

                                    if (subscriptionData == null) {
                                        // Falls back to the first type when none has typeCategory
                                        // STANDARD.
                                        subscriptionData = subscriptionList.get(0);
                                    }
                                    if (subscriptionData != null) {
                                        // purchaseSubscription reads purchaseIdentifier, so the
                                        // type's id is copied there.
                                        subscriptionData.put("purchaseIdentifier", subscriptionData.get("id"));
                                    }
                                    //noinspection unchecked
                                    purchaseSubscription(context, (HashMap<String, Object>) data.get("articleMap"), subscriptionData, clickCallback);
                                } else {
                                    showPurchaseFailedDialog(context,
                                        LocalizationManager.getInstance().getTranslatedStringById(R.string.consumerDescription_INTERNAL_SERVER_ERROR));
                                    Utils.notifyClickCallback(clickCallback);
                                }
                            });
                        }
                    }

                    @Override
                    public void onNegativeButtonClick(NitroDialog dialog) {
                        // Declining releases the click without changing article state.
                        Utils.notifyClickCallback(clickCallback);
                    }
                });
    }

    /**
     * Dispatches an action button click on the article's state. A null articleMap releases the
     * click and stops. Owned native games go to startAction, possibly after the install guide
     * popup; all other articles, including every cloud and online game, take the purchase route.
     */
    private void processActionButtonClick(Context context, View view, HashMap<String, Object> data, @Nullable Library.ClickCallback clickCallback) {

        //noinspection unchecked
        HashMap<String, Object> article = (HashMap<String, Object>) data.get("articleMap");
        //noinspection unchecked
        HashMap<String, Object> walletArticle = (HashMap<String, Object>) data.get("walletArticle");
        boolean isPPDAvailable = WalletArticle.isPPDPurchased(article) || WalletArticle.isPPDPurchased(walletArticle);
        if (article == null) {
            Utils.notifyClickCallback(clickCallback);
            return;
        }
        int articleState = Integer.parseInt(String.valueOf(article.get("articleState")));
        // signedIn is nullable; null counts as signed out.
        boolean isSignedIn = (NitroApplication.getInstance().getSettingsManager().signedIn.value() != null && NitroApplication.getInstance().getSettingsManager().signedIn.value());

        // Owned or already acquired native games go straight to their action; the rest go through purchase
        if ((!ArticleState.checkCurrentState(articleState, ArticleState.PURCHASABLE)
                && (!ArticleState.checkCurrentState(articleState, ArticleState.PURCHASING)
                || !ArticleState.checkCurrentState(articleState, ArticleState.FAILED)) || isPPDAvailable)
                && !GameType.isCloudOrOnlineGame(article)) {
            // Reached when the game is native and either has a PPD or has a state that is neither
            // PURCHASABLE nor both PURCHASING and FAILED. A PURCHASED native game lands here; a
            // PURCHASABLE one without PPD does not.
            showHowToInstallGuidePopupIfNeeded(context, article, () -> startAction(context, view, articleState, article, isPPDAvailable, clickCallback));
            return;
        }
        // In-app billing is used only for signed-out users; signed-in users get the server's
        // payment options.
        if (mInAppBillingFlowEnabled && !isSignedIn) {
            followInAppBillingFlow(context, article, clickCallback);
        } else {
            getPaymentOptions(context, article, clickCallback);
        }
    }

    /**
     * Shows the install guide only when client config enables unknown-sources popups, the guide
     * has not been shown, and the article is neither downloading nor a cloud or online game;
     * otherwise the callback runs at once. With a null callback and no popup, nothing happens.
     */
    private void showHowToInstallGuidePopupIfNeeded(Context context, HashMap<String, Object> article, @Nullable UserManager.ActivationPopupClickCallback callback) {
        //noinspection unchecked
        int articleState = Integer.parseInt(String.valueOf(article.get("articleState")));
        boolean unknownSourcesPopupWasShown = GamesSettingsManager.getInstance().unknownSourcesPopupWasShown.value() != null && GamesSettingsManager.getInstance().unknownSourcesPopupWasShown.value();

        if (
                Utils.isTrue(NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("showUnknownSourcesPopups", "false"))
                        && !unknownSourcesPopupWasShown
                        && !ArticleState.checkCurrentState(articleState, ArticleState.DOWNLOADING)
                        && !GameType.isCloudOrOnlineGame(article)
        ) {
            NitroApplication.getInstance().getUserManager().showHowToInstallGuidePopup(context, article, callback);
        } else if (callback != null) {
            callback.onPopupClicked();
        }
    }

    /**
     * Picks the next step from the state. A downloaded article installs, a playable one plays, and
     * an updatable, purchased or PPD article starts a download. A state matching none of these
     * does nothing and leaves the click callback pending.
     */
    private void startAction(Context context, View view, int articleState, HashMap<String, Object> article, boolean isPPDAvailable, @Nullable Library.ClickCallback clickCallback) {
        // DOWNLOADING is tested first, so a downloading article never reaches the install, play or
        // purchase branches below.
        if (ArticleState.checkCurrentState(articleState, ArticleState.DOWNLOADING)) {
            if (ArticleState.checkCurrentState(articleState, ArticleState.PAUSED)) {
                // A paused download resumes, which may reuse the stored delivery URL; a failed one
                // restarts with START, which always fetches a fresh URL.
                startDownload(context, article, DownloadRequest.DownloadOperation.RESUME, clickCallback);
            } else if (ArticleState.checkCurrentState(articleState, ArticleState.FAILED)) {
                startDownload(context, article, DownloadRequest.DownloadOperation.START, clickCallback);
            } else {
                // A running download is paused by the same button.
                startDownload(context, article, DownloadRequest.DownloadOperation.PAUSE, clickCallback);
            }
        } else if (GameArticleState.isDownloaded(articleState)) {
            startInstallOperation(article);
            // Installation reports through its own callbacks, so the click is released right away.
            Utils.notifyClickCallback(clickCallback);
        } else if (ArticleState.checkCurrentState(articleState, GameArticleState.PLAYABLE)) {
            startPlay(context, article, view, clickCallback);
        } else if (ArticleState.checkCurrentState(articleState, GameArticleState.UPDATABLE)) {
            startDownload(context, article, DownloadRequest.DownloadOperation.START, clickCallback);
        } else if (ArticleState.checkCurrentState(articleState, ArticleState.PURCHASED) ||
                isPPDAvailable) {
            startDownload(context, article, DownloadRequest.DownloadOperation.START, clickCallback);
        }
    }

    /**
     * Starts PURCHASING and loads the article's payment options. When the flavor has an upgrade
     * subscription id, the upgrade popup replaces the options. Confirming it runs the in-app
     * billing flow (without in-app billing, the options are loaded again), and declining clears the state.
     */
    private void getPaymentOptions(Context context, HashMap<String, Object> data, @Nullable Library.ClickCallback clickCallback) {
        //noinspection unchecked
        Library.getStateManager().startOperation(data, ArticleState.PURCHASING);
        String articleId = String.valueOf(data.get("id"));
        if (validatePaymentOptionsData(data, clickCallback, articleId, "articleId is null")) return;

        APIManager.getInstance().performCall("gatewayGames", "purchase",
                (call, response, result, error, statusCode) -> {
                    if (APIManager.ApiManagerCallback.isOK(statusCode) && null != result) {
                        JsonObject responseJsonObject = (JsonObject) result;
                        LoggerManager.debug("Payment options %s for article %s", responseJsonObject, articleId);
                        //noinspection unchecked
                        HashMap<String, Object> responseObject = Utils.toMap(responseJsonObject);
                        //noinspection unchecked
                        ArrayList<HashMap<String, Object>> consumeOptions = (ArrayList<HashMap<String, Object>>)
                                Utils.getValueByKey(responseObject, "consume", ArrayList.class);
                        //noinspection unchecked
                        ArrayList<HashMap<String, Object>> purchaseOptions = (ArrayList<HashMap<String, Object>>)
                                Utils.getValueByKey(responseObject, "purchase", ArrayList.class);
                        // A non-null upgrade id replaces the option lists entirely; the consume
                        // and purchase options fetched above are not used on this path.
                        String subscriptionUpgradeGoogleId = NitroApplication.getInstance().getFlavorDelegate().getUpgradeSubscriptionId();
                        if (subscriptionUpgradeGoogleId != null) {
                            NitroApplication.getInstance().getUserManager().showSubscriptionUpgradePopup(
                                    context, subscriptionUpgradeGoogleId, data, clickCallback, new OperationCallback() {
                                @Override
                                public void onSucceeded(HashMap<String, Object> response) {
                                    if (mInAppBillingFlowEnabled) {
                                        handleInAppBillingFlow(context, data, clickCallback);
                                    } else {
                                        // Without in-app billing, confirmation re-enters this
                                        // method, which restarts PURCHASING and fetches the
                                        // options again.
                                        getPaymentOptions(context, data, clickCallback);
                                    }
                                }

                                @Override
                                public void onCanceled(HashMap<String, Object> response) {
                                    // Declining the upgrade ends PURCHASING and releases the
                                    // click.
                                    Library.getStateManager().failOperation(data, ArticleState.PURCHASING);
                                    Utils.notifyClickCallback(clickCallback);
                                }
                            });
                            return;
                        }
                        processPaymentOptions(context, data, consumeOptions, purchaseOptions, clickCallback);
                    } else if (APIManager.ApiManagerCallback.isFailed(statusCode)) {
                        // isFailed gets the server-error message; other outcomes only fail
                        // PURCHASING and release the click.
                        Library.getStateManager().failOperation(data, ArticleState.PURCHASING);
                        showPurchaseFailedDialog(context,
                                LocalizationManager.getInstance().getTranslatedStringById(R.string.consumerDescription_INTERNAL_SERVER_ERROR));
                        Utils.notifyClickCallback(clickCallback);
                    } else {
                        Library.getStateManager().failOperation(data, ArticleState.PURCHASING);
                        Utils.notifyClickCallback(clickCallback);
                    }
                }, articleId, false);
    }

    /**
     * Returns true when it has already handled an empty article id by showing the error, failing
     * PURCHASING and releasing the click, so callers must return. Only an empty string counts;
     * String.valueOf of a missing id gives "null", which passes.
     */
    private boolean validatePaymentOptionsData(HashMap<String, Object> data, @Nullable Library.ClickCallback clickCallback, String articleId, String message) {
        if (TextUtils.isEmpty(articleId)) {
            showMessage(R.string.consumerDescription_INTERNAL_SERVER_ERROR);
            Library.getStateManager().failOperation(data, ArticleState.PURCHASING);
            LoggerManager.error(message);
            Utils.notifyClickCallback(clickCallback);
            return true;
        }
        return false;
    }

    /**
     * Chooses how to buy from the two server lists. A free or freemium purchase option wins
     * outright when it is the only option, or when preferPurchaseOptionFree is set. Next the first
     * consume option, if any, is used through the install guide; failing that, the purchase
     * options decide; with neither list, PURCHASING fails.
     */
    private void processPaymentOptions(Context context, HashMap<String, Object> data, ArrayList<HashMap<String, Object>> consumeOptions, ArrayList<HashMap<String, Object>> purchaseOptions, Library.ClickCallback clickCallback) {
        if (!Utils.isNullOrEmpty(purchaseOptions)) {
            // The first option that is free or freemium; its businessModel is used for the direct
            // purchase.
            HashMap<String, Object> dtoOption = Utils.findFirst(purchaseOptions,
                    option -> Article.isPurchaseOptionFree(option) ||
                            Article.isPurchaseOptionFreemium(option));

            if (null != dtoOption) {
                // A single free DTO option is bought at once, without the list or the install
                // guide.
                if (purchaseOptions.size() == 1) {
                    singlePurchase(context, data, (String) dtoOption.get("businessModel"), clickCallback);
                    return;
                }

                // With two options, one free and one subscription, this flag decides between
                // buying the free one at once and falling through to the consume or list steps
                // below.
                if (purchaseOptions.size() > 1
                        && Utils.isTrue(NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("preferPurchaseOptionFree"))) {
                    singlePurchase(context, data, (String) dtoOption.get("businessModel"), clickCallback);
                    return;
                }
            }
        }

        if (!Utils.isNullOrEmpty(consumeOptions)) {
            // Only the first consume option is used: consume options [A, B] consume A.
            showHowToInstallGuidePopupIfNeeded(context, data, () -> consumeSubscription(context, data, consumeOptions.get(0), clickCallback));
        } else if (!Utils.isNullOrEmpty(purchaseOptions)) {
            if (purchaseOptions.size() == 1) {
                HashMap<String, Object> purchaseOption = purchaseOptions.get(0);
                //noinspection unchecked
                if ("DTO".equals(purchaseOption.get("type"))) {
                    // A single DTO option is bought directly with its own businessModel.
                    singlePurchase(context, data, (String) purchaseOption.get("businessModel"), clickCallback);
                    //noinspection unchecked
                } else if ("SUBSCRIPTION".equals(purchaseOption.get("type"))) {
                    // A single subscription option goes through Play billing when that flow is
                    // enabled, otherwise through the subscription popup, which merges the article
                    // with this option.
                    if (mInAppBillingFlowEnabled) {
                        handleInAppBillingFlow(context, data, clickCallback);
                    } else {
                        showSubscriptionPopup(context, data, purchaseOption, NitroDialog.ButtonOrientation.HORIZONTAL, clickCallback);
                    }
                }
            } else if (mInAppBillingFlowEnabled) {
                handleInAppBillingFlow(context, data, clickCallback);
            } else {
                // Several options and no in-app billing show the selectable list, which fails
                // PURCHASING if it is cancelled.
                showPaymentOptions(context, data, purchaseOptions, ArticleState.PURCHASING);
            }
        } else {
            Library.getStateManager().failOperation(data, ArticleState.PURCHASING);
            showPurchaseFailedDialog(context,
                    LocalizationManager.getInstance().getTranslatedStringById(R.string.consumerDescription_INTERNAL_SERVER_ERROR));
            Utils.notifyClickCallback(clickCallback);
        }
    }

    /**
     * Guards the in-app route. With no subscription types known, it fails PURCHASING and shows the
     * subscription-inactive message instead.
     */
    private void handleInAppBillingFlow(Context context, HashMap<String, Object> data, Library.ClickCallback clickCallback) {
        HashMap<String, HashMap<String, Object>> subscriptions = NitroApplication.getInstance().getSettingsManager().subscriptionTypes.value();
        if (subscriptions != null && subscriptions.size() > 0) {
            followInAppBillingFlow(context, data, clickCallback);
        } else {
            Library.getStateManager().failOperation(data, ArticleState.PURCHASING);
            showSubscriptionFailedDialog(NitroApplication.getCurrentActivity(), R.string.errorDialog_subscriptionInactiveMessage);
        }
    }

    /**
     * Subscribes to the option's purchaseIdentifier on the server. On success, PURCHASING runs
     * while subscriptions are refetched and is failed once the refetch completes, before the click
     * is released. A null option shows the generic failure without changing state or releasing the
     * click.
     */
    private void purchaseSubscription(Context context, HashMap<String, Object> article, HashMap<String, Object> purchaseOption, Library.ClickCallback clickCallback) {
        if (purchaseOption == null) {
            showPurchaseFailedDialog(context, LocalizationManager.getInstance().getTranslatedStringById(R.string.consumerDescription_INTERNAL_SERVER_ERROR));
            return;
        }

        NitroApplication.getInstance().getUserManager().subscribe(context,
                //noinspection unchecked
                new HashMap<String, Object>() {{
                    // Only the purchaseIdentifier is sent, as the subscribe id.
                    put("id", Utils.getValueByKey(purchaseOption, "purchaseIdentifier"));
                }},
                new UserManager.SubscribeCallback() {
                    @Override
                    public void onSubscribeSucceeded(@Nullable String subscriptionId, String subscriptionToken) {
                        Library.getStateManager().startOperation(article, ArticleState.PURCHASING);
                        NitroApplication.getInstance().getUserManager().fetchSubscriptions(() -> {
                            // The refetch has completed at this point; the click is released after
                            // the state change.
                            Library.getStateManager().failOperation(article, ArticleState.PURCHASING);
                            Utils.notifyClickCallback(clickCallback);
                        });

                    }

                    @Override
                    public void onSubscribeFailed(String s) {
                        showSubscriptionFailedDialog(context, s);
                    }

                    @Override
                    public void onLoginFailed(String s) {
                        showLoginFailedDialog(s, context);
                    }
                });
    }

    /**
     * Translates the string resource, then shows the same dialog as the String overload.
     */
    private void showSubscriptionFailedDialog(Context context, int s) {
        showSubscriptionFailedDialog(context, LocalizationManager.getInstance().getTranslatedStringById(s));
    }

    /**
     * Logs the message as a warning and shows it as a styled HTML body under the
     * subscription-failed title, with a single Close button.
     */
    void showSubscriptionFailedDialog(Context context, String s) {
        LoggerManager.warn(s);
        String title = LocalizationManager.getInstance().getTranslatedStringById(R.string.errorDialog_subscriptionFailedTitle);
        String message = StringUtils.wrapToHtml(
                s,
                NitroApplication.getInstance().getString(R.string.CUSTOM_FONT),
                String.valueOf(NitroApplication.getInstance().getResources().getInteger(R.integer.dialog_message_text_size)), String.valueOf(
                        NitroApplication.getInstance().getResources().getInteger(R.integer.dialog_message_text_spacing)),
                Utils.getHexColor(context, R.color.dialog_background)
        );
        new NitroDialogBuilder(context)
                .setTitle(title)
                .setTitleSize(String.valueOf(NitroApplication.getInstance().getResources().getInteger(R.integer.dialog_title_text_size)))
                .setMessage(message)
                .setButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.dialog_close), DialogInterface.BUTTON_NEGATIVE)
                .setDelegate((dialog, clickType, clickUrl, clickCallback) -> dialog.dismiss())
                .setButtonOrientation(NitroDialog.ButtonOrientation.HORIZONTAL)
                .show();
    }

    final void showLoginFailedDialog(String s, Context context) {
        LoggerManager.warn(s);
        String message = StringUtils.wrapToHtml(
                s,
                NitroApplication.getInstance().getString(R.string.CUSTOM_FONT),
                String.valueOf(NitroApplication.getInstance().getResources().getInteger(R.integer.dialog_message_text_size)), String.valueOf(
                        NitroApplication.getInstance().getResources().getInteger(R.integer.dialog_message_text_spacing)),
                Utils.getHexColor(context, R.color.dialog_background)
        );

        // A message equal to "Cancelled" is only logged; any other message gets the login-failed
        // dialog.
        if (!"Cancelled".equals(s)) {
            new NitroDialogBuilder(context)
                    .setTitle(LocalizationManager.getInstance().getTranslatedStringById(R.string.login_failed))
                    .setTitleSize(String.valueOf(NitroApplication.getInstance().getResources().getInteger(R.integer.dialog_title_text_size)))
                    .setMessage(message)
                    .setButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.dialog_close), DialogInterface.BUTTON_NEGATIVE)
                    .setDelegate((dialog, clickType, clickUrl, clickCallback) -> dialog.dismiss())
                    .setButtonOrientation(NitroDialog.ButtonOrientation.HORIZONTAL)
                    .show();
        }
    }

    /**
     * Direct purchase with optional spending control. When spending control is on, users who are
     * eligible for the offer and have not seen it get the spending-limit offer first; everyone
     * else purchases straight away.
     */
    private void singlePurchase(Context context, HashMap<String, Object> data, String businessModel, @Nullable Library.ClickCallback clickCallback) {
        // Boolean.parseBoolean accepts only "true", in any case; the default is the R.bool
        // resource value turned into text.
        if (Boolean.parseBoolean(GamesSettingsManager.getInstance().getValueFromClientConfig(
                "spendingLimitEnabled", String.valueOf(context.getResources().getBoolean(R.bool.default_spending_limit_enabled)))
        )) {
            GamesUserManager.getInstance().checkUserPurchaseInfo((eligible, offerShown) -> {
                // An offer already shown, or an ineligible user, leads straight to the purchase.
                if (eligible && !offerShown) {
                    showSpendingLimitOfferDialog(context, data, businessModel, clickCallback);
                } else {
                    purchaseArticle(context, data, businessModel, null, null, PURCHASE_ARTICLE, clickCallback);
                }
            });
        } else {
            purchaseArticle(context, data, businessModel, null, null, PURCHASE_ARTICLE, clickCallback);
        }
    }

    /**
     * Spending-limit offer. Declining records the purchase info and starts the purchase; accepting
     * opens the limit view and records the info with (null, false). Either way the dialog listener
     * is told and the dialog dismissed.
     */
    private void showSpendingLimitOfferDialog(Context context, HashMap<String, Object> data, String businessModel, Library.ClickCallback clickCallback) {
        @SuppressWarnings("unchecked")
        HashMap<String, Object> popupConfig = GamesUserManager.getInstance().getPopupConfigurations(POPUP_KEY_SPENDING_CONTROL_OFFER);

        GamesUserManager.getInstance().buildPopup(context, popupConfig, NitroDialog.ButtonOrientation.HORIZONTAL)
        .setDelegate((dialog, clickType, clickUrl, dialogClickCallback) -> {
            switch (clickType) {
                case DialogInterface.BUTTON_NEGATIVE:
                    GamesUserManager.getInstance().sendUserPurchaseInfo();
                    purchaseArticle(context, data, businessModel, null, null, PURCHASE_ARTICLE, clickCallback);
                    // The purchase request is asynchronous, so this failOperation runs before its
                    // response arrives.
                    Library.getStateManager().failOperation(data, ArticleState.PURCHASING);
                    dialog.dismiss();
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    showSpendingLimitView(context, data, businessModel, clickCallback);
                    // Accepting records purchase info with (null, false) after the limit view has
                    // been opened.
                    GamesUserManager.getInstance().sendUserPurchaseInfo(null, false);
                    dialog.dismiss();
                    break;
            }

            if (dialogClickCallback != null) {
                dialogClickCallback.isFinished();
            }
        }).setButtonOrientation(NitroDialog.ButtonOrientation.HORIZONTAL).show();
    }

    /**
     * Outcome of the spending-limit screen. Success continues the purchase; cancel or failure
     * fails PURCHASING and releases the click.
     */
    private void showSpendingLimitView(Context context, HashMap<String, Object> data, String businessModel, @Nullable Library.ClickCallback clickCallback) {
        GamesUserManager.getInstance().showSpendingLimitView(context, new GamesUserManager.SpendingLimitCallback() {
            @Override
            public void onSucceeded(@NonNull HashMap<String, Object> result) {
                purchaseArticle(context, data, businessModel, null, null, PURCHASE_ARTICLE, clickCallback);
                LoggerManager.debug("showSpendingLimitView succeed");
            }

            @Override
            public void onCanceled(@NonNull HashMap<String, Object> result) {
                Library.getStateManager().failOperation(data, ArticleState.PURCHASING);
                //noinspection unchecked
                String status = (String) result.get("status");
                // Only a status of "home", in any letter case, with a live current activity sends
                // that activity to its home screen.
                if (status != null && status.toLowerCase().equals("home") && NitroApplication.getCurrentActivity() != null && !NitroApplication.getCurrentActivity().isDestroyed()) {
                    NitroApplication.getCurrentActivity().handleHomeButton();
                }
                LoggerManager.error("showSpendingLimitView canceled : %1s", result);
                Utils.notifyClickCallback(clickCallback);
            }

            @Override
            public void onFailed(@NonNull HashMap<String, Object> result) {
                Library.getStateManager().failOperation(data, ArticleState.PURCHASING);
                LoggerManager.error("showSpendingLimitView error : %1s", result);
                Utils.notifyClickCallback(clickCallback);
            }
        });
    }

    /**
     * Consumes an existing subscription for the article. The option goes in as
     * purchaseOptionParameters, so its purchaseIdentifier becomes the consumption's
     * subscriptionId.
     */
    @SuppressWarnings("WeakerAccess")
    final void consumeSubscription(Context context, HashMap<String, Object> data, HashMap<String, Object> purchaseOption, Library.ClickCallback clickCallback) {
        purchaseArticle(context, data, getBusinessModel(purchaseOption), purchaseOption, null, CONSUME_SUBSCRIPTION, clickCallback);
    }

    /**
     * Buys and consumes in one operation. The option goes in as purchaseOption, so its
     * purchaseIdentifier becomes typeId and the first subscriptionId.
     */
    private void purchaseAndConsumeSubscription(Context context, HashMap<String, Object> data, HashMap<String, Object> purchaseOption, Library.ClickCallback clickCallback) {
        purchaseArticle(context, data, getBusinessModel(purchaseOption), null, purchaseOption, PURCHASE_AND_CONSUME_SUBSCRIPTION, clickCallback);
    }

    /**
     * Picks the business model for a subscription option from the stored subscriptions keyed by
     * purchaseIdentifier, taking the first entry of subscriptionType.businessModels. For example,
     * key "12" with businessModels ["DOWNLOAD_TO_OWN", "X"] gives DOWNLOAD_TO_OWN. With no match
     * or an empty list, contingent subscriptions fall back to SUBSCRIPTION_CONTINGENT and all
     * others to flat-rate.
     */
    private String getBusinessModel(HashMap<String, Object> purchaseOption) {
        String businessModel = null;
        String subscriptionTypeId = Utils.getValueByKey(purchaseOption, "purchaseIdentifier");

        // The loop has no break, but map keys are unique, so at most one entry matches.
        for (Map.Entry<String, HashMap<String, Object>> entry : GamesSettingsManager.getInstance().subscriptions.value().entrySet()) {
            HashMap<String, Object> subscriptionData = entry.getValue();
            // The key is compared as text with the option's purchaseIdentifier.
            if (String.valueOf(entry.getKey()).equals(subscriptionTypeId)) {
                //noinspection unchecked
                ArrayList<String> businessModels = (ArrayList<String>) Utils.getObjectForKeyPath(subscriptionData, "subscriptionType.businessModels");
                // An empty list leaves businessModel null, so the fallback below applies.
                if (businessModels.size() > 0) {
                    businessModel = businessModels.get(0);
                }
            }
        }

        // TextUtils.isEmpty covers both null and the empty string.
        if (TextUtils.isEmpty(businessModel)) {
            if (Subscription.isContingentSubscription(subscriptionTypeId)) {
                businessModel = "SUBSCRIPTION_CONTINGENT";
            } else {
                // Flat-rate is the default business model
                businessModel = "SUBSCRIPTION_FLATRATE_WRAPPED_DOWNLOAD";
            }
        }
        return businessModel;
    }

    /**
     * Sends a purchase or consumption to the lcm API and handles the result. The body always has
     * articleId, deviceId and distributionChannel APP, plus campaignId and businessModel when
     * present, then the fields for the given operation.
     */
    private void purchaseArticle(Context context, HashMap<String, Object> data, String businessModel, HashMap<String, Object> purchaseOptionParameters, HashMap<String, Object> purchaseOption, String operationName, Library.ClickCallback clickCallback) {
        // Written before the device-id check, so even a rejected attempt leaves the business model
        // on the article.
        data.put(KEY_PURCHASING_WITH_BUSINESS_MODEL, businessModel);
        String deviceId = GamesSettingsManager.getInstance().deviceId.value();
        String articleId = String.valueOf(data.get("id"));
        // Without a device id the request is never sent: the download-failed message shows,
        // PURCHASING fails and the click is released.
        if (TextUtils.isEmpty(deviceId)) {
            LoggerManager.error("Download failed with error code : %1s for article id : %2s ", DownloadRequest.DownloadError.NULL_DEVICE_ID, articleId);
            showMessage(R.string.game_download_failed);
            Library.getStateManager().failOperation(data, ArticleState.PURCHASING);
            Utils.notifyClickCallback(clickCallback);
            return;
        }

        HashMap<String, Object> bodyParameters = new HashMap<>();
        bodyParameters.put("articleId", articleId);
        bodyParameters.put("deviceId", deviceId);
        // distributionChannel is always APP for requests built here.
        bodyParameters.put("distributionChannel", "APP");
        if (GamesSettingsManager.getInstance().getCampaignID() != null) {
            bodyParameters.put("campaignId", GamesSettingsManager.getInstance().getCampaignID());
        }

        // A null or empty business model is left out of the body.
        if (!TextUtils.isEmpty(businessModel)) {
            bodyParameters.put("businessModel", businessModel);
        }

        // Flat-rate can also be derived below from a contingent subscription. The id comes from
        // purchaseOptionParameters, which only consumeSubscription supplies.
        boolean isBusinessModelFlatrateWrapped = "SUBSCRIPTION_FLATRATE_WRAPPED_DOWNLOAD".equals(businessModel);
        String subscriptionId = Utils.getValueByKey(purchaseOptionParameters, "purchaseIdentifier");

        if ("SUBSCRIPTION_CONTINGENT".equals(businessModel)) {
            // check if is a flatrate in contingent
            if (!TextUtils.isEmpty(subscriptionId)) {
                // activeSubscriptions is keyed by subscription id.
                HashMap<String, HashMap<String, Object>> activeSubscriptions = NitroApplication.getInstance().getSettingsManager().activeSubscriptions.value();
                HashMap<String, Object> activeSubscription = activeSubscriptions.get(subscriptionId);
                //noinspection unchecked
                ArrayList<HashMap<String, Object>> contingents = (ArrayList<HashMap<String, Object>>) Utils.getObjectForKeyPath(activeSubscription, "subscriptionType.contingents");
                // Only contingents whose contentTypes name GAME, ONLINE_GAME or CLOUD_GAME are
                // considered.
                if (contingents != null && contingents.size() > 0) {
                    for (HashMap<String, Object> contingent : contingents) {
                        ArrayList<String> contentTypes = (ArrayList<String>) contingent.get("contentTypes");
                        if (contentTypes != null && (contentTypes.contains("GAME")
                                || contentTypes.contains("ONLINE_GAME")
                                || contentTypes.contains("CLOUD_GAME"))) {

                            // A game contingent with amount -1 counts as flat-rate, which later
                            // adds numberOfLicenses -1; an amount of 5 leaves it contingent. The
                            // loop stops at the first game contingent with amount -1.
                            int maxLicenses = Integer.parseInt(String.valueOf(contingent.get("amount")));
                            if (maxLicenses == -1) {
                                isBusinessModelFlatrateWrapped = true;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // DOWNLOAD_TO_OWN and flat-rate both add numberOfLicenses -1 to consumptions below.
        boolean isBusinessModelDownloadToOwn = "DOWNLOAD_TO_OWN".equals(businessModel);

        // Shared response handler: used directly for single-call operations and for the second
        // call of purchase-and-consume.
        APIManager.ApiManagerCallback apiCallback = (call, response, result, error, statusCode) -> {
            if (APIManager.ApiManagerCallback.isOK(statusCode)) {
                //noinspection unchecked
                HashMap<String, Object> resultObject = Utils.toMap((JsonObject) result);
                // REQUESTED_BY_USER shows the purchase-blocked popup and leaves PURCHASING
                // running; the popup's buttons later cancel it or verify the payment.
                if (resultObject.containsKey("consumerDescription") &&
                        "REQUESTED_BY_USER".equals(resultObject.get("consumerDescription"))) {
                    // Drops the actions stored for the payment options dialog, so they do not run
                    // on a later success.
                    clearDialogActions(POPUP_KEY_PAYMENT_OPTIONS);
                    showPurchaseBlockedDialog(context, data, businessModel, purchaseOption);
                    Utils.notifyClickCallback(clickCallback);
                } else if (resultObject.containsKey("paymentStatus") &&
                        "CAPTURE_FAILED".equals(resultObject.get("paymentStatus"))) {
                    // A failed capture clears those dialog actions, fails PURCHASING and shows the
                    // message mapped from statusReasonCode.
                    clearDialogActions(POPUP_KEY_PAYMENT_OPTIONS);
                    Library.getStateManager().failOperation(data, ArticleState.PURCHASING);
                    showPurchaseFailedDialog(context, GamesUserManager.getConsumerErrorMessage((String) resultObject.get("statusReasonCode")));
                    Utils.notifyClickCallback(clickCallback);
                } else {
                    // Consumptions refetch subscriptions first, so success handling and delivery
                    // run only after the refetch completes.
                    if (operationName.equals(PURCHASE_AND_CONSUME_SUBSCRIPTION) || operationName.equals(CONSUME_SUBSCRIPTION)) {
                        NitroApplication.getInstance().getUserManager().fetchSubscriptions(() -> {
                            postSuccessPurchaseArticle(resultObject, operationName, articleId, data, purchaseOption, context, clickCallback);
                        });
                    } else {
                        postSuccessPurchaseArticle(resultObject, operationName, articleId, data, purchaseOption, context, clickCallback);
                    }
                }
            } else if (APIManager.ApiManagerCallback.isFailed(statusCode)) {
                clearDialogActions(POPUP_KEY_PAYMENT_OPTIONS);
                // Every failure fails PURCHASING and is tracked with reason Unknown before a
                // message is chosen.
                Library.getStateManager().failOperation(data, ArticleState.PURCHASING);
                GamesAnalyticsManager.getInstance().trackGamePurchaseFailure(data, "Unknown");
                // Only a body with an error field yields a specific message; an empty error code
                // shows nothing, though the click is still released.
                if (result != null && ((JsonObject) result).has("error")) {
                    JsonObject resultObject = (JsonObject) result;
                    //noinspection unchecked
                    HashMap<String, Object> errorObject = Utils.toMap(resultObject);
                    String errorCode = Utils.getValueByKey(errorObject, "error");
                    if (!TextUtils.isEmpty(errorCode)) {
                        switch (errorCode) {
                            case DAILY_LIMIT_EXCEEDED:
                                showDailyLimitExceededDialog(context, data, businessModel, purchaseOption);
                                break;
                            case MONTHLY_LIMIT_EXCEEDED:
                                showMonthlyLimitExceededDialog(context);
                                break;
                            default:
                                showPurchaseFailedDialog(context, GamesUserManager.getConsumerErrorMessage(errorCode));
                        }
                    }
                } else {
                    showPurchaseFailedDialog(context,
                            LocalizationManager.getInstance().getTranslatedStringById(R.string.consumerDescription_INTERNAL_SERVER_ERROR));
                }
                // The click is released whichever message was chosen.
                Utils.notifyClickCallback(clickCallback);
            } else {
                Library.getStateManager().failOperation(data, ArticleState.PURCHASING);
                Utils.notifyClickCallback(clickCallback);
            }
        };

        switch (operationName) {
            case PURCHASE_ARTICLE:
                // billText carries the article title for a direct purchase.
                String articleTitle = String.valueOf(data.get("title"));
                if (!TextUtils.isEmpty(articleTitle)) {
                    bodyParameters.put("billText", articleTitle);
                }
                break;
            case CONSUME_SUBSCRIPTION:
                // purchaseOptionParameters is null for every caller except consumeSubscription.
                if (purchaseOptionParameters != null) {
                    setupConsumptionCallBody(bodyParameters, data, Utils.getValueByKey(purchaseOptionParameters, "purchaseIdentifier"));
                }
                // DTO and flat-rate consumptions send numberOfLicenses -1.
                if (isBusinessModelDownloadToOwn || isBusinessModelFlatrateWrapped) {
                    bodyParameters.put("numberOfLicenses", -1);
                }
                break;
            case PURCHASE_AND_CONSUME_SUBSCRIPTION:
                if (purchaseOption != null) {
                    String subscriptionTypeId = Utils.getValueByKey(purchaseOption, "purchaseIdentifier");
                    if (!TextUtils.isEmpty(subscriptionTypeId)) {
                        // The type id is sent as both typeId and subscriptionId; after the
                        // purchase call, setupConsumptionCallBody replaces subscriptionId with the
                        // id the server returned.
                        bodyParameters.put("typeId", subscriptionTypeId);
                        bodyParameters.put("subscriptionId", subscriptionTypeId);
                    }
                }
                if (isBusinessModelDownloadToOwn || isBusinessModelFlatrateWrapped) {
                    bodyParameters.put("numberOfLicenses", -1);
                }
                // Purchase-and-consume is tracked as confirmed before the request is sent.
                GamesAnalyticsManager.getInstance().trackSubscriptionPurchaseConfirmed(data);
                break;
        }
        // Purchase-and-consume is two calls on the same body map: purchaseSubscription first, then
        // consumeSubscription with the new subscriptionId, handled by apiCallback. A failed first
        // call shows a message only when its body has a non-empty error code.
        if (operationName.equals(PURCHASE_AND_CONSUME_SUBSCRIPTION)) {
            APIManager.getInstance().performCall("lcm", "purchaseSubscription", (call, response, result, error, statusCode) -> {
                if (APIManager.ApiManagerCallback.isOK(statusCode)) {
                    //noinspection unchecked
                    HashMap<String, Object> resultObject = Utils.toMap((JsonObject) result);
                    // The server's new subscriptionId replaces the type id in the shared body
                    // before consuming.
                    setupConsumptionCallBody(bodyParameters, data, (String) resultObject.get("subscriptionId"));
                    APIManager.getInstance().performCall("lcm", "consumeSubscription", apiCallback, bodyParameters);
                } else if (APIManager.ApiManagerCallback.isFailed(statusCode)) {
                    if (result != null) {
                        JsonObject resultObject = (JsonObject) result;
                        if (resultObject.has("error")) {
                            //noinspection unchecked
                            HashMap<String, Object> errorObject = Utils.toMap(resultObject);
                            String errorCode = Utils.getValueByKey(errorObject, "error");
                            if (!TextUtils.isEmpty(errorCode)) {
                                showPurchaseFailedDialog(context, GamesUserManager.getConsumerErrorMessage(errorCode));
                            }
                        }

                    }
                } else {
                    showPurchaseFailedDialog(context,
                            LocalizationManager.getInstance().getTranslatedStringById(R.string.consumerDescription_INTERNAL_SERVER_ERROR));
                }
            }, bodyParameters);
        } else {
            // Direct purchases and plain consumptions use the operation name as the lcm endpoint.
            APIManager.getInstance().performCall("lcm", operationName, apiCallback, bodyParameters);
        }
    }

    /**
     * Adds consumption fields only for a non-empty subscription id: the id, requestChannel APP
     * and, when the article carries one, its attributes list.
     */
    private void setupConsumptionCallBody(HashMap<String, Object> bodyParameters, HashMap<String, Object> data, String subscriptionId) {
        if (!TextUtils.isEmpty(subscriptionId)) {
            bodyParameters.put("subscriptionId", subscriptionId);
            bodyParameters.put("requestChannel", "APP");
            if (data.containsKey("attributes")) {
                //noinspection unchecked,unchecked
                List<HashMap<String, Object>> attributes = (List<HashMap<String, Object>>) data.get("attributes");
                // Null or empty attributes are not sent.
                if (null != attributes && !attributes.isEmpty()) {
                    bodyParameters.put("attributes", attributes);
                }
            }
        }
    }

    /**
     * The R.bool.custom_snackbar_enabled resource chooses between a closable warning snackbar and
     * a titled dialog.
     */
    private void showPurchaseFailedDialog(Context context, String s) {
        if (context.getResources().getBoolean(R.bool.custom_snackbar_enabled)) {
            Utils.showSnackBarWithCloseAction(s, R.color.top_snack_bar_warning);
        } else {
            @SuppressWarnings("UnnecessaryLocalVariable") String dialogTitle = LocalizationManager.getInstance().getTranslatedStringById(R.string.purchaseFailed_errorDialog_title);
            showPurchaseStatusDialog(context, dialogTitle, s);
        }
    }

    /**
     * Same switch as for failures; the snackbar shows only the description, the dialog also the
     * title.
     */
    private void showPurchaseSuccessDialog(Context context) {
        String title = LocalizationManager.getInstance().getTranslatedStringById(R.string.purchaseSuccess_dialog_title);
        String description = LocalizationManager.getInstance().getTranslatedStringById(R.string.purchaseSuccess_dialog_description);

        if (context.getResources().getBoolean(R.bool.custom_snackbar_enabled)) {
            Utils.showSnackBarWithCloseAction(description, R.color.top_snack_bar_success);
        } else {
            showPurchaseStatusDialog(context, title, description);
        }
    }

    /**
     * Plain status dialog with one Close button.
     */
    private void showPurchaseStatusDialog(Context context, String title, String message) {
        new NitroDialogBuilder(context)
                .setTitle(title)
                .setMessage(message)
                .setButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.dialog_close), DialogInterface.BUTTON_NEGATIVE)
                .setDelegate((dialog, clickType, clickUrl, clickCallback) -> {
                    dialog.dismiss();
                })
                .setButtonOrientation(NitroDialog.ButtonOrientation.HORIZONTAL)
                .show();
    }

    /**
     * The monthly limit popup gets no click callback and no follow-up action.
     */
    private void showMonthlyLimitExceededDialog(Context context) {
        GamesUserManager.getInstance().showPopup(context,
                "spendingControlMonthlyLimitExceededPopup", false,
                NitroDialog.ButtonOrientation.HORIZONTAL, null, null);
    }

    /**
     * The daily limit and purchase-blocked cases share the spending-limit dialog and differ only
     * in the popup config.
     */
    private void showDailyLimitExceededDialog(Context context, HashMap<String, Object> data, String businessModel, HashMap<String, Object> purchaseOption) {
        String articleId = String.valueOf(data.get("id"));
        @SuppressWarnings("unchecked")
        HashMap<String, Object> popupConfig = GamesUserManager.getInstance().getPopupConfigurations(POPUP_KEY_SPENDING_CONTROL_DAILY_LIMIT_EXCEEDED);
        showSpendingLimitDialog(context, data, businessModel, purchaseOption, articleId, popupConfig);
    }

    private void showPurchaseBlockedDialog(Context context, HashMap<String, Object> data, String businessModel, HashMap<String, Object> purchaseOption) {
        String articleId = String.valueOf(data.get("id"));
        @SuppressWarnings("unchecked")
        HashMap<String, Object> popupConfig = GamesUserManager.getInstance().getPopupConfigurations(POPUP_KEY_SPENDING_CONTROL_PURCHASE_BLOCKED);
        showSpendingLimitDialog(context, data, businessModel, purchaseOption, articleId, popupConfig);
    }

    /**
     * Spending-limit dialog. An app link opens the limit view and any other scheme goes to
     * Library.handleClick, both on the UI thread. Negative cancels PURCHASING and positive
     * verifies the payment. A link without a scheme returns early, skipping the completion notice
     * and the dismiss.
     */
    private void showSpendingLimitDialog(Context context, HashMap<String, Object> data, String businessModel, HashMap<String, Object> purchaseOption, String articleId, HashMap popupConfig) {
        GamesUserManager.getInstance().buildPopup(context, popupConfig, NitroDialog.ButtonOrientation.HORIZONTAL)
                .setDelegate((dialog, clickType, clickUrl, clickCallback) -> {
                    switch (clickType) {
                        case NitroDialog.BUTTON_LINK: // app:// and http://
                            // The target link is the clickUrl entry of Utils.getUrlParams for the
                            // clicked URL.
                            HashMap urlParams = Utils.getUrlParams(String.valueOf(clickUrl));
                            Uri parsedUrl = Uri.parse(String.valueOf(urlParams.get("clickUrl")));
                            String scheme = parsedUrl.getScheme();
                            if (TextUtils.isEmpty(scheme)) {
                                return;
                            }

                            Activity currentActivity = NitroApplication.getCurrentActivity();
                            //noinspection ConstantConditions
                            switch (scheme) {
                                case "app":
                                    if (null != currentActivity) {
                                        // The limit view opened from here has no click callback to
                                        // release.
                                        currentActivity.runOnUiThread(() -> showSpendingLimitView(context, data, businessModel, null));
                                    }
                                    break;
                                default:
                                    if (null != currentActivity) {
                                        //noinspection unchecked
                                        currentActivity.runOnUiThread(() -> Library.handleClick(context, null, "clickUrl", urlParams));
                                    }
                            }
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Negative cancels PURCHASING instead of failing it.
                            Library.getStateManager().cancelOperation(data, ArticleState.PURCHASING);
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // The dialog is dismissed right after, without waiting for the
                            // verification result.
                            verifyPurchaseArticle(context, data, businessModel, purchaseOption, articleId);
                            break;
                    }

                    if (clickCallback != null) {
                        clickCallback.isFinished();
                    }
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * Verifies the payment for the article after the blocked or limit popup. Success runs the
     * post-purchase steps under the name verifyArticlePayment, so no success dialog appears and
     * the wallet lookup follows. Cancel cancels PURCHASING; failure fails it and shows the mapped
     * message.
     */
    private void verifyPurchaseArticle(Context context, HashMap<String, Object> data, String businessModel, HashMap<String, Object> purchaseOption, String articleId) {
        GamesUserManager.getInstance().verifyArticlePayment(context, articleId, businessModel, new GamesUserManager.WebArticlePaymentCallback() {
            @Override
            public void onSucceeded(HashMap<String, Object> result) {
                // No click callback is passed, so nothing is released when delivery finishes.
                postSuccessPurchaseArticle(result, "verifyArticlePayment", articleId, data, purchaseOption, context, null);
            }

            @Override
            public void onCanceled(HashMap<String, Object> result) {
                Library.getStateManager().cancelOperation(data, ArticleState.PURCHASING);
                GamesAnalyticsManager.getInstance().trackGamePurchaseCancelled(data);
                LoggerManager.error("verifyArticlePayment canceled : %1s", String.valueOf(result));

            }

            @Override
            public void onFailed(HashMap<String, Object> result) {
                Library.getStateManager().failOperation(data, ArticleState.PURCHASING);
                String statusReason = (String) result.get("statusReasonCode");
                // An empty statusReasonCode is tracked as Unknown.
                GamesAnalyticsManager.getInstance().trackGamePurchaseFailure(data, TextUtils.isEmpty(statusReason) ? "Unknown" : statusReason);
                showPurchaseFailedDialog(context, GamesUserManager.getConsumerErrorMessage(statusReason));
                LoggerManager.error("verifyArticlePayment error : %1s", String.valueOf(result));
            }
        });
    }

    /**
     * Continues after a successful purchase. Only PURCHASE_ARTICLE shows the success message.
     * Purchase-and-consume goes through the activation popup; other operations use the returned
     * walletArticleId, running pending payment-options actions first, or look the id up when none
     * was returned.
     */
    private void postSuccessPurchaseArticle(HashMap<String, Object> result, String operationName, String articleId, HashMap<String, Object> data, HashMap<String, Object> purchaseOption, Context context, Library.ClickCallback clickCallback) {
        String walletArticleId = Utils.getValueByKey(result, "walletArticleId");
        if (operationName.equals(PURCHASE_ARTICLE)) {
            showPurchaseSuccessDialog(context);
        }
        if (operationName.equals(PURCHASE_AND_CONSUME_SUBSCRIPTION)) {
            postSuccessPurchaseAndConsumeSubscription(walletArticleId, articleId, data, purchaseOption, context, clickCallback);
        } else {
            if (!TextUtils.isEmpty(walletArticleId)) {
                // Pending actions for the payment options dialog run only when a non-empty list
                // exists for that key.
                if (dialogsActions.get(POPUP_KEY_PAYMENT_OPTIONS) != null && !dialogsActions.get(POPUP_KEY_PAYMENT_OPTIONS).isEmpty()) {
                    performDialogActions(POPUP_KEY_PAYMENT_OPTIONS);
                }
                LoggerManager.debug(operationName + " for article " + articleId);
                getDeliveryUrlFromWalletArticleId(data, purchaseOption, context, clickCallback, walletArticleId);
            } else {
                getWalletArticleId(context, articleId, data, clickCallback);
            }
        }
        // Success is tracked for every operation, with the purchase option when there is one.
        GamesAnalyticsManager.getInstance().trackGamePurchaseSuccess(data, purchaseOption);
    }

    /**
     * Delivery waits for the activation or guide popup callback, which refetches subscriptions,
     * sends the terms version, marks the user subscribed and then fetches the delivery. The guide
     * popup replaces the activation popup while unknown-sources popups are enabled and not yet
     * shown.
     */
    private void postSuccessPurchaseAndConsumeSubscription(String walletArticleId, String articleId, HashMap<String, Object> data, HashMap<String, Object> purchaseOption, Context context, Library.ClickCallback clickCallback) {
        final boolean containsWalledId = !TextUtils.isEmpty(walletArticleId);
        UserManager.ActivationPopupClickCallback result = () -> {
            GamesUserManager.getInstance().fetchSubscriptions(() -> {
                GamesUserManager.getInstance().sendTermsAndConditionsVersion();
                // The user is marked subscribed in settings once the refetch has completed.
                GamesSettingsManager.getInstance().subscribed.setValue(true);

                if (containsWalledId) {
                    getDeliveryUrlFromWalletArticleId(data, purchaseOption, context, clickCallback, walletArticleId);
                } else {
                    getWalletArticleId(context, articleId, data, clickCallback);
                }
            });
        };

        @SuppressWarnings("ConstantConditions") boolean unknownSourcesPopupWasShown = GamesSettingsManager.getInstance().unknownSourcesPopupWasShown.value() != null
                && GamesSettingsManager.getInstance().unknownSourcesPopupWasShown.value();
        if (
                Utils.isTrue(NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("showUnknownSourcesPopups", "false"))
                        && !unknownSourcesPopupWasShown
        ) {
            NitroApplication.getInstance().getUserManager().showSubscriptionActivatedGuidePopup(context, result);
        } else {
            NitroApplication.getInstance().getUserManager().showActivationPopup(context, result);
        }
    }

    /**
     * Records the wallet article id, stores the article, finishes PURCHASING and refreshes the
     * wallet. Cloud games then go through startAction with the stored articleState, which must be
     * an Integer; others fetch a delivery URL to start a download or an online launch.
     */
    private void getDeliveryUrlFromWalletArticleId(HashMap<String, Object> data, @Nullable HashMap<String, Object> purchaseOption, Context context, Library.ClickCallback clickCallback, String walletArticleId) {
        data.put("walletArticleId", walletArticleId);
        DataManager.getInstance().storeArticle(data);
        // This is the successful end of the PURCHASING operation started before the purchase.
        Library.getStateManager().finishOperation(data, ArticleState.PURCHASING);

        GamesSettingsManager.getInstance().updateWallet();
        if (purchaseOption != null) {
            GamesAnalyticsManager.getInstance().trackGamePurchaseSuccess(data, purchaseOption);
        }
        // Cloud games need no delivery URL here; startAction picks the play step from the state.
        if (GameType.isCloud(data)) {
            startAction(context, null, (Integer) data.get("articleState"), data, WalletArticle.isPPDPurchased(data), clickCallback);
        } else {
            getDeliveryUrl(context, data, DownloadRequest.DownloadOperation.START, GameType.isOnline(data), clickCallback);
        }
    }

    /**
     * Looks up the wallet article id after a purchase whose response had none. The body is
     * converted before the status check. Success continues as for a returned id, without a
     * purchase option; isFailed shows the statusReasonCode message or the server error; other
     * statuses only fail PURCHASING.
     */
    private void getWalletArticleId(Context context, String articleId, HashMap<String, Object> data, Library.ClickCallback clickCallback) {
        APIManager.getInstance().performCall("gatewayGames", "walletArticleId", (call, response, result, error, statusCode) -> {
            //noinspection unchecked
            HashMap<String, Object> responseObject = Utils.toMap((JsonObject) result);
            if (APIManager.ApiManagerCallback.isOK(statusCode)) {
                // The wallet article id is the response's id field.
                String walletArticleId = (String) responseObject.get("id");
                if (dialogsActions.get(POPUP_KEY_PAYMENT_OPTIONS) != null && !dialogsActions.get(POPUP_KEY_PAYMENT_OPTIONS).isEmpty()) {
                    performDialogActions(POPUP_KEY_PAYMENT_OPTIONS);
                }
                LoggerManager.debug("Wallet Article Id for article " + articleId);
                getDeliveryUrlFromWalletArticleId(data, null, context, clickCallback, walletArticleId);
            } else if (APIManager.ApiManagerCallback.isFailed(statusCode)) {
                clearDialogActions(POPUP_KEY_PAYMENT_OPTIONS);
                LoggerManager.debug("No walletArticleId returned in walletArticleId for article " + articleId);
                Library.getStateManager().failOperation(data, ArticleState.PURCHASING);
                String statusReason = "Unknown";
                if (responseObject.containsKey("statusReasonCode")) {
                    // statusReasonCode drives both the tracking and the mapped message; an empty
                    // reason is tracked as Unknown.
                    statusReason = (String) responseObject.get("statusReasonCode");
                    GamesAnalyticsManager.getInstance().trackGamePurchaseFailure(data, TextUtils.isEmpty(statusReason) ? "Unknown" : statusReason);
                    showPurchaseFailedDialog(context, GamesUserManager.getConsumerErrorMessage(statusReason));

                } else {
                    GamesAnalyticsManager.getInstance().trackGamePurchaseFailure(data, "Unknown");
                    showPurchaseFailedDialog(context,
                            LocalizationManager.getInstance().getTranslatedStringById(R.string.consumerDescription_INTERNAL_SERVER_ERROR));
                }
                Utils.notifyClickCallback(clickCallback);

            } else {
                Library.getStateManager().failOperation(data, ArticleState.PURCHASING);
                Utils.notifyClickCallback(clickCallback);
            }
        }, articleId);
    }

    /**
     * Shows the payment options list dialog. canExecuteAction is true unless the config shows a
     * footer checkbox whose default is off: showCheckboxInFooter true with
     * footerCheckBoxDefaultValue false gives false. Cancelling fails the given state; links go to
     * Library.handleClick.
     */
    private void showPaymentOptions(Context context, HashMap<String, Object> data, ArrayList<HashMap<String, Object>> purchaseOptions,  int articleState) {

        @SuppressWarnings("unchecked")
        HashMap<String, Object> popupConfig = GamesUserManager.getInstance().getPopupConfigurations(POPUP_KEY_PAYMENT_OPTIONS);
        boolean checked = !Utils.isTrue(popupConfig.get("showCheckboxInFooter")) || Utils.isTrue(popupConfig.get("footerCheckBoxDefaultValue"));
        ArrayList<HashMap<String, Object>> dialogPurchaseOptions = getDialogPurchaseOptions(context, data, purchaseOptions, checked, popupConfig);
        @SuppressWarnings("unchecked") HashMap<String, Object> headerMap = new HashMap<>();

        headerMap.put("title", data.get("title"));
        // A missing licensorName becomes the text "null".
        String licensorName = String.valueOf(data.get("licensorName"));
        String binarySize = Utils.getValueByKey(data, "binarySize");
        // Native games add the download size on a new line under the licensor; binarySize must be
        // numeric for parseLong.
        if (!TextUtils.isEmpty(binarySize) && !GameType.isCloudOrOnlineGame(data)) {
            long size = Long.parseLong(binarySize);
            licensorName += "\n" + Utils.binarySizeToByteCount(size, true);
        }
        headerMap.put("subTitle", licensorName);

        // A missing icon is built from defaultImageTemplateUrl with "http:" prepended and stored
        // back on the article.
        if (!data.containsKey("icon") && data.containsKey("defaultImageTemplateUrl")) {
            data.put("icon", Utils.generateImageUrlFromTemplate("http:" + data.get("defaultImageTemplateUrl")));
        }
        headerMap.put("image", data.get("icon"));

        @SuppressWarnings("unchecked") HashMap<String, Object> dialogData = new HashMap<>();
        dialogData.put("header", headerMap);
        // The header and list entries feed the dialog_layout_list layout set below.
        dialogData.put("list", dialogPurchaseOptions);

        // The option cells are built and the article's icon may already be stored before a
        // missing, finishing or destroyed activity stops the dialog here.
        if (null == NitroApplication.getCurrentActivity() || NitroApplication.getCurrentActivity().isFinishing() || NitroApplication.getCurrentActivity().isDestroyed()){
            return;
        }

        new NitroDialogBuilder(context)
                .setTitle(LocalizationManager.getInstance().getTranslatedStringById(R.string.paymentOptionsDialog_title))
                .setButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.dialog_cancel), DialogInterface.BUTTON_NEGATIVE)
                .setButtonOrientation(NitroDialog.ButtonOrientation.HORIZONTAL)
                .setBodyHTML(popupConfig.containsKey("bodyHTML") ? (String) popupConfig.get("bodyHTML") : null)
                .setFooters((List) popupConfig.get("footers"))
                .setData(dialogData)
                .setDialogType("dialog_layout_list")
                .setDelegate((dialog, clickType, clickUrl, clickCallback) -> {
                    switch (clickType) {
                        case NitroDialog.BUTTON_LINK:
                            //noinspection unchecked
                            Library.handleClick(context, null, "clickUrl", Utils.getUrlParams(String.valueOf(clickUrl)));
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            GamesAnalyticsManager.getInstance().trackGamePurchaseCancelled(data);
                            // Fails the state passed in: PURCHASING from processPaymentOptions, or
                            // PURCHASED from the expired-subscription error popup.
                            Library.getStateManager().failOperation(data, articleState);
                            dialog.dismiss();
                            break;
                    }

                    if (clickCallback != null) {
                        clickCallback.isFinished();
                    }
                    LoggerManager.debug("Clicked button: " + clickType + " URL: " + String.valueOf(clickUrl));
                })
                .show();
    }

    /**
     * Turns options into list cells. DTOs are inserted at the front and subscriptions appended,
     * then the list is reversed: [D1, S1, D2, S2] becomes [D2, D1, S1, S2] and then [S2, S1, D1,
     * D2]. Options of any other type are left out of the list.
     */
    private ArrayList<HashMap<String, Object>> getDialogPurchaseOptions(Context context, HashMap<String, Object> data, ArrayList<HashMap<String, Object>> purchaseOptions, boolean canExecuteAction, HashMap popupConfig) {
        boolean showSubscriptionDuration = popupConfig != null && Utils.isTrue(popupConfig.get("showSubscriptionDuration"));
        //noinspection unchecked
        ArrayList<HashMap<String, Object>> dashboardDtoData = new ArrayList<>();
        HashMap<String, HashMap<String, Object>> subscriptionTypes = GamesSettingsManager.getInstance().subscriptionTypes.value();
        for (HashMap<String, Object> purchaseOption : purchaseOptions) {
            // dataType, canExecuteAction and the articleData set below are what the cell click
            // handler reads back.
            purchaseOption.put("dataType", "purchaseOption");
            purchaseOption.put("canExecuteAction", canExecuteAction);
            //noinspection unchecked
            if ("DTO".equals(purchaseOption.get("type"))) {
                NitroApplication.getInstance().getFlavorDelegate().initDtoPurchaseOption(purchaseOption);
                // DTOs go to the front here and end up at the back after the reverse.
                dashboardDtoData.add(0, purchaseOption);
                //noinspection unchecked
            } else if ("SUBSCRIPTION".equals(purchaseOption.get("type"))) {
                String purchaseOptionName = Utils.getValueByKey(purchaseOption, "name");
                String subscriptionName = purchaseOptionName;
                String subscriptionDurationText = null;
                // The type is looked up only when the option has no name or durations are shown; a
                // name from the option is kept.
                if ((TextUtils.isEmpty(purchaseOptionName) || showSubscriptionDuration) && subscriptionTypes != null) {
                    String subscriptionTypeId = Utils.getValueByKey(purchaseOption, "purchaseIdentifier");
                    if (!TextUtils.isEmpty(subscriptionTypeId)) {
                        HashMap<String, Object> subscriptionType = subscriptionTypes.get(subscriptionTypeId);
                        if (TextUtils.isEmpty(subscriptionName)) {
                            subscriptionName = Utils.getValueByKey(subscriptionType, "name");
                        }
                        if (showSubscriptionDuration && subscriptionType != null) {
                            subscriptionDurationText = Subscription.getTranslatedSubscriptionDuration(subscriptionType);
                        }
                    }
                }
                // Keeps the cell title from being null when no name was found.
                if (subscriptionName == null) {
                    subscriptionName = "";
                }
                purchaseOption.put("cellTitle", subscriptionName);
                String amount = Utils.getValueByKey(purchaseOption, "amount");
                String currencyCode = Utils.getValueByKey(purchaseOption, "currency");
                // amount must be a decimal string for BigDecimal.
                String price = Utils.composePriceText(new BigDecimal(amount), Currency.valueOfSafe(currencyCode));

                String subTitle = "";
                if (!TextUtils.isEmpty(price)) {
                    // dontAppendPriceWhileDisplaySubscription drops the price and duration line
                    // entirely, leaving only the description.
                    if(SettingsManager.getInstance().isFeatureEnabled("dontAppendPriceWhileDisplaySubscription", "false")) {
                        subTitle = "";
                    } else {
                        // With price text P and duration D, the subtitle starts with "P/D" and a
                        // newline, or with "P" and a newline when there is no duration; the
                        // option's description follows.
                        subTitle = TextUtils.isEmpty(subscriptionDurationText) ? price + "\n" : ("" + String.format("%s/%s\n", price, subscriptionDurationText));
                    }
                }
                purchaseOption.put("cellSubTitle", subTitle + purchaseOption.get("description"));
                purchaseOption.put("cellButton", LocalizationManager.getInstance().getTranslatedStringById(R.string.paymentOptionsDialog_subscribe_button));
                dashboardDtoData.add(purchaseOption);
            }
            // articleData is set on every option, including types left out of the list.
            purchaseOption.put("articleData", data);
        }
        Collections.reverse(dashboardDtoData);
        return dashboardDtoData;
    }

    /**
     * Chooses between the stored delivery URL and a fresh one. With no stored article, and for
     * every START, a new URL is fetched; RESUME refetches only when no URL was stored. PAUSE,
     * CANCEL and a RESUME with a URL act on the stored article and release the click right away.
     */
    private void startDownload(Context context, HashMap<String, Object> data, DownloadRequest.DownloadOperation operation, Library.ClickCallback clickCallback) {
        HashMap<String, Object> storedData = DataManager.getInstance().getArticleById(String.valueOf(data.get("id")));
        if (storedData == null) {
            LoggerManager.info("StartDownload : No stored data found for article id %1s : , start getDeliveryUrl", String.valueOf(data.get("id")));
            getDeliveryUrl(context, data, operation, false, clickCallback);
            return;
        }
        String fullDeliveryUrl = Utils.getValueByKey(storedData, "fullDeliveryUrl");
        if (operation == DownloadRequest.DownloadOperation.START || (operation == DownloadRequest.DownloadOperation.RESUME && TextUtils.isEmpty(fullDeliveryUrl))) {
            getDeliveryUrl(context, data, operation, false, clickCallback);
        } else {
            startDownloadOperation(storedData, operation);
            Utils.notifyClickCallback(clickCallback);
        }
    }

    /**
     * Fetches a delivery URL and starts the download or the online launch. The article is first
     * marked pending, as PLAYABLE online or DOWNLOADING otherwise. A missing wallet article id or
     * device id fails a download, while online games only release the click.
     */
    private void getDeliveryUrl(Context context, HashMap<String, Object> data, DownloadRequest.DownloadOperation operation, boolean isOnline, Library.ClickCallback clickCallback) {
        if (isOnline) {
            Library.getStateManager().pendingOperation(data, GameArticleState.PLAYABLE);
        } else {
            Library.getStateManager().pendingOperation(data, ArticleState.DOWNLOADING);
        }
        // A walletArticleId on the article takes precedence over the stored copy.
        String walletArticleId = Utils.getValueByKey(data, "walletArticleId");
        if (TextUtils.isEmpty(walletArticleId)) {
            HashMap<String, Object> storedData = DataManager.getInstance().getArticleById(String.valueOf(data.get("id")));
            if (storedData == null) {
                LoggerManager.error("storedData is null for article : " + data.get("id"));
                if (!isOnline) {
                    Library.getStateManager().failOperation(data, ArticleState.DOWNLOADING);
                }
                Utils.notifyClickCallback(clickCallback);
                return;
            }
            walletArticleId = Utils.getValueByKey(storedData, "walletArticleId");
            if (TextUtils.isEmpty(walletArticleId)) {
                LoggerManager.error("Download failed with error code : %1s for article id : %2s ", DownloadRequest.DownloadError.NULL_WALLET_ARTICLE_ID, data.get("id"));
                showMessage(R.string.game_download_failed);
                if (!isOnline) {
                    Library.getStateManager().failOperation(data, ArticleState.DOWNLOADING);
                }
                Utils.notifyClickCallback(clickCallback);
                return;
            }
        }
        String deviceId = GamesSettingsManager.getInstance().deviceId.value();
        if (TextUtils.isEmpty(deviceId)) {
            LoggerManager.error("Download failed with error code : %1s for article id : %2s ", DownloadRequest.DownloadError.NULL_DEVICE_ID, data.get("id"));
            showMessage(R.string.game_download_failed);
            if (!isOnline) {
                Library.getStateManager().failOperation(data, ArticleState.DOWNLOADING);
            }
            Utils.notifyClickCallback(clickCallback);
            return;
        }
        HashMap<String, Object> requestData = new HashMap<>();
        // The wallet article id must be numeric; it is sent as an int.
        requestData.put("walletArticleId", Integer.parseInt(walletArticleId));
        requestData.put("deviceId", deviceId);

        // Online games use the onlineDelivery endpoint, downloads the delivery endpoint.
        String deliveryEndpoint = isOnline ? "onlineDelivery" : "delivery";
        APIManager.getInstance().performCall("gatewayGames", deliveryEndpoint,
                (call, response, result, error, statusCode) -> {
                    int articleState = Integer.parseInt(String.valueOf(data.get("articleState")));
                    // The online pending mark is removed on any response, before success or
                    // failure is handled; articleState is read again at response time.
                    if (ArticleState.checkCurrentState(articleState, ArticleState.PENDING) && isOnline) {
                        Library.getStateManager().removePendingOperation(data, GameArticleState.PLAYABLE);
                    }
                    if (APIManager.ApiManagerCallback.isOK(statusCode) && null != result) {
                        LoggerManager.debug(String.valueOf(result));
                        //noinspection unchecked
                        data.put("fullDeliveryUrl", ((JsonObject) result).get("uri").getAsString());
                        // Storing the article with fullDeliveryUrl lets startDownload and
                        // startPlay reuse the URL later.
                        DataManager.getInstance().storeArticle(data);
                        NitroApplication.getInstance().getAnalyticsManager().trackDeliveryUrlSucceeded(data);
                        if (isOnline) {
                            // Online games open in a Custom Tab; downloads start with the
                            // requested operation.
                            startPlayOnlineGame(data);
                        } else {
                            startDownloadOperation(data, operation);
                        }
                        Utils.notifyClickCallback(clickCallback);
                    } else {
                        if (!isOnline) {
                            Library.getStateManager().failOperation(data, ArticleState.DOWNLOADING);
                        }
                        NitroApplication.getInstance().getAnalyticsManager().trackUrlDeliveryError(statusCode, data);
                        if (isOnline) {
                            // Online failures show a generic launch-failed alert.
                            DialogUtils.showDialog(DialogUtils.getAlertDialog(context, -1, R.string.game_launch_failed, R.string.positive_button_text), NitroApplication.getCurrentActivity(), false);
                        } else {
                            // WALLET_VALID_LICENSE_NOT_FOUND gets the missing-license message; any
                            // other error gets the unknown-failure message.
                            JsonElement errorObject = Utils.getObjectForKeyPath((JsonObject) result, "error");
                            DialogUtils.showDialog(
                                    DialogUtils.getAlertDialog(
                                            context, -1,
                                            errorObject != null && errorObject.getAsString().equals("WALLET_VALID_LICENSE_NOT_FOUND") ? R.string.downloadService_dialogMessage_install_failedLicenses : R.string.downloadService_dialogMessage_install_failedUnknown,
                                            R.string.positive_button_text),
                                    NitroApplication.getCurrentActivity(),
                                    false);
                        }
                    }
                    Utils.notifyClickCallback(clickCallback);
                }, requestData);
    }

    /**
     * Sends a download command for the article. new Handler() binds to the calling thread's
     * Looper, so this must run on a thread that has one, and each download result is posted back
     * to that thread. A successful result whose state is downloaded starts the install.
     */
    private void startDownloadOperation(HashMap<String, Object> data, DownloadRequest.DownloadOperation operation) {
        Handler handler = new Handler();
        APIManager.ApiManagerCallback callback = (call, response, result, error, statusCode) -> handler.post(() -> {
                    if (APIManager.ApiManagerCallback.isOK(statusCode)) {
                        GamesAnalyticsManager.getInstance().trackDeliveryDownloadSucceeded(data);
                        //noinspection unchecked,unchecked
                        LoggerManager.debug("Download %s", operation + " success " + statusCode);
                        // articleState is read from the map when the result arrives and must be an
                        // Integer.
                        if (ArticleState.isDownloaded((Integer) data.get("articleState"))) {
                            startInstallOperation(data);
                        }
                    } else {
                        // Only low disk space and unwritable storage get a dialog; every failure
                        // is tracked.
                        if (statusCode == APIManager.ApiManagerCallback.NO_ENOUGH_DISK_SPACE) {
                            LoggerManager.debug("no enough space");
                            DialogUtils.showAlertDialog(NitroApplication.getCurrentActivity(), R.string.download_error_title, R.string.download_error_message_no_space);
                        } else if (statusCode == APIManager.ApiManagerCallback.EXTERNAL_STORAGE_NOT_WRITABLE) {
                            LoggerManager.debug("external storage not writable");
                            DialogUtils.showAlertDialog(NitroApplication.getCurrentActivity(), R.string.download_error_title, R.string.download_error_message_storage_not_writable);
                        }
                        GamesAnalyticsManager.getInstance().trackDeliveryDownloadFailed(statusCode, error, data);
                        LoggerManager.debug("Download %s", operation + " " + (null != error ? error.toString() : "error " + statusCode));
                    }
                }
        );

        switch (operation) {
            case START:
                // START resets stored progress to 0 before enqueuing; the other commands keep it.
                DataManager.getInstance().storeArticleDownloadProgress(data,0);
                APIManager.getInstance().enqueueDownload(
                        DownloadRequest.createDownloadRequest(
                                data,
                                callback,
                                NotificationUtils.NOTIFICATION_ID.ARTICLE_DOWNLOAD,
                                String.valueOf(data.get("title"))
                        )
                );
                break;
            case PAUSE:
                APIManager.getInstance().pauseDownload(
                        DownloadRequest.createDownloadRequest(
                                data,
                                callback,
                                NotificationUtils.NOTIFICATION_ID.ARTICLE_DOWNLOAD,
                                String.valueOf(data.get("title"))
                        )
                );
                break;
            case RESUME:
                APIManager.getInstance().resumeDownload(
                        DownloadRequest.createDownloadRequest(
                                data,
                                callback,
                                NotificationUtils.NOTIFICATION_ID.ARTICLE_DOWNLOAD,
                                String.valueOf(data.get("title"))
                        )
                );
                break;
            case CANCEL:
                APIManager.getInstance().cancelDownload(
                        DownloadRequest.createDownloadRequest(
                                data,
                                callback,
                                NotificationUtils.NOTIFICATION_ID.ARTICLE_DOWNLOAD,
                                String.valueOf(data.get("title"))
                        )
                );
                break;
        }
    }

    /**
     * Installs the downloaded article under INSTALLING, finishing or failing that operation on the
     * installer's success, failure or timeout. Without a current activity it returns before
     * changing any state.
     */
    private void startInstallOperation(HashMap<String, Object> data) {
        if (NitroApplication.getCurrentActivity() == null) {
            return;
        }

        Library.getStateManager().startOperation(data, GameArticleState.INSTALLING);
        installApp(NitroApplication.getCurrentActivity(), data, new InstallerManager.InstallerCallback() {
            @Override
            public void onInstallSuccess() {
                // Each outcome is tracked with the custom installer flavour string from
                // AnalyticsDefinitions.
                Library.getStateManager().finishOperation(data, GameArticleState.INSTALLING);
                GamesAnalyticsManager.getInstance().trackCustomInstallerCallback(data, "%1$s Installer Success %2$s", NitroApplication.getCurrentActivity().getString(AnalyticsDefinitions.INSTALLER_FLAVOUR_CUSTOM));

            }

            @Override
            public void onInstallFailed() {
                Library.getStateManager().failOperation(data, GameArticleState.INSTALLING);
                GamesAnalyticsManager.getInstance().trackCustomInstallerCallback(data, "%1$s Installer Failed %2$s", NitroApplication.getCurrentActivity().getString(AnalyticsDefinitions.INSTALLER_FLAVOUR_CUSTOM));

            }

            @Override
            public void onInstallTimeout() {
                Library.getStateManager().failOperation(data, GameArticleState.INSTALLING);
                GamesAnalyticsManager.getInstance().trackCustomInstallerCallback(data, "%1$s Installer No response %2$s", NitroApplication.getCurrentActivity().getString(AnalyticsDefinitions.INSTALLER_FLAVOUR_CUSTOM));
            }
        });
    }

    /**
     * Launches the game according to its type. Online games reuse a stored delivery URL or fetch
     * one; native and cloud games start directly and release the click. Other types do nothing.
     */
    private void startPlay(Context context, HashMap<String, Object> data, View view, @Nullable Library.ClickCallback clickCallback) {
        GameType gameType = GameType.ofArticle(data);
        if (gameType == GameType.ONLINE_GAME) {
            String fullDeliveryUrl = Utils.getValueByKey(data, "fullDeliveryUrl");
            if (TextUtils.isEmpty(fullDeliveryUrl)) {
                // Passes a null operation; the online path of getDeliveryUrl does not read it.
                getDeliveryUrl(context, data, null, true, clickCallback);
            } else {
                startPlayOnlineGame(data);
                Utils.notifyClickCallback(clickCallback);
            }
        } else if (gameType == GameType.GAME) {
            // Native launches release the click and track the play even when the launch failed.
            startPlayNativeGame(context, data, view);
            Utils.notifyClickCallback(clickCallback);
            GamesAnalyticsManager.getInstance().trackClickPlayGame(data);
        } else if (gameType == GameType.CLOUD_GAME) {
            NitroApplication.getInstance().getFlavorDelegate().startPlayCloudGame(context, data, view);
            Utils.notifyClickCallback(clickCallback);
        }
    }

    /**
     * Opens the delivery URL in a Custom Tab. An opened tab or browser tracks the play and may
     * trigger the rate-the-app popup, while a URL that cannot be opened is only tracked.
     */
    private void startPlayOnlineGame(HashMap<String, Object> data) {
        CustomTabsHelper.CustomTabsResultCallback customTabsResultCallback = new CustomTabsHelper.CustomTabsResultCallback() {
            @Override
            public void onUrlOpenedInCustomTab(Object url) {
                GamesAnalyticsManager.getInstance().trackClickPlayOnlineGame(data, "Click Play HTML5 Game|Chrome Custom Tab");
                NitroApplication.getInstance().getUserManager().onRateTheAppPopupConditionTriggered();
            }

            @Override
            public void onUrlOpenedInBrowser(Object url) {
                GamesAnalyticsManager.getInstance().trackClickPlayOnlineGame(data, "Click Play HTML5 Game|Browser");
                NitroApplication.getInstance().getUserManager().onRateTheAppPopupConditionTriggered();
            }

            @Override
            public void onUrlCantBeOpened(Object url) {
                GamesAnalyticsManager.getInstance().trackOnlineGameDeliveryUrlCantBeOpened(data);
            }
        };
        CustomTabsHelper.openCustomTab(
                NitroApplication.getCurrentActivity(),
                Utils.getValueByKey(data, "fullDeliveryUrl"),
                true,
                customTabsResultCallback,
                R.color.loading_indicator_background_color,
                null
        );
    }

    /**
     * Starts the installed app by appIdentifier. When the launch fails, the UNINSTALLING operation
     * is finished and a snackbar shows on the given view, which Snackbar.make needs to be
     * non-null.
     */
    private void startPlayNativeGame(Context context, HashMap<String, Object> data, View view) {
        if (!Utils.launchApp(context, Utils.getValueByKey(data, "appIdentifier"))) {
            Library.getStateManager().finishOperation(data, GameArticleState.UNINSTALLING);
            Snackbar.make(view, LocalizationManager.getInstance().getTranslatedStringById(R.string.game_launch_failed), Snackbar.LENGTH_LONG).show();
        } else {
            NitroApplication.getInstance().getUserManager().onRateTheAppPopupConditionTriggered();
        }
    }

    /**
     * Registers the Custom Tabs lifecycle callbacks on the application, from initWithApplication.
     */
    private void registerCustomTabs(Application app) {
        app.registerActivityLifecycleCallbacks(new CustomTabsActivityLifecycleCallbacks());
    }

    /**
     * Items are clickable unless their clickUrl contains the game-details structure id; such links
     * also need the article flagged available and available for this device. && binds tighter than
     * ||, so the last two conditions are checked together, and a missing clickUrl becomes "null".
     */
    @Override
    public boolean isItemClickable(HashMap<String, Object> data, Context context) {
        String url = String.valueOf(data.get("clickUrl"));
        return !url.contains(context.getString(R.string.structure_game_details_id)) || GameArticleState.isFlaggedAvailable(data) && GameArticleState.isAvailableForDevice(data);
    }

    /**
     * The client-config value defaults to "true" when the key is missing.
     */
    @SuppressWarnings("SameReturnValue")
    @Override
    public boolean shouldShowTutorial() {
        return Utils.isTrue(NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("showTutorial", "true"));
    }

    /**
     * Adds the user's uuid to every non-null article, in place, and copies appIdentifier from the
     * nested item map when the article has none at the top level; a null article returns null.
     */
    @Override
    public Map<String, Object> addCustomDataToArticle(Map<String, Object> article) {
        if (null == article) {
            return null;
        }
        //noinspection unchecked
        article.put("uuid", NitroApplication.getInstance().getSettingsManager().userUuid.value());

        // An article that already has appIdentifier is returned with only the uuid added.
        if (article.containsKey("appIdentifier")) {
            return article;
        }

        //noinspection unchecked
        HashMap<String, Object> item = (HashMap<String, Object>) article.get("item");
        if (null != item) {
            article.put("appIdentifier", item.get("appIdentifier"));
        }
        return article;
    }

    /**
     * Null until a cloud game action is first clicked; each later cloud click replaces it.
     */
    public Future<Integer> getCloudGameAvailabilityCodeFuture() {
        return cloudGameAvailabilityCodeFuture;
    }
}
