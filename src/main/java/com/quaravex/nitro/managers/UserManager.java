/*
 * Manages the signed-in user's session, subscriptions and configurable popups by reacting to
 * observable properties held by the settings manager and by calling remote services through
 * APIManager. Sign-in changes trigger fetches of user data, subscriptions and personalisation
 * status, and a change to subscribed starts the terms-and-conditions check. Login, logout and the
 * "dialog" subscription flow load a URL into a web view inside a dialog, while auto-login,
 * purchases, upgrades, cancellations and voucher redemption are plain API calls. Nearly every
 * result arrives in a callback lambda, so follow-up work such as refreshing the subscriptions map,
 * dismissing a loader or notifying the caller's callback happens inside those lambdas, often after
 * a second fetch. Popups are built from per-key maps in the popups configuration, can be throttled
 * by stored show counts, timestamps and delays, and route button clicks by reflection to public
 * methods named after the popup key.
 */
package com.quaravex.nitro.managers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quaravex.nitro.ArticleState;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.NitroDialog;
import com.quaravex.nitro.NitroDialogBuilder;
import com.quaravex.nitro.R;
import com.quaravex.nitro.Subscription;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.api.LcmService;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.templates.RenderableActivity;
import com.quaravex.nitro.templates.RenderableWebView;
import com.quaravex.nitro.templates.WebViewClientDelegate;
import com.quaravex.nitro.tools.DialogUtils;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.OperationCallback;
import com.quaravex.nitro.tools.Property;
import com.quaravex.nitro.tools.StringUtils;
import com.quaravex.nitro.tools.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;

/**
 * Single shared manager, reached through getInstance or the application's getUserManager. The
 * constructor is protected and several hooks (onLoginSucceeded, checkActivityForRateTheAppPopUp,
 * getSubscriptionCallMethodName and others) are protected or public and non-final, so a subclass
 * can change how they behave.
 */
public class UserManager {

    /**
     * Preference key for the has-rated flag. hasUserAlreadyRatedTheApp reads it and a positive
     * click on the rate-the-app popup writes it.
     */
    private static final String HAS_USER_RATED_THE_GAME = "hasUserRatedTheGame";
    public static final String SUBSCRIPTION_STATUS_PENDING = "PENDING";
    public static final String SUBSCRIPTION_STATUS_INACTIVE = "INACTIVE";
    public static final String AUTH_MODE_AUTO = "AUTO";

    /**
     * Mode suffixes that invokeMethodForPopup appends to a popup key to build a handler name, e.g.
     * "deviceLimitReachedPopup" + "PositiveButtonClick" gives
     * deviceLimitReachedPopupPositiveButtonClick.
     */
    public static final String POSITIVE_BUTTON_CLICK = "PositiveButtonClick";
    public static final String NEGATIVE_BUTTON_CLICK = "NegativeButtonClick";
    /**
     * Query parameter read from a clicked popup link; when it is true the dialog is cancelled
     * after the link is handled.
     */
    public static final String CLOSE_DIALOG_AFTER_LINK_CLICK = "closeDialog";
    /**
     * displayPopup stores the positive button's actions in the popup config under this key before
     * the handler method runs.
     */
    public static final String ACTIONS = "actions";
    public static final String CONFIG_IMAGE_FILE_FORMAT = "imageFileFormat";
    /**
     * Client-config flag read by checkTermsAndConditionsVersion. When it is absent, the boolean
     * resource default_check_terms_and_conditions decides.
     */
    public static final String CONFIG_CHECK_TERMS_AND_CONDITIONS = "checkTermsAndConditionsVersion";

    public static final String CONFIG_SHOW_TOP_SEPARATOR_IN_EXPANDED_STATE = "showTopSeparatorInExpandedState";

    public static final String CONFIG_SHOW_TUTORIAL = "showTutorial";
    public static final String CONFIG_SHOW_GDPR_POPUP = "showGdprPopup";
    public static final String CONFIG_SHOW_RESTORE_BUTTON = "showRestoreSubscriptionButton";
    public static final String CONFIG_SHOW_PROMO_POPUP = "showPromoPopup";
    public static final String CONFIG_SHOW_DEACTIVATION_BUTTON = "showSubscriptionDeactivationButton";
    public static final String CONFIG_SHOW_UNKNOWN_SOURCES_POPUPS = "showUnknownSourcesPopups";

    public static final String CONFIG_POPUPS_TITLE_BOLD_TYPEFACE = "popupsTitleBoldTypeface";

    public static final String CONFIG_SHOW_ACTIVATED_GUIDE_POPUP_IN_MY_SUBSCRIPTIONS = "showActivatedGuidePopupInMySubscriptions";

    public static final String CONFIG_INSTALLER_TIMEOUT = "installerTimeout";
    public static final String CONFIG_SUBSCRIPTION_FLOW = "subscriptionFlow";

    public static final String PUSH_NOTIFICATION_OPTION_KEY = "pushNotificationOption";

    protected static final String CONDITION_WITHIN_DAYS = "withinDays";

    public static final String POPUP_KEY_SUBSCRIPTION_UPGRADE_POPUP = "subscriptionUpgradePopup";
    public static final String POPUP_KEY_RATE_THE_APP_POPUP = "rateTheAppPopup";
    /**
     * Written with the current time in milliseconds when the user declines the rate-the-app popup.
     */
    protected static final String FIRST_TIME_RATE_THE_APP_CONDITION_TRIGGERED = "firstTimeRateTheAppConditionTriggered";
    /**
     * Written as true when the user declines the rate-the-app popup. The key text is stored in
     * preferences as it stands, so changing it would lose values already saved.
     */
    public static final String POPUP_RATE_THE_APP_WAS_DISMISSED_BY_USER = "rateTheAppPopupWasDissmissedByUser";
    public static final String POPUP_SHOW_CONDITIONS = "showConditions";
    public static final String POPUP_SHOW_CONDITIONS_INITIAL = "initial";
    public static final String POPUP_SHOW_CONDITIONS_AFTER_DISMISSED_BY_USER = "afterClosedByUser";

    /**
     * Error codes from the redeemVoucher response body. getVoucherConsumptionErrorMessage matches
     * them to localized messages and analytics events.
     */
    public static final String VOUCHER_INVALID_SUBSCRIPTION_TYPE_ID = "VOUCHER_INVALID_SUBSCRIPTION_TYPE_ID";
    public static final String VOUCHER_NOT_FOUND_FOR_CODE = "VOUCHER_NOT_FOUND_FOR_CODE";
    public static final String VOUCHER_EXPIRED = "VOUCHER_EXPIRED";
    public static final String VOUCHER_ALREADY_USED = "VOUCHER_ALREADY_USED";
    public static final String DUPLICATE_SUBSCRIPTION = "DUPLICATE_SUBSCRIPTION";

    public static final String DEVICE_LIMIT_REACHED_POPUP = "deviceLimitReachedPopup";
    public static final String DEVICE_LIMIT_LOGOUT_POPUP = "deviceLimitLogoutPopup";
    public static final String GDPR_POPUP = "gdprPopup";
    /**
     * Suffixes appended to a popup key to form preference keys, e.g. "gdprPopup" gives
     * "gdprPopupCount" and "gdprPopupLastDateShowed", which the show throttle reads and writes.
     */
    public static final String POPUP_COUNT_POSTFIX = "Count";
    public static final String POPUP_LAST_DATE_SHOWED_POSTFIX = "LastDateShowed";
    /**
     * Per-subscription flag; hasCanceledSubscription and setSubscriptionCancelButton read it from
     * each subscription map.
     */
    public static final String TAGGED_FOR_CANCELLATION = "taggedForCancellation";

    /**
     * Popup-config keys. displayPopup writes popupKey. timesToShow caps how often a popup is
     * shown, nextTimeToShow is a gap in hours and delayDuration is a delay in seconds before
     * display.
     */
    public static final String POPUP_KEY = "popupKey";
    public static final String POPUP_TIMES_TO_SHOW = "timesToShow";
    public static final String POPUP_NEXT_TIME_TO_SHOW = "nextTimeToShow";
    public static final String POPUP_DELAY_DURATION = "delayDuration";
    public static final String POPUP_NOTIFICATION_TITLE = "notificationTitle";
    public static final String POPUP_NOTIFICATION_TEXT = "notificationText";

    public static final String SUBSCRIPTION_TYPE_CATEGORY_STANDARD = "STANDARD";
    public static final String SUBSCRIPTION_TYPE_CATEGORY_CONTINGENT = "CONTINGENT";
    /**
     * Keys inside a fetched subscription map. observePauseState checks subState for PENDING and
     * state for INACTIVE.
     */
    public static final String SUBSCRIPTION_STATE = "state";
    public static final String SUBSCRIPTION_SUB_STATE = "subState";
    public static final String SUBSCRIPTION_ACTIVE_STATUS = "active";
    public static final String SUBSCRIPTION_CALLBACK_STATUS_SUCCESS = "SUCCESS";
    public static final String SUBSCRIPTION_CALLBACK_STATUS_SUBSCRIBE = "SUBSCRIBE";
    /**
     * Subscription key naming the store a subscription came from. Any value other than GOOGLE
     * makes the cancel button show a different-platform error instead.
     */
    public static final String PLATFORM_TYPE = "platform-Type";
    public static final String PLATFORM_GOOGLE = "GOOGLE";
    public static final String PLATFORM_APPLE = "APPLE";
    /**
     * Subscription-type key compared with "in_app" to route a purchase through in-app verification
     * or the forced "api" flow.
     */
    public static final String SUBSCRIPTION_PAYMENT_PLATFORM = "payment_platform";
    public static final String SUBSCRIPTION_TYPE_ID = "subscriptionTypeId";
    public static final String SUBSCRIPTION_RENEWAL_DATE = "NEXT_RENEWAL_DATE";
    public static final String PAYMENTSTATUS_TRIAL = "TRIAL";
    /**
     * Keys and values read from the purchaseSubscription response by
     * postPurchaseSubscriptionCallSuccess to choose between success, the paused dialog and
     * failure.
     */
    public static final String PAYMENTSTATUS = "paymentStatus";
    public static final String PAYMENTSTATUS_REASON_CODE = "statusReasonCode";
    public static final String PAYMENTSTATUS_REASON_CODE_INSUFFICIENT_FUNDS =
            "INSUFFICIENT_FUNDS";
    public static final String ERROR = "error";
    public static final String PAYMENTSTATUS_CAPTURED = "CAPTURED";
    public static final String PAYMENTSTATUS_CAPTURE_FAILED = "CAPTURE_FAILED";
    public static final String PURCHASE_IDENTIFIER = "purchaseIdentifier";

    /**
     * sendTermsAndConditionsVersion nests the accepted version under this key, sending a body of
     * the form {"tc": {"acceptedVersion": n}}.
     */
    private static final String TERMS_AND_CONDITIONS = "tc";
    private static final String TERMS_AND_CONDITIONS_CURRENT_VERSION = "termsAndConditionsCurrentVersion";
    private static final String TERMS_AND_CONDITIONS_ACCEPTED_VERSION = "acceptedVersion";
    /**
     * Lazily created in getInstance under a class-level lock.
     */
    private static UserManager sInstance;
    /**
     * Keys of popups waiting on a delayed Handler post. checkTimeDelay with checkScheduled set
     * consults it so the same popup is not queued twice. Being a List, remove deletes only one
     * occurrence of a key.
     */
    private final List<String> scheduledPopupsList;
    /**
     * Shared across calls: each requestSubscriptions call replaces it, and the response lambda
     * reads the field when it runs, so an earlier caller's listener is not notified if a later
     * call replaced it first.
     */
    private SubscriptionTypesListener mSubscriptionTypesListener;

    private boolean deviceLimitShown = false;

    protected UserManager() {
        // Signed-in changes go to onSignedInChanged. This observer is registered with the instance
        // itself as owner, while the next one uses the instance's string form.
        NitroApplication.getInstance().getSettingsManager().signedIn.observe(
                this, EnumSet.of(Property.NotificationFlag.CHANGED), this::onSignedInChanged);

        NitroApplication.getInstance().getSettingsManager().subscribed.observe(
                this.toString(),
                EnumSet.of(Property.NotificationFlag.CHANGED),
                isSubscribed -> {
                    // A subscribed value of true starts the terms-and-conditions check unless any
                    // stored subscription is canceled or tagged for cancellation.
                    if (isSubscribed) {
                        if (hasCanceledSubscription()) {
                            return;
                        }
                        checkTermsAndConditionsVersion();
                    }
                });

        //register prerequisites listener
        Library.registerActionsPrerequisitesListener(new Library.ActionListener() {
            // Each prerequisite callback looks up the user manager through the application at call
            // time instead of capturing this, so whichever instance the application returns
            // handles the action.
            @Override
            public void onAuthenticationRequired(Library.ActionCallback actionCallback) {
                NitroApplication.getInstance().getUserManager().handleAuthenticationPrerequisite(actionCallback);
            }

            @Override
            public void onSubscriptionRequired(Library.ActionCallback actionCallback) {
                NitroApplication.getInstance().getUserManager().handleSubscriptionPrerequisite(actionCallback);
            }

            @Override
            public void onPasscodeRequired(Library.ActionCallback actionCallback) {
                NitroApplication.getInstance().getUserManager().requirePasscode(actionCallback);
            }

            @Override
            public void onRestrictedAccessCheckRequired(HashMap<String, Object> articleData, Library.ActionCallback actionCallback) {
                NitroApplication.getInstance().getUserManager().checkRestrictedAccess(articleData, actionCallback);
            }

            @Override
            public void onGeoLocationCheckRequired(Library.ActionCallback actionCallback) {
                // The geo-location check is delegated to the application manager, not handled
                // here.
                NitroApplication.getInstance().getApplicationManager().checkGeoLocationAvailability(actionCallback);
            }
        });

        this.scheduledPopupsList = new ArrayList<>();
    }

    /**
     * Exposes the application object as a Context for static callers.
     */
    public static Context getApplicationContext() {
        return NitroApplication.getInstance();
    }

    /**
     * Double-checked creation: the unsynchronized check avoids locking once the instance exists,
     * and the second check inside the lock stops two threads from both constructing it.
     * Construction registers the observers and the prerequisite listener.
     */
    public static UserManager getInstance() {
        if (sInstance == null) {
            synchronized (UserManager.class) {
                if (sInstance == null) {
                    sInstance = new UserManager();
                }
            }
        }
        return sInstance;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Common Observers
    ///////////////////////////////////////////////////////////////////////////


    protected void onSignedInChanged(Boolean value) {
        // True starts the user-data fetch. False resets subscribed, the user uuid and the
        // subscriptions map, with an empty map rather than null, so readers do not keep seeing the
        // previous user's subscriptions.
        LoggerManager.debug("login got new value %s", String.valueOf(value));
        if (value) {
            fetchUserData();
        } else {
            NitroApplication.getInstance().getSettingsManager().subscribed.setValue(false);
            NitroApplication.getInstance().getSettingsManager().userUuid.setValue(null);
            NitroApplication.getInstance().getSettingsManager().subscriptions.setValue(new HashMap<>());
        }
    }

    /**
     * Entry point for the condition trigger; it runs the full check rather than showing the popup
     * directly.
     */
    public void onRateTheAppPopupConditionTriggered() {
        checkAndShowRateTheAppPopup();
    }

    public void checkAndShowRateTheAppPopup() {
        // Three gates in order: the feature flag, the stored has-rated flag and the condition
        // check. Any one of them stops the popup.
        if (!NitroApplication.getInstance().getSettingsManager().isRateTheAppPopupEnabled() || hasUserAlreadyRatedTheApp() || !areRateTheAppPopupConditionsMet()) {
            return;
        }

        showRateTheAppPopup();
    }

    /**
     * Returns false here, so checkAndShowRateTheAppPopup always stops at its guard in this class.
     * The suppression matches the negated use at that call site.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean areRateTheAppPopupConditionsMet() {
        return false;
    }

    private boolean hasUserAlreadyRatedTheApp() {
        // Reads the stored flag and passes false to Utils.getBooleanValue as the fallback value.
        return Utils.getBooleanValue(SettingsManager.fetchValue(HAS_USER_RATED_THE_GAME, true), false);
    }

    public void showRateTheAppPopup() {
        // Shown only when an AppCompat activity is current and the hook allows it. checkScheduled
        // is true, so a popup already waiting on a delay is not queued again, and useConditions is
        // true, so its show count and timestamp are stored once it is displayed.
        if (NitroApplication.getCurrentAppcompatActivity() != null && NitroApplication.getInstance().getUserManager().checkActivityForRateTheAppPopUp()) {
            checkTimeDelay(NitroApplication.getCurrentAppcompatActivity(), UserManager.POPUP_KEY_RATE_THE_APP_POPUP,
                    NitroDialog.ButtonOrientation.VERTICAL, getPopupConfigurations(UserManager.POPUP_KEY_RATE_THE_APP_POPUP),
                    true, new UserManager.PopupClickCallback() {
                        @Override
                        public void onPositiveButtonClick(NitroDialog dialog) {
                            onRateTheAppPopupPositiveButtonClick();
                        }

                        @Override
                        public void onNegativeButtonClick(NitroDialog dialog) {
                            onRateTheAppPopupNegativeButtonClick();
                        }
                    }, true);
        }
    }

    /**
     * Hook for subclasses to refuse the rate-the-app popup on certain activities; here every
     * activity is accepted.
     */
    protected boolean checkActivityForRateTheAppPopUp() {
        return true;
    }

    protected void onRateTheAppPopupPositiveButtonClick() {
        // Marks the app as rated so hasUserAlreadyRatedTheApp blocks all later prompts.
        SettingsManager.storeValue(HAS_USER_RATED_THE_GAME, true, true);
    }

    protected void onRateTheAppPopupNegativeButtonClick() {
        // Stores the dismissal flag and the decline time in milliseconds.
        SettingsManager.storeValue(UserManager.POPUP_RATE_THE_APP_WAS_DISMISSED_BY_USER, true, true);
        SettingsManager.storeValue(FIRST_TIME_RATE_THE_APP_CONDITION_TRIGGERED, System.currentTimeMillis(), true);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Actions Click Handlers
    ///////////////////////////////////////////////////////////////////////////

    public void showSubscriptionsPopup(final Library.ActionCallback actionCallback) {
        // Only an explicit false for subscribed opens the popup; null, meaning the state is not
        // known yet, goes to the else branch with the subscribed users.
        if (NitroApplication.getInstance().getSettingsManager().subscribed.value() != null && !NitroApplication.getInstance().getSettingsManager().subscribed.value()) {
            // Offline users get an alert instead of the popup and the action is reported as not
            // done.
            if (!Utils.isOnline()) {
                Dialog dialog = DialogUtils.getAlertDialog(NitroApplication.getCurrentActivity(),
                        R.string.missing_subscription,
                        R.string.missing_subscription_message,
                        R.string.dialog_ok);
                dialog.show();

                // Notify action callback that action is finished
                actionCallback.onActionFinished(false);

                return;
            }

            NitroApplication.getInstance().getAnalyticsManager().trackPageEvent("Video Details", "Subscription Overlay");
            // Every later change of subscribed is forwarded to the action callback, so a purchase
            // finished from the popup resolves the pending action. The negative button removes
            // this observer again.
            NitroApplication.getInstance().getSettingsManager().subscribed.observe(this, EnumSet.of(Property.NotificationFlag.CHANGED), actionCallback::onActionFinished);
            NitroApplication.getInstance().getUserManager().showPopup(NitroApplication.getCurrentActivity(), "subscriptionsPopup", new UserManager.PopupClickCallback() {
                @Override
                public void onNegativeButtonClick(NitroDialog dialog) {
                    // Notify action callback that action is finished
                    actionCallback.onActionFinished(false);
                    NitroApplication.getInstance().getSettingsManager().subscribed.removeObserver(UserManager.this);
                }
            });
        } else { // User is subscribed or the state is unknown
            // A suspended subscription blocks the action with a warning snackbar even when
            // subscribed is true.
            if (ArticleState.hasSuspendedSubscription()) {
                Utils.showSnackBarMessage(
                        NitroApplication.getCurrentActivity().getWindow().getDecorView().getRootView(),
                        LocalizationManager.getInstance().getTranslatedStringById(R.string.inactive_subscription_warning_message),
                        R.color.top_snack_bar_warning);

                // Notify action callback that action is finished
                actionCallback.onActionFinished(false);
            } else {
                // Reports the stored subscribed value, treating null as false.
                actionCallback.onActionFinished(NitroApplication.getInstance().getSettingsManager().subscribed.value() != null ? NitroApplication.getInstance().getSettingsManager().subscribed.value() : false);
            }
        }
    }

    public void handleAuthenticationPrerequisite(Library.ActionCallback actionCallback) {
        // Null counts as signed out. The login runs in AUTO mode. On success the default
        // LoginCallback handling runs first, storing the tokens and showing the snackbar, before
        // the action is reported as done.
        if (NitroApplication.getInstance().getSettingsManager().signedIn.value() == null || !NitroApplication.getInstance().getSettingsManager().signedIn.value()) {
            userLogin(NitroApplication.getCurrentActivity(), new LoginCallback() {
                @Override
                public void onLoginSucceeded(@NonNull String userToken, @NonNull String refreshToken) {
                    LoginCallback.super.onLoginSucceeded(userToken, refreshToken);
                    // Notify action callback that action is finished
                    actionCallback.onActionFinished(true);
                }

                @Override
                public void onLoginFailed(String error) {
                    LoggerManager.debug("Failed to login: %s", error);
                    if (actionCallback != null) {
                        actionCallback.onActionFinished(false);
                    }
                }
            }, AUTH_MODE_AUTO);
        } else { // User is logged in
            actionCallback.onActionFinished(true);
        }
    }

    public void handleSubscriptionPrerequisite(Library.ActionCallback actionCallback) {
        // Same login gate as handleAuthenticationPrerequisite, but after login it continues into
        // showSubscriptionsPopup instead of finishing the action.
        if (NitroApplication.getInstance().getSettingsManager().signedIn.value() == null || !NitroApplication.getInstance().getSettingsManager().signedIn.value()) {
            userLogin(NitroApplication.getCurrentActivity(), new LoginCallback() {
                @Override
                public void onLoginSucceeded(@NonNull String userToken, @NonNull String refreshToken) {
                    LoginCallback.super.onLoginSucceeded(userToken, refreshToken);
                    showSubscriptionsPopup(actionCallback);
                }

                @Override
                public void onLoginFailed(String error) {
                    LoggerManager.debug("Failed to login: %s", error);
                    if (actionCallback != null) {
                        actionCallback.onActionFinished(false);
                    }
                }
            }, AUTH_MODE_AUTO);
        } else { // User is logged in
            showSubscriptionsPopup(actionCallback);
        }
    }

    public void checkRestrictedAccess(HashMap<String, Object> articleData, Library.ActionCallback actionCallback) {

        // region Access restriction
        if (!NitroApplication.getInstance().getSettingsManager().isRestrictedAccessEnabled()) {
            actionCallback.onActionFinished(true);
        } else { // Access is restricted
            actionCallback.onActionFinished(false);
        }
        // endregion Access restriction

    }

    ///////////////////////////////////////////////////////////////////////////
    // Subscription Upgrade Handlers
    ///////////////////////////////////////////////////////////////////////////

    public void showSubscriptionUpgradePopup(final Context context, final String subscriptionTypeId, final HashMap<String, Object> articleData, final Library.ClickCallback clickCallback, final OperationCallback callback) {
        // Reads the target type from the subscriptionUpgradePopup config before delegating, so a
        // missing config entry reaches the null-target guard below.
        showSubscriptionUpgradePopup(context, subscriptionTypeId, getTargetUpgradeSubscriptionTypeId(), articleData, clickCallback, callback, getPopupConfigurations(POPUP_KEY_SUBSCRIPTION_UPGRADE_POPUP));
    }

    public void showSubscriptionUpgradePopup(final Context context, final String subscriptionTypeId, final Object targetSubscriptionTypeId, final HashMap<String, Object> articleData, final Library.ClickCallback clickCallback, final OperationCallback callback) {
        // Uses the caller's target type but still takes the popup layout from the stored
        // upgrade-popup config.
        showSubscriptionUpgradePopup(context, subscriptionTypeId, targetSubscriptionTypeId, articleData, clickCallback, callback, getPopupConfigurations(POPUP_KEY_SUBSCRIPTION_UPGRADE_POPUP));
    }

    public void showSubscriptionUpgradePopup(final Context context, final String subscriptionTypeId, final Object targetSubscriptionTypeId, final HashMap<String, Object> articleData, final Library.ClickCallback clickCallback, final OperationCallback callback, HashMap popupConfigurations) {
        // An empty source id or a null target fails at once: the operation callback gets onFailed
        // and the click callback is released, with no popup shown.
        if (TextUtils.isEmpty(subscriptionTypeId) || targetSubscriptionTypeId == null) {
            LoggerManager.error("UserManager.showSubscriptionUpgradePopup: subscriptionId=%s and targetSubscriptionTypeId=%s should not be null or empty", subscriptionTypeId, targetSubscriptionTypeId);
            callback.onFailed(articleData);
            Utils.notifyClickCallback(clickCallback);
            return;
        }

        NitroApplication.getInstance().getAnalyticsManager().trackSubscriptionUpgradePage();

        // useConditions is false, so the upgrade popup is shown immediately without count or delay
        // throttling.
        NitroApplication.getInstance().getUserManager().showPopup(NitroApplication.getCurrentActivity(), POPUP_KEY_SUBSCRIPTION_UPGRADE_POPUP,
                false, NitroDialog.ButtonOrientation.VERTICAL, clickCallback,
                new PopupClickCallback() {
                    @Override
                    public void onPositiveButtonClick(NitroDialog dialog) {
                        NitroApplication.getInstance().getAnalyticsManager().trackSubscriptionUpgradeConfirmed(articleData);
                        final Dialog loadingDialog = DialogUtils.showLoadingDialog(context,
                                LocalizationManager.getInstance().getTranslatedStringById(R.string.loading),
                                false);
                        loadingDialog.show();
                        // Body for the upgrade call: the target type, channel APP and immediate
                        // effect. The current subscription id goes as a separate argument after
                        // the callback.
                        HashMap requestParams = new HashMap();
                        requestParams.put("typeId", targetSubscriptionTypeId);
                        requestParams.put("requestChannel", "APP");
                        requestParams.put("immediately", true);
                        APIManager.getInstance().performCall("lcm", "upgradeSubscription", (call, response, result, errorBody, httpStatusCode) -> {
                            // On success the subscriptions are fetched again before success is
                            // reported, so callers see the upgraded subscription. Both branches
                            // call failOperation for PURCHASING before notifying.
                            if (APIManager.ApiManagerCallback.isOK(httpStatusCode) && result != null) {
                                fetchSubscriptions(() -> {
                                    Library.getStateManager().failOperation(articleData, ArticleState.PURCHASING);
                                    OperationCallback.notifySucceeded(callback, articleData);
                                    loadingDialog.dismiss();
                                });
                            } else {
                                // A non-OK status or a null result shows the internal-server-error
                                // message and reports failure.
                                ApplicationManager.showMessage(R.string.consumerDescription_INTERNAL_SERVER_ERROR);
                                Library.getStateManager().failOperation(articleData, ArticleState.PURCHASING);
                                OperationCallback.notifyFailed(callback, articleData);
                                loadingDialog.dismiss();
                                Utils.notifyClickCallback(clickCallback);
                            }


                        }, subscriptionTypeId, requestParams);
                    }

                    @Override
                    public void onNegativeButtonClick(NitroDialog dialog) {
                        // Declining the upgrade ends the PURCHASING state and reports a cancel
                        // rather than a failure.
                        NitroApplication.getInstance().getAnalyticsManager().trackSubscriptionUpgradeCancelled(articleData);
                        Library.getStateManager().failOperation(articleData, ArticleState.PURCHASING);
                        OperationCallback.notifyCanceled(callback, articleData);
                        Utils.notifyClickCallback(clickCallback);

                    }
                }, popupConfigurations);
    }

    protected Object getTargetUpgradeSubscriptionTypeId() {
        // Looks up popupsConfigurations, then subscriptionUpgradePopup, then
        // targetSubscriptionTypeId, and returns null if any level is missing. The value is an
        // Object because the config may hold it as any JSON type.
        HashMap<String, HashMap<String, Object>> popups = NitroApplication.getInstance().getSettingsManager().popupsConfigurations.value();
        if (popups != null) {
            HashMap<String, Object> subscriptionUpgradePopup = popups.get(POPUP_KEY_SUBSCRIPTION_UPGRADE_POPUP);
            if (subscriptionUpgradePopup != null) {
                return subscriptionUpgradePopup.get("targetSubscriptionTypeId");
            }
        }

        return null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // User Login and Logout
    ///////////////////////////////////////////////////////////////////////////

    // User Login
    public void userLogin(String authMode) {
        // Convenience overload on the current activity. A failed login is only logged.
        userLogin(NitroApplication.getCurrentActivity(), new LoginCallback() {
            @Override
            public void onLoginFailed(String error) {
                LoggerManager.debug("Failed to login: %s", error);
            }
        }, authMode);
    }

    public void userLogin(final Context context, final LoginCallback loginCallback, final String authMode) {
        // The dialog is created up front and handed to autoLogin or login, which fill it with a
        // loader or a web view.
        final Dialog mDialog = DialogUtils.createWebViewDialog(context, loginCallback);
        mDialog.setCancelable(true);

        JsonArray inclContTypes;
        JsonObject queryParamsObject = new JsonObject();
        ArrayList<String> inclContTypeStringsList = new ArrayList<>();
        JsonObject purchasableSubscriptionType = APIManager.getRequestConfig("lcm", "purchasableSubscriptionType");


        // inclContTypes comes from the "query" part of the purchasableSubscriptionType request
        // config. Without one, an empty list is sent.
        if (purchasableSubscriptionType != null) {
            queryParamsObject = purchasableSubscriptionType.getAsJsonObject("query");
            if (queryParamsObject != null) {
                inclContTypes = queryParamsObject.getAsJsonArray("inclContTypes");
                inclContTypeStringsList = Utils.toStringsArrayList(inclContTypes);
            }
        }

        // The response body is not inspected. After the call, only whether an access token is now
        // stored decides between failing and continuing with login.
        APIManager.getInstance().performCall("lcm", "purchasableSubscriptionType", (call, response, result, errorBody, httpStatusCode) -> {

            // Without an access token the caller gets a failure and the user a generic error
            // alert.
            if (NitroApplication.getInstance().getSettingsManager().accessToken.value() == null) {
                LoggerManager.debug("Failed to get access token");
                loginCallback.onLoginFailed("Failed to get access token");
                DialogUtils.getAlertDialog(context,
                        R.string.generic_error_title, // title
                        R.string.generic_error_message,
                        R.string.serverError_dialog_confirm) // confirm
                        .show();

            } else { // Success - Continue with login
                LoggerManager.debug("Login with access token");
                // Auto-login needs the client flag on and the in-app billing flow off; otherwise
                // the web-view login runs.
                if (NitroApplication.getInstance().getSettingsManager().autoLoginEnabled() && !NitroApplication.getInstance().getApplicationManager().inAppBillingFlowEnabled()) {
                    autoLogin(context, mDialog, loginCallback, authMode);
                } else {
                    login(context, mDialog, loginCallback, authMode);
                }
            }
        }, inclContTypeStringsList, NitroApplication.getInstance().getSettingsManager().getLocale().toString());
    }

    @SuppressWarnings("deprecation")
    // For API <22
    public static void clearCookies(Context context) {
        // From API 22 removeAllCookies and flush act directly on CookieManager. Older releases
        // need the deprecated CookieSyncManager started around the removal and synced afterwards.
        if (Build.VERSION.SDK_INT >= 22) {
            LoggerManager.debug("Using clearCookies code for API >=22");
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            LoggerManager.debug("Using clearCookies code for API <22");
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    public void autoLogin(final Context context, final Dialog dialog, final LoginCallback loginCallback, final String authMode) {
        // Auto Login with confirmation loader
        if (NitroApplication.getInstance().getSettingsManager().accessToken.value() != null && NitroApplication.getInstance().getSettingsManager().accessToken.value().startsWith("C")) {
            // authType defaults to "lcm"; the value "web" skips the API auto-login.
            if (!NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("authType", "lcm").equals("web")) {
                // The loader is optional (autoLoginDialogEnabled, default true). It reuses the
                // passed dialog, which login later refills with the web view if auto-login fails.
                if (Utils.getBooleanValue(NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("autoLoginDialogEnabled"), true)) {
                    View loaderView = LayoutInflater.from(context).inflate(R.layout.dialog_auto_login, null, false);
                    TextView dialog_title = (TextView) loaderView.findViewById(R.id.auto_login_dialog_title);
                    TextView dialog_message = (TextView) loaderView.findViewById(R.id.auto_login_dialog_message);

                    dialog_title.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.autoLoginDialog_title));
                    dialog_message.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.autoLoginDialog_message));

                    dialog.setContentView(loaderView);

                    if (dialog.getWindow() != null) {
                        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    }
                    DialogUtils.showDialog(dialog, NitroApplication.getCurrentActivity(), false);
                }
                // Sends the current access token with channel "APP". The loader is dismissed first
                // in every outcome.
                APIManager.getInstance().performCall("lcm", "autologin", (call, response, result, errorBody, httpStatusCode) -> {
                    // Dismiss loading dialog
                    dialog.dismiss();
                    JsonObject autoLoginResult = null;
                    if (result != null) {
                        autoLoginResult = (JsonObject) result;
                    }

                    // Success needs status 200 and both tokens in the body. A 200 without them is
                    // tracked as a failure and falls back to the web-view login like any other
                    // error.
                    if (httpStatusCode == 200 && result != null) { // Success
                        if (!(autoLoginResult.has("accessToken") && autoLoginResult.get("accessToken").getAsString() != null) ||
                                !(autoLoginResult.has("refreshToken") && autoLoginResult.get("refreshToken").getAsString() != null)) {
                            NitroApplication.getInstance().getAnalyticsManager().trackAutologinFailed(httpStatusCode, (result != null)?autoLoginResult.get("error"):errorBody);
                            login(context, dialog, loginCallback, authMode);
                        } else {
                            NitroApplication.getInstance().getAnalyticsManager().trackPageEvent("Event Login", "Auto Login Success");
                            loginCallback.onLoginSucceeded(autoLoginResult.get("accessToken").getAsString(), autoLoginResult.get("refreshToken").getAsString());
                        }
                    } else { // Failure
                        LoggerManager.debug("Failed to auto userLogin");
                        NitroApplication.getInstance().getAnalyticsManager().trackAutologinFailed(httpStatusCode, (result != null)?autoLoginResult.get("error"):errorBody);
                        login(context, dialog, loginCallback, authMode);
                    }
                }, NitroApplication.getInstance().getSettingsManager().accessToken.value(), "APP");
            } else {
                login(context, dialog, loginCallback, authMode);
            }
        } else {
            login(context, dialog, loginCallback, authMode);
        }
    }

    public void autoLogin(final Context context, final LoginCallback loginCallback, final String authMode) {
        // Overload that creates its own web-view dialog for the auto-login attempt.
        Dialog mDialog = DialogUtils.createWebViewDialog(context, loginCallback);
        autoLogin(context, mDialog, loginCallback, authMode);
    }

    private void login(final Context context, final Dialog dialog, final LoginCallback loginCallback, String authMode) {
        // The URL depends on authMode. An empty URL ends the login silently: no dialog is shown
        // and loginCallback is never called.
        String loginDialogTemplate = LcmService.getLcmLoginDialogServiceUrl(authMode);

        if (TextUtils.isEmpty(loginDialogTemplate)) {
            return;
        }

        final RenderableWebView webView = (RenderableWebView) LayoutInflater.from(context).inflate(R.layout.renderable_web_view, null);

        // Track Login
        NitroApplication.getInstance().getAnalyticsManager().trackLogin();

        APIManager.getInstance().performWebViewCall(
                /* call: */ webView,
                /* url: */ loginDialogTemplate,
                new WebViewClientDelegate() {
                    @Override
                    public void onSuccess(String url, HashMap<String, Object> params) {
                        // Tokens come from parameters parsed off the web view's success URL.
                        // trackingId, when present, is parsed with Integer.valueOf.
                        String newUserToken = (String) params.get("userToken");
                        String refreshToken = (String) params.get("refreshToken");
                        String trackingId = (String) params.get("trackingId");
                        if (trackingId != null) {
                            NitroApplication.getInstance().getSettingsManager().portalTrackingId.setValue(Integer.valueOf(trackingId));
                        }

                        // Success needs both tokens to be non-empty. Otherwise the login is
                        // reported as failed, even though the web flow signalled success.
                        if (newUserToken == null || newUserToken.isEmpty() || refreshToken == null || refreshToken.isEmpty()) {
                            // Failed Login
                            NitroApplication.getInstance().getAnalyticsManager().trackPageEvent("Event Login", "Auto Login Failed Login LCM Refresh Token");
                            loginCallback.onLoginFailed("No user token retrieved");
                            onLoginFailed();
                        } else { // Success
                            // Track Login Succeeded
                            NitroApplication.getInstance().getAnalyticsManager().trackLoginSucceeded();
                            // The caller's callback runs before the protected hook, so a subclass
                            // hook sees tokens the default callback has already stored.
                            loginCallback.onLoginSucceeded(newUserToken, refreshToken);
                            onLoginSucceeded();
                        }

                        dialog.dismiss();
                    }

                    @Override
                    public void onCanceled(String url, HashMap<String, Object> params) {
                        // Track Login Cancelled
                        NitroApplication.getInstance().getAnalyticsManager().trackPageEvent("Event Login", "Login cancelled");
                        // Passes the LOGIN_CANCELED constant so callers can tell a user cancel
                        // from a failure.
                        loginCallback.onLoginFailed(LoginCallback.LOGIN_CANCELED);
                        dialog.dismiss();
                    }

                    @Override
                    public void onFailed(String url, HashMap<String, Object> params) {
                        // String.valueOf turns a missing errorCode into the text "null".
                        String errorCode = String.valueOf(params.get("errorCode"));
                        // Track Login Failed
                        NitroApplication.getInstance().getAnalyticsManager().trackLoginFailed(errorCode);
                        loginCallback.onLoginFailed(errorCode);
                        dialog.dismiss();
                    }
                }
        );

        // The web view becomes the dialog content only after performWebViewCall has set it up.
        dialog.setContentView(webView);

        // Show Login Dialog
        DialogUtils.showDialog(dialog, NitroApplication.getCurrentActivity(), true);
    }

    /**
     * Callback for every login path. The default success handler stores both tokens through
     * updateAuthorizationTokens and shows a success snackbar when an activity is present.
     * Implementations that override it call LoginCallback.super so the tokens are still stored.
     */
    public interface LoginCallback {
        default void onLoginSucceeded(@NonNull String userToken, @NonNull String refreshToken) {
            NitroApplication.getInstance().getSettingsManager().updateAuthorizationTokens(userToken, refreshToken);
            if (NitroApplication.getCurrentActivity() != null) {
                Utils.showSnackBarMessage(
                        NitroApplication.getCurrentActivity().findViewById(android.R.id.content),
                        LocalizationManager.getInstance().getTranslatedStringById(R.string.login_success),
                        R.color.top_snack_bar_success);
            }
            LoggerManager.debug("Login Succeeded");
        }

        /**
         * Error text passed to onLoginFailed when the user closes the web login.
         */
        String LOGIN_CANCELED = "Cancelled";

        void onLoginFailed(String error);
    }

    /**
     * After a successful login, performs the click that needed it. A failed login only logs and
     * notifies the click callback.
     */
    public abstract static class AfterLoginPerformClickCallback implements LoginCallback {
        /**
         * The click callback carried through login; either performClick or the failure path
         * receives it.
         */
        private final Library.ClickCallback clickCallback;

        public AfterLoginPerformClickCallback(Context context, Library.ClickCallback clickCallback) {
            this.clickCallback = clickCallback;
        }

        /**
         * Subclasses run the click here once the tokens are stored.
         */
        protected abstract void performClick(Library.ClickCallback callback);

        @Override
        public void onLoginSucceeded(@NonNull String userToken, @NonNull String refreshToken) {
            LoginCallback.super.onLoginSucceeded(userToken, refreshToken);
            performClick(clickCallback);
        }

        @Override
        public void onLoginFailed(String error) {
            LoggerManager.debug("Failed to login: %s", error);
            Utils.notifyClickCallback(clickCallback);
        }
    }

    /**
     * Hooks called only by the web-view login, after loginCallback. The auto-login path does not
     * call them.
     */
    protected void onLoginFailed() {
    }

    protected void onLoginSucceeded() {
    }

    // User Logout
    public void logout() {
        // Runs the logout web page in a cancelable dialog. An empty logout URL returns before
        // anything is shown.
        final Dialog dialog = DialogUtils.createWebViewDialog(NitroApplication.getCurrentActivity());
        dialog.setCancelable(true);

        String logoutDialogUrl = LcmService.getLcmLogoutDialogServiceUrl();

        if (TextUtils.isEmpty(logoutDialogUrl)) {
            return;
        }

        final RenderableWebView webView = (RenderableWebView) LayoutInflater.from(NitroApplication.getCurrentActivity()).inflate(R.layout.renderable_web_view, null);
        APIManager.getInstance().performWebViewCall(
                /* call: */ webView,
                /* url: */ logoutDialogUrl,
                new WebViewClientDelegate() {
                    @Override
                    public void onSuccess(String url, HashMap<String, Object> params) {
                        // Only the page's success clears the local session. Cancel and failure
                        // just close the dialog and the user stays signed in.
                        userLogout();
                        dialog.dismiss();
                    }

                    @Override
                    public void onCanceled(String url, HashMap<String, Object> params) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onFailed(String url, HashMap<String, Object> params) {
                        dialog.dismiss();
                    }

                });

        dialog.setContentView(webView);

        // Show Logout dialog
        DialogUtils.showDialog(dialog, NitroApplication.getCurrentActivity(), true);
    }

    public void userLogout() {
        // Downloads are cancelled first, before the tokens they may depend on are cleared.
        APIManager.getInstance().cancelAllDownloads();
        // With device limit enabled and a stored registration, the device is deregistered. That
        // call's success removes the stored uuid and calls userLogout again, and the second pass
        // skips this branch. Clearing the tokens below does not wait for it.
        if (Utils.isTrue(NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("enableDeviceLimit", "false"))) {
            if (SettingsManager.getSharedPreferences().contains("device_registration_uuid")) {
                NitroApplication.getInstance().getUserManager().deleteDeviceInfo();
            }
        }
        // remove the user token and refresh token
        NitroApplication.getInstance().getSettingsManager().updateAuthorizationTokens(null, null);
        clearCookies(NitroApplication.getInstance());
    }

    ///////////////////////////////////////////////////////////////////////////
    // Subscription Methods
    ///////////////////////////////////////////////////////////////////////////

    public void subscribe(final Context context, final HashMap<String, Object> subscriptionType, final SubscribeCallback subscribeCallback) {
        // The flow type comes from client config and defaults to "api".
        final String subscriptionFlow = SettingsManager.getInstance().getValueFromClientConfig("subscriptionFlow", "api");

        // If user signed in - do not show progress dialog, otherwise - wait until login finishes
        if (NitroApplication.getInstance().getSettingsManager().signedIn.value() == null || !NitroApplication.getInstance().getSettingsManager().signedIn.value()) {
            final Dialog progressDialog = DialogUtils.showLoadingDialog(context,
                    LocalizationManager.getInstance().getTranslatedStringById(R.string.loading),
                    false);

            // Login flow to setup signed in state
            this.userLogin(context, new LoginCallback() {
                @Override
                public void onLoginSucceeded(@NonNull String userToken, @NonNull String refreshToken) {
                    LoginCallback.super.onLoginSucceeded(userToken, refreshToken);
                    // The payment platform is compared with IN_APP in lower case, i.e. "in_app",
                    // and verification also needs verifyInAppPurchase to be on.
                    if (subscriptionType.containsKey(UserManager.SUBSCRIPTION_PAYMENT_PLATFORM) && PaymentMethod.IN_APP.name().toLowerCase().equals(subscriptionType.get(UserManager.SUBSCRIPTION_PAYMENT_PLATFORM)) && NitroApplication.getInstance().getSettingsManager().verifyInAppPurchase()) {
                        verifyInAppSubscription(context, subscriptionType, subscribeCallback);
                    } else {
                        checkSubscriptionFlow(subscriptionFlow, context, subscriptionType, subscribeCallback);
                    }
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onLoginFailed(String error) {
                    // A failed or cancelled login is passed to the subscribe callback as
                    // onLoginFailed, not as a failed purchase.
                    subscribeCallback.onLoginFailed(error);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }, AUTH_MODE_AUTO);
        } else { // User is logged in - start subscription NOW
            // Same routing as after login, without a loader, since the user is already signed in.
            if (subscriptionType.containsKey(UserManager.SUBSCRIPTION_PAYMENT_PLATFORM) && PaymentMethod.IN_APP.name().toLowerCase().equals(subscriptionType.get(UserManager.SUBSCRIPTION_PAYMENT_PLATFORM)) && NitroApplication.getInstance().getSettingsManager().verifyInAppPurchase()) {
                verifyInAppSubscription(context, subscriptionType, subscribeCallback);
            } else {
                checkSubscriptionFlow(subscriptionFlow, context, subscriptionType, subscribeCallback);
            }
        }
    }

    private void verifyInAppSubscription(Context context, HashMap<String, Object> subscriptionType, SubscribeCallback subscribeCallback) {
        Dialog progressDialog = DialogUtils.showLoadingDialog(context,
                LocalizationManager.getInstance().getTranslatedStringById(R.string.loading),
                false);

        // Body for the store purchase check: orderId, purchaseToken and the subscription type's
        // "id" sent as subscriptionTypeId.
        HashMap requestParams = new HashMap();
        requestParams.put("orderId", subscriptionType.get("orderId"));
        requestParams.put("purchaseToken", subscriptionType.get("purchaseToken"));
        requestParams.put("subscriptionTypeId", subscriptionType.get("id"));

        APIManager.getInstance().performCall("lcm", "verifyInAppSubscription", (call, response, result, errorBody, httpStatusCode) -> {
            LoggerManager.debug("purchase subscription response: %s", result);

            HashMap paymentStatusMap = Utils.toMap((JsonObject) result);
            // On success the server's subscriptionId becomes the purchase identifier;
            // String.valueOf turns a missing id into "null". purchaseStatus is passed as null on
            // this path.
            if (APIManager.ApiManagerCallback.isOK(httpStatusCode)) {
                String purchaseIdentifier = String.valueOf(paymentStatusMap.get("subscriptionId"));
                SettingsManager.getInstance().purchaseIdentifier.setValue(purchaseIdentifier);

                // Subscription succeeded
                subscribeCallback.onSubscribeSucceeded(purchaseIdentifier, null);
            } else {
                // Purchase failed
                String errorMessage = null;
                // The failure message comes from the body's "error" field, or null when it has
                // none.
                if (paymentStatusMap.containsKey(UserManager.ERROR)) {
                    errorMessage = (String) paymentStatusMap.get(UserManager.ERROR);
                    LoggerManager.warn(errorMessage);
                }
                subscribeCallback.onSubscribeFailed(errorMessage);
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

        }, requestParams);
    }

    private void checkSubscriptionFlow(String subscriptionFlow, Context context, HashMap<String, Object> subscriptionType, SubscribeCallback subscribeCallback) {
        // In-app subscription types always use the API flow. For example, flow "dialog" with
        // platform "in_app" still goes to purchaseSubscription.
        if (PaymentMethod.IN_APP.name().toLowerCase().equals(Utils.getValueByKey(subscriptionType, UserManager.SUBSCRIPTION_PAYMENT_PLATFORM, Object.class))) {
            subscriptionFlow = "api";
        }
        switch (subscriptionFlow) {
            case "dialog":
                showSubscriptionDialog(context, subscriptionType, subscribeCallback);
                break;
            // "api" and every unrecognised value purchase through the API.
            case "api":
            default:
                purchaseSubscription(context, subscriptionType, subscribeCallback);
                break;
        }
    }

    private void purchaseSubscription(Context context, HashMap<String, Object> subscriptionType, SubscribeCallback subscribeCallback) {
        Dialog progressDialog = DialogUtils.showLoadingDialog(context,
                LocalizationManager.getInstance().getTranslatedStringById(R.string.loading),
                false);

        if (TextUtils.isEmpty((String) Utils.getObjectForKeyPath(subscriptionType, "id"))) {
            subscribeCallback.onSubscribeFailed(Utils.getStringResourceByName(ConsumerDescriptionResourceName.SUBSCRIPTION_TYPE_NOT_FOUND.getResourceName()));
        }

        LoggerManager.debug("User Click subscribe now for subscriptionTypeId: %s", subscriptionType);

        // Body for the purchase: typeId from the type's "id", channel APP, plus attributes and
        // campaignId when present.
        HashMap requestParams = new HashMap();
        requestParams.put("typeId", subscriptionType.get("id"));
        requestParams.put("distributionChannel", "APP");
        if (subscriptionType.containsKey("attributes")) {
            requestParams.put("attributes", subscriptionType.get("attributes"));
        }

        if (NitroApplication.getInstance().getSettingsManager().getCampaignID() != null) {
            requestParams.put("campaignId", NitroApplication.getInstance().getSettingsManager().getCampaignID());
        }

        APIManager.getInstance().performCall("lcm", "purchaseSubscription", (call, response, result, errorBody, httpStatusCode) -> {
            // A successful purchase also records the current terms-and-conditions version before
            // the payment status is evaluated.
            if (APIManager.ApiManagerCallback.isOK(httpStatusCode) && result != null) {
                LoggerManager.debug("purchase subscription response: " + String.valueOf(result));
                HashMap paymentStatusMap = Utils.toMap((JsonObject) result);
                sendTermsAndConditionsVersion();
                postPurchaseSubscriptionCallSuccess(paymentStatusMap, subscribeCallback);
            } else {
                // Failure bodies are mapped with the same error-key choice as payment statuses, so
                // a body with "error" uses that field and otherwise statusReasonCode is used.
                HashMap paymentErrorMap = Utils.toMap((JsonObject) result);
                NitroApplication.getInstance().getAnalyticsManager().trackSubscriptionPurchaseFailure(Utils.getValueByKey(paymentErrorMap, getPurchaseSubscriptionErrorMessageKey(paymentErrorMap)));
                showSubscriptionErrorDialog(Utils.getValueByKey(paymentErrorMap, getPurchaseSubscriptionErrorMessageKey(paymentErrorMap)), subscribeCallback);
            }
            if (progressDialog != null)
                progressDialog.dismiss();
        }, requestParams);
    }

    private String getPurchaseSubscriptionErrorMessageKey(HashMap paymentErrorMap) {
        // Picks "error" when the map has it, else "statusReasonCode". For example
        // {"statusReasonCode":"X"} yields the key "statusReasonCode".
        return paymentErrorMap.containsKey(UserManager.ERROR) ? UserManager.ERROR : UserManager.PAYMENTSTATUS_REASON_CODE;
    }

    private void showSubscriptionDialog(Context context, HashMap<String, Object> subscriptionType, final SubscribeCallback subscribeCallback) {
        // The dialog is created and made cancelable before the URL check, but an empty
        // subscription dialog URL returns without showing it or notifying the callback.
        String subscriptionTypeId = (String) subscriptionType.get("id");
        final Dialog dialog = DialogUtils.createWebViewDialog(context);
        String subscriptionDialogUrl = LcmService.getLcmSubscriptionDialogServiceUrl(subscriptionTypeId);
        dialog.setCancelable(true);
        if (TextUtils.isEmpty(subscriptionDialogUrl)) {
            return;
        }

        if (TextUtils.isEmpty(subscriptionTypeId)) {
            subscribeCallback.onSubscribeFailed(Utils.getStringResourceByName(ConsumerDescriptionResourceName.SUBSCRIPTION_TYPE_NOT_FOUND.getResourceName()));
        }

        LoggerManager.debug("User Click subscribe now for subscriptionTypeId: %s", subscriptionTypeId);

        final RenderableWebView webView = (RenderableWebView) LayoutInflater.from(context).inflate(R.layout.renderable_web_view, null);
        APIManager.getInstance().performWebViewCall(
                /* call: */ webView,
                /* url: */ subscriptionDialogUrl,
                new WebViewClientDelegate() {
                    @Override
                    public void onSuccess(String url, HashMap<String, Object> params) {

                        // Status and subscription id are parameters of the success URL. Only
                        // "SUCCESS" counts as a purchase; every other value is mapped to a
                        // consumer error message.
                        String purchaseStatus = (String) params.get("status");
                        String purchaseIdentifier = (String) params.get("subscriptionId");

                        LoggerManager.debug("purchase subscription response: " + purchaseStatus);

                        switch (purchaseStatus) {
                            case "SUCCESS":
                                observePauseState(purchaseStatus, subscribeCallback, purchaseIdentifier);
                                break;
                            default:
                                NitroApplication.getInstance().getAnalyticsManager().trackSubscriptionPurchaseFailure(purchaseStatus);
                                showSubscriptionErrorDialog(purchaseStatus, subscribeCallback);
                                break;
                        }

                        dialog.dismiss();
                    }

                    @Override
                    public void onCanceled(String url, HashMap<String, Object> params) {
                        LoggerManager.debug("User Click cancel subscription for subscriptionTypeId: %s", subscriptionTypeId);
                        // Cancelled - set subscribed state to false
                        NitroApplication.getInstance().getSettingsManager().subscribed.setValue(false);
                        subscribeCallback.onCancelled();
                        dialog.dismiss();
                    }

                    @Override
                    public void onFailed(String url, HashMap<String, Object> params) {
                        String errorCode = String.valueOf(params.get("errorCode"));

                        // Failed - set subscribed state to false
                        NitroApplication.getInstance().getSettingsManager().subscribed.setValue(false);
                        // The error code is turned into a localized consumer message through
                        // getConsumerErrorMessage.
                        String errorMessage = UserManager.getConsumerErrorMessage(errorCode);
                        NitroApplication.getInstance().getAnalyticsManager().trackSubscriptionPurchaseFailure(errorCode);
                        subscribeCallback.onSubscribeFailed(errorMessage);
                        dialog.dismiss();
                    }

                });

        dialog.setContentView(webView);
        // Covers dismissal by back press or by a touch outside, which the web delegate does not
        // report.
        dialog.setOnCancelListener(dialogInterface -> subscribeCallback.onCancelled());
        DialogUtils.showDialog(dialog, NitroApplication.getCurrentActivity(), true);
    }

    private void showSubscriptionErrorDialog(String errorMessageCode, SubscribeCallback subscribeCallback) {
        // Shows nothing itself: it maps the code to a consumer message and hands it to
        // onSubscribeFailed, ignoring a null callback.
        String errorMessage = getConsumerErrorMessage(errorMessageCode);
        if (subscribeCallback == null) {
            return;
        }
        subscribeCallback.onSubscribeFailed(errorMessage);
    }

    private void observePauseState(String purchaseStatus, SubscribeCallback subscribeCallback, String purchaseIdentifier) {
        NitroApplication.getInstance().getAnalyticsManager().trackSubscriptionPurchaseSuccess();

        // Refetches subscriptions, then inspects them. HashMap iteration order is unspecified, so
        // with several subscriptions which one is examined first is not fixed.
        this.fetchSubscriptions(() -> {
            String subId = purchaseIdentifier;
            for (Map.Entry<String, HashMap<String, Object>> subscriptionEntry : NitroApplication.getInstance().getSettingsManager().subscriptions.value().entrySet()) {
                // With no purchase identifier, the id of the entry being examined stands in for
                // it.
                if (TextUtils.isEmpty(subId)) {
                    subId = subscriptionEntry.getValue().get("id").toString();
                }
                // The first entry without a state ends the scan with success, using that entry's
                // id when none was given.
                if (!subscriptionEntry.getValue().containsKey(SUBSCRIPTION_STATE)) {
                    onSubscribedFetched(purchaseStatus, subscribeCallback, subId);
                    return;
                }
                String state = (String) subscriptionEntry.getValue().get(SUBSCRIPTION_STATE);
                String subState = (String) subscriptionEntry.getValue().get(SUBSCRIPTION_SUB_STATE);

                // A PENDING subState or an INACTIVE state shows the paused dialog instead, and the
                // subscribe callback is not called at all.
                if (SUBSCRIPTION_STATUS_PENDING.equals(subState)) {
                    showPausedSubscriptionDialog(subState);
                    return;
                } else if (SUBSCRIPTION_STATUS_INACTIVE.equals(state)) {
                    showPausedSubscriptionDialog(state);
                    return;
                }
            }
            onSubscribedFetched(purchaseStatus, subscribeCallback, purchaseIdentifier);
        });
    }

    private void onSubscribedFetched(String purchaseStatus, SubscribeCallback subscribeCallback, String purchaseIdentifier) {
        // Null callbacks are ignored so fire-and-forget purchases can pass null.
        if (subscribeCallback == null) {
            return;
        }
        subscribeCallback.onSubscribeSucceeded(purchaseIdentifier, purchaseStatus);

    }

    private void postPurchaseSubscriptionCallSuccess(HashMap paymentStatusMap, SubscribeCallback subscribeCallback) {
        String status = Utils.getValueByKey(paymentStatusMap, PAYMENTSTATUS);
        String statusReasonCode = Utils.getValueByKey(paymentStatusMap, PAYMENTSTATUS_REASON_CODE);
        // The purchase identifier is stored and success is tracked before the status is checked,
        // so this also happens for failed captures.
        String purchaseIdentifier = String.valueOf(paymentStatusMap.get("subscriptionId"));
        SettingsManager.getInstance().purchaseIdentifier.setValue(purchaseIdentifier);
        NitroApplication.getInstance().getAnalyticsManager().trackSubscriptionPurchaseSuccess();
        // CAPTURED or TRIAL refreshes the subscriptions and then reports success with the status.
        if (PAYMENTSTATUS_CAPTURED.equals(status) || PAYMENTSTATUS_TRIAL.equals(status)) {
            refreshAndPostSubscriptionSuccess(status, subscribeCallback, purchaseIdentifier);
        } else if (PAYMENTSTATUS_CAPTURE_FAILED.equals(status) && PAYMENTSTATUS_REASON_CODE_INSUFFICIENT_FUNDS.equals(statusReasonCode)) {
            fetchSubscriptions(this::showPausedSubscriptionDialog);
        } else {
            // Any other status marks the user unsubscribed and reports the mapped error.
            NitroApplication.getInstance().getSettingsManager().subscribed.setValue(false);
            NitroApplication.getInstance().getAnalyticsManager().trackSubscriptionPurchaseFailure(Utils.getValueByKey(paymentStatusMap, getPurchaseSubscriptionErrorMessageKey(paymentStatusMap)));
            showSubscriptionErrorDialog(Utils.getValueByKey(paymentStatusMap, getPurchaseSubscriptionErrorMessageKey(paymentStatusMap)), subscribeCallback);
        }
    }

    private void refreshAndPostSubscriptionSuccess(String status, SubscribeCallback subscribeCallback, String purchaseIdentifier) {
        // Success is reported only after the refreshed subscriptions are stored.
        fetchSubscriptions(() -> onSubscribedFetched(status, subscribeCallback, purchaseIdentifier));
    }

    public void showPausedSubscriptionDialog() {
        HashMap<String, HashMap<String, Object>> subscriptionMap = NitroApplication.getInstance().getSettingsManager().subscriptions.value();
        // With no stored subscriptions the generic not-active dialog is shown.
        if (subscriptionMap == null || subscriptionMap.isEmpty()) {
            showPausedSubscriptionDialog(SUBSCRIPTION_STATUS_INACTIVE);
            return;
        }
        for (Map.Entry<String, HashMap<String, Object>> subscriptionEntry : subscriptionMap.entrySet()) {
            HashMap<String, Object> subscriptionEntryValue = subscriptionEntry.getValue();
            // One entry without a state ends the whole scan with no dialog, even if a later entry
            // is paused.
            if (!subscriptionEntryValue.containsKey(UserManager.SUBSCRIPTION_STATE)) {
                return;
            }
            String state = (String) subscriptionEntryValue.get(UserManager.SUBSCRIPTION_STATE);
            // Unlike observePauseState, this checks only state, so PENDING must be in state to
            // match here.
            if (state.equals(SUBSCRIPTION_STATUS_PENDING) || state.equals(SUBSCRIPTION_STATUS_INACTIVE)) {
                showPausedSubscriptionDialog(state);
                break;
            }
        }
    }

    public void showPausedSubscriptionDialog(String state) {
        String description = LocalizationManager.getInstance().getTranslatedStringById(R.string.consumerDescription_SUBSCRIPTION_NOT_ACTIVE);
        // PENDING gets its own message; every other state uses the not-active text.
        if (state.equals(SUBSCRIPTION_STATUS_PENDING)) {
            description = LocalizationManager.getInstance().getTranslatedStringById(R.string.consumerDescription_SUBSCRIPTION_PENDING);
        }

        NitroDialogBuilder builder = new NitroDialogBuilder(NitroApplication.getCurrentActivity())
                .setTitle(LocalizationManager.getInstance().getTranslatedStringById(R.string.errorDialog_subscriptionFailedTitle))
                .setTitleSize(String.valueOf(NitroApplication.getInstance().getResources().getInteger(R.integer.dialog_title_text_size)))
                .setMessage(description)
                .setButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.dialog_close), DialogInterface.BUTTON_NEGATIVE)
                .setDelegate((dialog, button, actions, callback) -> {
                    // Closing posts "refresh_subscriptions" so subscription screens reload.
                    dialog.dismiss();
                    EventBus.getDefault().post(new NitroEvent("refresh_subscriptions"));
                });
        builder.setButtonOrientation(NitroDialog.ButtonOrientation.HORIZONTAL);
        builder.show();
    }

    /**
     * Hook for extra query parameters of the subscription dialog; here it returns a new empty map
     * on every call.
     */
    public Map<String, String> getCustomSubscriptionDialogQueryParams() {
        return new HashMap<>();
    }

    /**
     * Fetch user data
     */
    public void fetchUserData() {
        // Signed-in users first push pending data changes and fetch favourites. The uuid,
        // subscription and personalisation fetches run whether or not the user is signed in.
        Boolean isSignedIn = NitroApplication.getInstance().getSettingsManager().signedIn.value();
        if (isSignedIn != null && isSignedIn) {

            HashMap pendingChanges = (HashMap) NitroApplication.getInstance().getSettingsManager().pendingChanges.value();
            if (pendingChanges != null) {
                // Pending changes are sent with putUserData and cleared only after the server
                // accepts them, so a failed upload keeps them for the next sign-in.
                APIManager.getInstance().performCall("gatewayGames", "putUserData", (call, response, result, errorBody, httpStatusCode) -> {
                    if (!APIManager.ApiManagerCallback.isOK(httpStatusCode)) {
                        LoggerManager.error("Failed to update pendingChanges for migration of user data");
                    } else {
                        // Fetch push notifications option
                        NitroApplication.getInstance().getAnalyticsManager().getAnalyticsClient().fetchPushNotificationOption();

                        // Flush pending changes after is save to Gateway
                        NitroApplication.getInstance().getSettingsManager().pendingChanges.setValue(null);
                    }
                }, pendingChanges);
            } else {
                // Fetch push notifications option
                NitroApplication.getInstance().getAnalyticsManager().getAnalyticsClient().fetchPushNotificationOption();
            }
            Library.getFavouriteManager().fetchFavourites();
        }

        // fetchSubscriptions is reached through the application's user manager, so a subclass
        // override of it takes effect.
        fetchUserUuid();
        //Fetch subscriptions for user
        NitroApplication.getInstance().getUserManager().fetchSubscriptions(null);
        //Fetch user PersonalizationStatus
        fetchPersonalizationStatus();
    }

    /**
     * Retrieves the generated uuid for the user
     */
    private void fetchUserUuid() {
        APIManager.getInstance().performCall("gatewayGames", "getTokenDetails", (call, response, result, errorBody, httpStatusCode) -> {
            // Failed calls are only logged. An OK response stores the uuid only when it is
            // non-empty.
            if (APIManager.ApiManagerCallback.isFailed(httpStatusCode)) {
                LoggerManager.error("Failed to get user id");
                return;
            } else if (APIManager.ApiManagerCallback.isOK(httpStatusCode) && result != null) {
                Map info = Utils.toMap((JsonObject) result);
                String uuid = (String) info.get("uuid");
                if (!TextUtils.isEmpty(uuid)) {
                    NitroApplication.getInstance().getSettingsManager().userUuid.setValue(uuid);
                }
            }
        });
    }

    public void redeemVoucher(HashMap<String, Object> voucherCode, APIManager.ApiManagerCallback callback) {
        // On failure the body's "error" code is translated and passed to the caller in the
        // errorBody slot. On success the response passes through unchanged. If neither check
        // matches, the callback is not invoked.
        APIManager.getInstance().performCall("gatewayGames", "redeemVoucher", (call, response, result, errorBody, httpStatusCode) -> {
            if (APIManager.ApiManagerCallback.isFailed(httpStatusCode)) {
                LoggerManager.error("Failed to redeem voucher");
                String error = ((JsonObject) result).get(UserManager.ERROR).getAsString();
                String translatedError = getVoucherConsumptionErrorMessage(error);
                callback.onResult(call, response, result, translatedError, httpStatusCode);
            } else if (APIManager.ApiManagerCallback.isOK(httpStatusCode) && result != null) {
                LoggerManager.warn("SUCCESS");
                callback.onResult(call, response, result, errorBody, httpStatusCode);
            }
        }, voucherCode);
    }

    private String getVoucherConsumptionErrorMessage(String error) {
        // Each known code maps to a localized message, and all except the invalid-type code also
        // fire a matching analytics event. Unknown codes get the generic message and an
        // unknown-error event.
        switch (error) {
            case UserManager.VOUCHER_INVALID_SUBSCRIPTION_TYPE_ID:
                return LocalizationManager.getInstance().getTranslatedStringById(R.string.consumption_error_VOUCHER_INVALID_SUBSCRIPTION_TYPE_ID);
            case UserManager.DUPLICATE_SUBSCRIPTION:
                NitroApplication.getInstance().getAnalyticsManager().trackRedeemVoucherAlreadyOwned();
                return LocalizationManager.getInstance().getTranslatedStringById(R.string.consumption_error_VOUCHER_DUPLICATE_SUBSCRIPTION);
            case UserManager.VOUCHER_NOT_FOUND_FOR_CODE:
                NitroApplication.getInstance().getAnalyticsManager().trackRedeemVoucherNotFound();
                return LocalizationManager.getInstance().getTranslatedStringById(R.string.consumption_error_VOUCHER_NOT_FOUND_FOR_CODE);
            case UserManager.VOUCHER_ALREADY_USED:
                NitroApplication.getInstance().getAnalyticsManager().trackRedeemVoucherAlreadyUsed();
                return LocalizationManager.getInstance().getTranslatedStringById(R.string.consumption_error_VOUCHER_ALREADY_USED);
            case UserManager.VOUCHER_EXPIRED:
                NitroApplication.getInstance().getAnalyticsManager().trackRedeemVoucherExpired();
                return LocalizationManager.getInstance().getTranslatedStringById(R.string.consumption_error_VOUCHER_EXPIRED);
            default:
                NitroApplication.getInstance().getAnalyticsManager().trackRedeemVoucherUnknownError();
                return LocalizationManager.getInstance().getTranslatedStringById(R.string.consumption_error_GenericError);
        }
    }

    /**
     * Fetch all subscriptions associated with User
     */
    public void fetchSubscriptions(@Nullable Runnable runnable) {
        // The method name and content types are read at call time, so overriding
        // getSubscriptionCallMethodName changes both the endpoint and its request config.
        String subscriptionMethodName = getSubscriptionCallMethodName();
        List<String> subscriptionCallContentTypes = getSubscriptionCallContentTypes();
        APIManager.getInstance().performCall("lcm", subscriptionMethodName, (call, response, result, errorBody, httpStatusCode) -> {
            if (httpStatusCode == 200 && result != null) {
                JsonArray subscriptionJsonArray = (JsonArray) result;
                HashMap<String, HashMap<String, Object>> subscriptions = new HashMap<>();
                // Builds a map keyed by each subscription's "id". purchaseIdentifier is set for
                // every entry, so the last one in the array wins: [{"id":"a"},{"id":"b"}] gives
                // keys a and b and purchaseIdentifier "b".
                for (int i = 0; i < subscriptionJsonArray.size(); i++) {
                    JsonObject subscriptionJsonObject = subscriptionJsonArray.get(i).getAsJsonObject();
                    if (subscriptionJsonObject != null) {
                        HashMap<String, Object> subscriptionDict = Utils.toMap(subscriptionJsonObject);
                        SettingsManager.getInstance().purchaseIdentifier.setValue(subscriptionDict.get("id").toString());
                        subscriptions.put(subscriptionDict.get("id").toString(), subscriptionDict);
                    }
                }
                // The whole map is replaced, so subscriptions missing from the response disappear
                // locally.
                NitroApplication.getInstance().getSettingsManager().subscriptions.setValue(subscriptions);
            } else {
                // A non-200 status or null result marks the user unsubscribed but leaves the
                // stored subscriptions map as it was.
                LoggerManager.debug("User has no subscription");
                NitroApplication.getInstance().getSettingsManager().subscribed.setValue(false);
            }
            // The finished flag is set and the runnable runs on both success and failure, so
            // callers always continue.
            NitroApplication.getInstance().getSettingsManager().fetchSubscriptionsFinished.setValue(true);
            if (runnable != null) {
                runnable.run();
            }
        }, subscriptionCallContentTypes, NitroApplication.getInstance().getSettingsManager().getLocale().toString());
    }

    public List<String> getSubscriptionCallContentTypes() {
        // Same inclContTypes lookup as for purchasable types, but for the subscription method's
        // request config; empty list when missing.
        List<String> inclContTypeStringsList = new ArrayList<>();
        JsonObject subscription = APIManager.getRequestConfig("lcm", getSubscriptionCallMethodName());
        if (subscription != null) {
            JsonObject queryParamsObject = subscription.getAsJsonObject("query");
            if (queryParamsObject != null) {
                JsonArray inclContTypes = queryParamsObject.getAsJsonArray("inclContTypes");
                inclContTypeStringsList = Utils.toStringsArrayList(inclContTypes);
            }
        }
        return inclContTypeStringsList;
    }

    /**
     * Deactivate User subscription
     */
    public void cancelSubscription(final Context context, HashMap subscription) {
        // Dismisses the loader as soon as the call returns, before either outcome is handled.
        final Dialog progressDialog = DialogUtils.showLoadingDialog(context,
                LocalizationManager.getInstance().getTranslatedStringById(R.string.loading),
                false);

        // Deletes by the subscription's "id". isTest is true only in the "dev" environment, and
        // the channel is "APP".
        APIManager.getInstance().performCall("lcm", "deleteSubscription", (call, response, result, errorBody, httpStatusCode) -> {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (APIManager.ApiManagerCallback.isFailed(httpStatusCode)) {
                LoggerManager.debug("Cancelling subscription has Failed");

                DialogUtils.showAlertDialog(NitroApplication.getCurrentActivity(),
                        R.string.generic_error_title,
                        R.string.cancel_subscription_error_message);
                NitroApplication.getInstance().getAnalyticsManager().trackEvent("My Subscription", "Deactivating subscription has failed " + String.valueOf(errorBody));
            } else { // Success
                NitroApplication.getInstance().getAnalyticsManager().trackEvent("My Subscription", "User has deactivated their subscription");

                // Refresh subscriptions list
                fetchSubscriptions(() -> {
                    EventBus.getDefault().post(new NitroEvent("subscription_canceled"));
                    // With the custom snackbar, purchaseIdentifier is cleared and the refresh
                    // event posted at once. The dialog variant does the same only when the close
                    // button is pressed.
                    if (context.getResources().getBoolean(R.bool.custom_snackbar_enabled)) {
                        //custom snack bar
                        Utils.showSnackBarWithCloseAction(
                                LocalizationManager.getInstance().getTranslatedStringById(R.string.subscription_cancellation_finished_confirmation_message),
                                R.color.top_snack_bar_success);
                        SettingsManager.getInstance().purchaseIdentifier.setValue(null);
                        EventBus.getDefault().post(new NitroEvent("refresh_subscriptions"));
                    } else {
                        NitroDialogBuilder builder = new NitroDialogBuilder(context)
                                .setTitle(LocalizationManager.getInstance().getTranslatedStringById(R.string.subscription_cancellation_finished_confirmation_title))
                                .setTitleSize(String.valueOf(NitroApplication.getInstance().getResources().getInteger(R.integer.dialog_title_text_size)))
                                .setMessage(StringUtils.wrapToHtml(LocalizationManager.getInstance().getTranslatedStringById(R.string.subscription_cancellation_finished_confirmation_message),
                                        NitroApplication.getInstance().getString(R.string.CUSTOM_FONT),
                                        String.valueOf(NitroApplication.getInstance().getResources().getInteger(R.integer.dialog_message_text_size)),
                                        String.valueOf(NitroApplication.getInstance().getResources().getInteger(R.integer.dialog_message_text_spacing)),
                                        Utils.getHexColor(context, R.color.dialog_background)))
                                .setButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.dialog_close), DialogInterface.BUTTON_POSITIVE)
                                .setDelegate((dialog, button, actions, callback) -> {
                                    // Positive
                                    if (button == DialogInterface.BUTTON_POSITIVE) {
                                        dialog.dismiss();
                                        SettingsManager.getInstance().purchaseIdentifier.setValue(null);
                                        EventBus.getDefault().post(new NitroEvent("refresh_subscriptions"));
                                    }
                                    // The builder's callback is finished for any button, not just
                                    // the close button.
                                    if (callback != null) {
                                        callback.isFinished();
                                    }
                                });
                        builder.setButtonOrientation(NitroDialog.ButtonOrientation.HORIZONTAL);
                        builder.show();
                    }
                });
            }
        }, String.valueOf(subscription.get("id")), SettingsManager.getEnvironment().equals("dev") /* isTest */, "APP" /* distributionChannel */);
    }

    public boolean hasCanceledSubscription() {
        // True if any stored subscription is tagged for cancellation or canceled; null or empty
        // gives false. For example, two subscriptions with only one marked canceled still give
        // true.
        HashMap<String, HashMap<String, Object>> subscriptions = NitroApplication.getInstance().getSettingsManager().subscriptions.value();

        if (subscriptions == null || subscriptions.isEmpty()) {
            return false;
        }

        boolean taggedForCancellation = false;
        boolean canceled = false;

        for (Map.Entry<String, HashMap<String, Object>> subscriptionEntry : subscriptions.entrySet()) {
            final HashMap<String, Object> subscriptionInfo = subscriptionEntry.getValue();
            taggedForCancellation |= Utils.getBooleanValue(subscriptionInfo.get(UserManager.TAGGED_FOR_CANCELLATION), false);
            canceled |= Utils.getBooleanValue(subscriptionInfo.get("canceled"), false);
        }

        return taggedForCancellation || canceled;
    }

    public void requestSubscriptions(final Activity activity, UserManager.SubscriptionTypesListener subscriptionTypesListener) {
        // The listener is set before the call and read again when the response arrives.
        setSubscriptionTypesListener(subscriptionTypesListener);

        JsonArray inclContTypes;
        JsonObject queryParamsObject = new JsonObject();
        ArrayList<String> inclContTypeStringsList = new ArrayList<>();
        JsonObject purchasableSubscriptionType = APIManager.getRequestConfig("lcm", "purchasableSubscriptionType");
        // Same inclContTypes lookup as in userLogin, sent with the locale to the purchasable types
        // call.
        if (purchasableSubscriptionType != null) {
            queryParamsObject = purchasableSubscriptionType.getAsJsonObject("query");
            if (queryParamsObject != null) {
                inclContTypes = queryParamsObject.getAsJsonArray("inclContTypes");
                inclContTypeStringsList = Utils.toStringsArrayList(inclContTypes);
            }
        }

        APIManager.getInstance().performCall("lcm", "purchasableSubscriptionType", (call, response, result, errorBody, httpStatusCode) -> {
            // On failure an alert is shown when an activity was given, and the listener is not
            // notified.
            if (APIManager.ApiManagerCallback.isFailed(httpStatusCode, result)) {
                LoggerManager.debug("No subscriptionTypes");
                if (activity != null) {
                    DialogUtils.showAlertDialog(activity,
                            R.string.generic_error_title,
                            R.string.generic_error_message);
                }
            } else {
                // Types are keyed by String.valueOf of their "id" and replace the stored map as a
                // whole.
                JsonArray purchasableSubscriptionTypesResult = (JsonArray) result;
                HashMap<String, HashMap<String, Object>> purchaseSubTypes = new HashMap<>();
                for (int i = 0; i < purchasableSubscriptionTypesResult.size(); i++) {
                    JsonObject jsonObject = purchasableSubscriptionTypesResult.get(i).getAsJsonObject();
                    if (jsonObject != null) {
                        HashMap<String, Object> purchaseDict = Utils.toMap(jsonObject);
                        purchaseSubTypes.put(String.valueOf(purchaseDict.get("id")), purchaseDict);
                    }
                }
                NitroApplication.getInstance().getSettingsManager().subscriptionTypes.setValue(purchaseSubTypes);

                if (mSubscriptionTypesListener != null) {
                    mSubscriptionTypesListener.notifyRequestFinishedWithResult();
                }
            }
        }, inclContTypeStringsList, NitroApplication.getInstance().getSettingsManager().getLocale().toString());
    }

    /**
     * Call API for the user's subscriptions and the subscription types
     */
    public void refreshAllSubscriptions(@Nullable Activity activity, @Nullable final Runnable runnable) {
        // Counts started and finished calls so the runnable runs once both have reported.
        // callsCount becomes 1 before the subscriptions fetch and 2 before the types request, and
        // each completion compares the finished count with the current started count. The types
        // listener is notified only on success, so a failed types request leaves the runnable
        // unrun.
        final AtomicInteger callsCount = new AtomicInteger();
        final AtomicInteger callsFinished = new AtomicInteger();
        callsCount.incrementAndGet();

        fetchSubscriptions(() -> notifyRefreshAllSubscriptionsFinished(callsCount.get(), callsFinished.incrementAndGet(), runnable));

        callsCount.incrementAndGet();
        requestSubscriptions(activity,
                () -> notifyRefreshAllSubscriptionsFinished(callsCount.get(), callsFinished.incrementAndGet(), runnable));
    }

    private void notifyRefreshAllSubscriptionsFinished(int callsCount, int callsFinished, @Nullable Runnable runnable) {
        // The runnable runs only on the completion that makes finished equal to started, e.g.
        // finished 2 against started 2.
        if (callsCount == callsFinished && runnable != null) {
            runnable.run();
        }
    }

    /**
     * Endpoint name for fetching the user's subscriptions, also used to find that call's request
     * config.
     */
    public String getSubscriptionCallMethodName() {
        return "subscription";
    }

    public void setSubscriptionTypesListener(SubscriptionTypesListener subscriptionTypesListener) {
        this.mSubscriptionTypesListener = subscriptionTypesListener;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Popups
    ///////////////////////////////////////////////////////////////////////////

    public HashMap getPopupConfigurations(String key) {
        // Returns the stored map for the key, not a copy, so displayPopup's later puts change the
        // stored configuration. An unknown key gives null.
        return NitroApplication.getInstance().getSettingsManager().popupsConfigurations.value().get(key);
    }

    // ============================================= Show Popup Methods ========================================================= //

    public boolean showPopup(Context context, String key) {
        // Returns true whether or not a popup was actually shown.
        showPopup(context, key, false, null, null, null, null, getPopupConfigurations(key));
        return true;
    }

    public boolean showPopup(Context context, String key, Library.ActionCallback callback) {
        showPopup(context, key, false, null, callback, null, null, getPopupConfigurations(key));
        return true;
    }

    /**
     * The overloads below fill in nulls and the stored config and all end in the nine-argument
     * showPopup, which defaults dismissOnPositiveButtonClicked to true.
     */
    public void showPopup(Context context, String key, boolean useConditions, UserManager.PopupClickCallback popupClickCallback) {
        showPopup(context, key, useConditions, null, null, popupClickCallback);
    }

    public void showPopup(Context context, String key, boolean useConditions, @Nullable Library.ClickCallback callback, UserManager.PopupClickCallback popupClickCallback) {
        showPopup(context, key, useConditions, null, callback, popupClickCallback);
    }

    public boolean showPopup(Context context, String key, UserManager.PopupClickCallback popupClickCallback) {
        showPopup(context, key, false, null, popupClickCallback);
        return true;
    }

    public void showPopup(Context context, String key, boolean useConditions, NitroDialog.ButtonOrientation buttonsOrientation, @Nullable Library.ClickCallback callback, UserManager.PopupClickCallback popupClickCallback) {
        showPopup(context, key, useConditions, buttonsOrientation, null, callback, popupClickCallback, getPopupConfigurations(key));
    }

    public void showPopup(Context context, String key, boolean useConditions, NitroDialog.ButtonOrientation buttonsOrientation, @Nullable Library.ClickCallback callback, UserManager.PopupClickCallback popupClickCallback, HashMap popupConfig) {
        showPopup(context, key, useConditions, buttonsOrientation, null, callback, popupClickCallback, popupConfig);
    }

    public void showPopup(Context context, String key, boolean useConditions, NitroDialog.ButtonOrientation buttonsOrientation, Library.ActionCallback callback, @Nullable Library.ClickCallback clickCallback, UserManager.PopupClickCallback popupClickCallback, HashMap popupConfig) {
        showPopup(context, key, useConditions, buttonsOrientation, callback, clickCallback, popupClickCallback, popupConfig, true);
    }

    public void showPopup(Context context, String key, boolean useConditions, NitroDialog.ButtonOrientation buttonsOrientation, Library.ActionCallback actionCallback, @Nullable Library.ClickCallback clickCallback, UserManager.PopupClickCallback popupClickCallback, HashMap popupConfig, boolean dismissOnPositiveButtonClicked) {
        // A null config releases the click callback and shows nothing.
        if (popupConfig == null) {
            Utils.notifyClickCallback(clickCallback);
            return;
        }

        // With conditions the popup goes through the count, time and delay checks, and the click
        // callback is released right away rather than after a tap.
        if (useConditions) {
            checkPopupConfiguration(context, key, buttonsOrientation, popupConfig, popupClickCallback);
            Utils.notifyClickCallback(clickCallback);
            return;
        }

        // Without conditions the popup is displayed now and the click callback is released after
        // it is shown, not when the user taps.
        displayPopup(context, key, popupConfig, buttonsOrientation, popupClickCallback, actionCallback, dismissOnPositiveButtonClicked);
        Utils.notifyClickCallback(clickCallback);
    }

    /**
     * Shorthand overloads: no action callback, dismissal on the positive button.
     */
    private void displayPopup(final Context context, final String key, HashMap popupConfig, NitroDialog.ButtonOrientation buttonsOrientation, UserManager.PopupClickCallback popupClickCallback) {
        displayPopup(context, key, popupConfig, buttonsOrientation, popupClickCallback, null);
    }

    private void displayPopup(final Context context, final String key, HashMap popupConfig, NitroDialog.ButtonOrientation buttonsOrientation, UserManager.PopupClickCallback popupClickCallback, Library.ActionCallback actionCallback) {
        displayPopup(context, key, popupConfig, buttonsOrientation, popupClickCallback, actionCallback, true);
    }

    private void displayPopup(final Context context, final String key, HashMap popupConfig, NitroDialog.ButtonOrientation buttonsOrientation, UserManager.PopupClickCallback popupClickCallback, Library.ActionCallback actionCallback, boolean dismissOnPositiveButtonClicked) {
        if (popupConfig != null) {
            // Writes the key into the config so the builder's setPopupKey and onPopupDismissed can
            // read it.
            popupConfig.put(POPUP_KEY, key);
        }

        buildPopup(context, popupConfig, buttonsOrientation, actionCallback)
                .setDelegate((dialog, button, actions, callback) -> {
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The positive button's actions are stored in the config, and the
                            // whole config is passed to the reflective handler.
                            popupConfig.put(ACTIONS, actions);
                            invokeMethodForPopup(context, key, POSITIVE_BUTTON_CLICK, popupConfig);
                            if (popupClickCallback != null) {
                                popupClickCallback.onPositiveButtonClick(dialog);
                            }
                            // Some callers keep the dialog open after a positive click, e.g.
                            // showRateTheAppPopup passes dismissOnPositiveButtonClicked through
                            // checkTimeDelay.
                            if (dismissOnPositiveButtonClicked) {
                                dialog.dismiss();
                            }
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Unlike the positive path, the negative handler receives the raw
                            // actions rather than the config.
                            invokeMethodForPopup(context, key, NEGATIVE_BUTTON_CLICK, actions);
                            // Mark popup as dismissed
                            ApplicationManager.onPopupDismissed(popupConfig);
                            if (popupClickCallback != null) {
                                popupClickCallback.onNegativeButtonClick(dialog);
                            }
                            dialog.dismiss();
                            break;
                        case NitroDialog.BUTTON_LINK: // link click
                            // The link's query parameters drive rendering through clickUrl. A link
                            // whose query holds closeDialog=true also closes the popup.
                            HashMap<String, Object> queryParams = Utils.getUrlParams(String.valueOf(actions));
                            ApplicationManager.renderStructureUsingClickUrl(context, queryParams, null, "clickUrl");
                            // Following a link from the GDPR popup counts as having seen it.
                            if (key.equals(GDPR_POPUP)) {
                                NitroApplication.getInstance().getSettingsManager().gdprPopupWasShown.setValue(true);
                            }
                            if (Utils.isTrue(queryParams.get(CLOSE_DIALOG_AFTER_LINK_CLICK))) {
                                // cancel rather than dismiss, so any cancel listener on the dialog
                                // also fires.
                                dialog.cancel();
                            }
                            if (callback != null) {
                                callback.isFinished();
                            }
                            break;
                    }
                    LoggerManager.debug("Clicked button: " + button + " URL: " + actions);
                }).show();

        // Tracking runs once the popup has been shown, only when the config has a trackingConfig.
        if (popupConfig != null && popupConfig.containsKey("trackingConfig")) {
            Renderable.track((HashMap) popupConfig.get("trackingConfig"));
        }

        // Set show popup flag to false:
        try {
            // Clears the matching show flag on the settings manager by reflection, e.g.
            // "gdprPopup" becomes property "showGdprPopup". Keys without such a property only log
            // a warning.
            Property flag = (Property) Utils.getPropertyFromObject(NitroApplication.getInstance().getSettingsManager(),
                    "show" + key.substring(0, 1).toUpperCase() + key.substring(1));
            flag.setValue(false);
        } catch (Exception e) {
            LoggerManager.warn("Failed to get the reflected fields %s", e.toString());
        }

    }

    /**
     * Builder without an action callback.
     */
    public NitroDialogBuilder buildPopup(Context context, HashMap popupConfig, NitroDialog.ButtonOrientation buttonsOrientation) {
        return buildPopup(context, popupConfig, buttonsOrientation, null);
    }

    public NitroDialogBuilder buildPopup(Context context, HashMap popupConfig, NitroDialog.ButtonOrientation buttonsOrientation, Library.ActionCallback actionCallback) {
        // Maps config keys directly onto builder options. Text fields pass through
        // Utils.getLocalizedString, and most others are cast to String, so a config value of
        // another type throws ClassCastException.
        NitroDialogBuilder popupBuilder = new NitroDialogBuilder(context)
                .setPopupKey(Utils.getLocalizedString(popupConfig.get("popupKey")))
                .setTitle(Utils.getLocalizedString(popupConfig.get("title")))
                .setTitleGravity((String) popupConfig.get("titleGravity"))
                .setTitleSize((String) popupConfig.get("titleSize"))
                .setPaddingLeft((String) popupConfig.get("paddingLeft"))
                .setPaddingRight((String) popupConfig.get("paddingRight"))
                .setPaddingTop((String) popupConfig.get("paddingTop"))
                .setBodyHTML((String) popupConfig.get("bodyHTML"))
                .setPaddingBottom((String) popupConfig.get("paddingBottom"))
                .setTitleIcon((String) popupConfig.get("titleIcon"))
                .setBackground((String) popupConfig.get("background"))
                .setPositiveButtonBackground((String) popupConfig.get("positiveButtonBackground"))
                .setContentBackground((String) popupConfig.get("contentBackground"))
                .setHeader(Utils.getLocalizedString(popupConfig.get("header")))
                .setImageWidth((String) popupConfig.get("imageWidth"))
                .setImageHeight((String) popupConfig.get("imageHeight"))
                .setShouldChangeImageSizeInUrl(Utils.getBooleanValue(popupConfig.get("shouldChangeImageSizeInUrl"), false))
                .setImageScaleType((String) popupConfig.get("imageScaleType"))
                .setImageURL((String) popupConfig.get("imageUrl"))
                .setImageAlias((String) popupConfig.get("imageAlias"))
                .setButton(Utils.getLocalizedString(popupConfig.get("positiveButtonText")), DialogInterface.BUTTON_POSITIVE)
                .setButton(Utils.getLocalizedString(popupConfig.get("negativeButtonText")), DialogInterface.BUTTON_NEGATIVE)
                .setButtonOrientation(popupConfig.containsKey("buttonsOrientation") ? NitroDialog.ButtonOrientation.getOrientation((String) popupConfig.get("buttonsOrientation")) : buttonsOrientation)
                .setDialogFooter(Utils.getLocalizedString(popupConfig.get("dialogFooter")), NitroDialogBuilder.ContentType.HTML)
                .setMessage(Utils.getLocalizedString(popupConfig.get("description")), NitroDialogBuilder.ContentType.HTML)
                .setMessageBackgroundEnabled(Utils.getBooleanValue((String) popupConfig.get("messageBackgroundEnabled"), true))
                .setFooters((List) popupConfig.get("footers"))
                .setIsVoucher(popupConfig.get("isVoucher") != null && (Boolean) popupConfig.get("isVoucher"))
                .setVoucherTextInputHint((String) popupConfig.get("voucherTextInputHint"))
                .setCancelable(!popupConfig.containsKey("cancelable") || Boolean.valueOf(String.valueOf(popupConfig.get("cancelable"))))
                .setFullScreen(Utils.getBooleanValue(popupConfig.get("fullScreen"), false))
                .setActionCallback(actionCallback)
                .setTheme(popupConfig.containsKey("theme") ? Integer.valueOf(Utils.getStyleIdByName((String) popupConfig.get("theme"))) : null)
                .setLayoutName((String) popupConfig.get("layoutName"));

        // A structureId switches the popup to the dynamically rendered layout for that structure.
        if (popupConfig.containsKey("structureId")) {
            popupBuilder
                    .setDialogType("dialog_layout_dynamic_render")
                    .setStructureId(String.valueOf(popupConfig.get("structureId")));
        }

        if (popupConfig.containsKey("windowRatio")) {
            popupBuilder.setWindowRatio(String.valueOf(popupConfig.get("windowRatio")));
        }

        return popupBuilder;
    }

    public void showActivationPopup(Context context, String targetSubscriptionTypeId, ActivationPopupClickCallback activationPopupClickCallback) {
        // Without a target type this falls back to the plain activation popup.
        if (TextUtils.isEmpty(targetSubscriptionTypeId)) {
            showActivationPopup(context, activationPopupClickCallback);
            return;
        }

        SettingsManager settingsManager = NitroApplication.getInstance().getSettingsManager();
        HashMap<String, HashMap<String, Object>> userSubscriptions = settingsManager.subscriptions.value();
        HashMap<String, HashMap<String, Object>> subscriptionTypes = settingsManager.subscriptionTypes.value();

        // Looks first among the user's subscriptions for one whose typeId matches, then among the
        // purchasable types keyed by id.
        HashMap<String, Object> targetSubscription = Utils.findFirst(userSubscriptions.values(),
                subscription -> Objects.equals(subscription.get("typeId"), targetSubscriptionTypeId));

        // If subscription not found in user's subscriptions, try using subscription types
        if (targetSubscription == null && !Utils.isNullOrEmpty(subscriptionTypes) && subscriptionTypes.containsKey(targetSubscriptionTypeId)) {
            targetSubscription = subscriptionTypes.get(targetSubscriptionTypeId);
        }

        // If subscription not found in user's subscriptions or subscription types, simply show activationPopup
        if (targetSubscription == null) {
            showActivationPopup(context, activationPopupClickCallback);
            return;
        }

        HashMap popupConfig = getPopupConfigurations("activationPopup");
        // A missing activationPopup config returns silently, without showing anything or calling
        // the callback.
        if (popupConfig == null) {
            return;
        }
        List<HashMap> subscriptionData = (List<HashMap>) popupConfig.get("subscriptionData");
        if (subscriptionData == null) {
            showActivationPopup(context, activationPopupClickCallback);
            return;
        }
        String descriptionTemplate = Utils.getLocalizedString((String) popupConfig.get("description"));

        // Sort the subscription data by the order value
        Collections.sort(subscriptionData, (map1, map2) -> {
            Integer order1 = (Integer) map1.get("order");
            Integer order2 = (Integer) map2.get("order");

            return (order1 == null || order2 == null) ? 0 : order1.compareTo(order2);
        });

        // Populate the descriptionTemplate points with values from subscription
        List<String> descriptionParams = new LinkedList<>();
        // Builds format arguments in sorted order. "contingentAmount" is computed from the app's
        // contingent content types and every other attribute is read from the subscription. For
        // example, entries ordered contingentAmount then name with description "Get %s games with
        // %s" produce the amount first and the name second. A missing attribute becomes "null".
        for (HashMap attributeMap : subscriptionData) {
            String attributeName = (String) attributeMap.get("attribute");

            if ("contingentAmount".equals(attributeName)) {
                descriptionParams.add(String.valueOf(
                        Subscription.getContingentsAmount(targetSubscription, NitroApplication.getInstance().getApplicationManager().getAppContingentContentTypes())));
            } else {
                descriptionParams.add(String.valueOf(targetSubscription.get(attributeName)));
            }
        }

        String[] descriptionParamsArray = new String[descriptionParams.size()];
        descriptionParams.toArray(descriptionParamsArray);

        // The description is replaced in a shallow copy so the stored template stays intact for
        // the next call.
        HashMap modifiedPopupConfig = new HashMap(popupConfig);
        modifiedPopupConfig.put("description", String.format(descriptionTemplate, descriptionParamsArray));

        NitroApplication.getInstance().getAnalyticsManager().trackSubscriptionActivationPage();
        NitroApplication.getInstance().getUserManager().showPopup(context, "activationPopup", false,
                NitroDialog.ButtonOrientation.HORIZONTAL, null,
                new PopupClickCallback() {
                    @Override
                    public void onPositiveButtonClick(NitroDialog dialog) {
                        if (activationPopupClickCallback != null) {
                            activationPopupClickCallback.onPopupClicked();
                        }
                    }

                    @Override
                    public void onNegativeButtonClick(NitroDialog dialog) {
                        if (activationPopupClickCallback != null) {
                            activationPopupClickCallback.onPopupClicked();
                        }
                    }
                }, modifiedPopupConfig);
    }

    /**
     * Plain activation popup; both buttons only call onPopupClicked.
     */
    public void showActivationPopup(Context context, ActivationPopupClickCallback activationPopupClickCallback) {
        NitroApplication.getInstance().getAnalyticsManager().trackSubscriptionActivationPage();
        NitroApplication.getInstance().getUserManager().showPopup(context, "activationPopup", false,
                NitroDialog.ButtonOrientation.HORIZONTAL, null,
                new PopupClickCallback() {
                    @Override
                    public void onPositiveButtonClick(NitroDialog dialog) {
                        if (activationPopupClickCallback != null) {
                            activationPopupClickCallback.onPopupClicked();
                        }
                    }

                    @Override
                    public void onNegativeButtonClick(NitroDialog dialog) {
                        if (activationPopupClickCallback != null) {
                            activationPopupClickCallback.onPopupClicked();
                        }
                    }
                });
    }

    /**
     * The positive button also records that the unknown-sources guide was shown, but only when a
     * callback was given.
     */
    public void showSubscriptionActivatedGuidePopup(Context context, ActivationPopupClickCallback activationPopupClickCallback) {
        showPopup(context, "subscriptionActivatedGuidePopup", false,
                NitroDialog.ButtonOrientation.HORIZONTAL, null,
                new PopupClickCallback() {
                    @Override
                    public void onPositiveButtonClick(NitroDialog dialog) {
                        if (activationPopupClickCallback != null) {
                            activationPopupClickCallback.onPopupClicked();
                            // mark the unknown sources guide as shown
                            NitroApplication.getInstance().getSettingsManager().unknownSourcesPopupWasShown.setValue(true);
                        }
                    }

                    @Override
                    public void onNegativeButtonClick(NitroDialog dialog) {
                        if (activationPopupClickCallback != null) {
                            activationPopupClickCallback.onPopupClicked();
                        }
                    }
                });
    }

    /**
     * Same guide marking as the activated-guide popup on positive. The negative button also resets
     * the article's state.
     */
    public void showHowToInstallGuidePopup(Context context, HashMap<String, Object> articleData, ActivationPopupClickCallback activationPopupClickCallback) {
        showPopup(context, "howToInstallGuidePopup", false, NitroDialog.ButtonOrientation.HORIZONTAL, null, new PopupClickCallback() {
            @Override
            public void onPositiveButtonClick(NitroDialog dialog) {
                if (activationPopupClickCallback != null) {
                    activationPopupClickCallback.onPopupClicked();
                    // mark the unknown sources guide as shown
                    NitroApplication.getInstance().getSettingsManager().unknownSourcesPopupWasShown.setValue(true);
                }
            }

            @Override
            public void onNegativeButtonClick(NitroDialog dialog) {
                // The article state is stored in articleData as a number or its text. A PURCHASING
                // article has its operation cancelled; any other state is re-applied and the
                // dialog closed.
                int articleState = Integer.parseInt(String.valueOf(articleData.get("articleState")));
                if (ArticleState.checkCurrentState(articleState, ArticleState.PURCHASING)) {
                    Library.getStateManager().cancelOperation(articleData, articleState);
                } else {
                    Library.getStateManager().updateArticleState(articleData, articleState);
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Voucher activation popup; both buttons only call onPopupClicked.
     */
    public void showVoucherActivationPopup(Context context, ActivationPopupClickCallback activationPopupClickCallback) {
        showPopup(context, "voucherActivationPopup", false, NitroDialog.ButtonOrientation.HORIZONTAL, null, new PopupClickCallback() {
            @Override
            public void onPositiveButtonClick(NitroDialog dialog) {
                if (activationPopupClickCallback != null) {
                    activationPopupClickCallback.onPopupClicked();
                }
            }

            @Override
            public void onNegativeButtonClick(NitroDialog dialog) {
                if (activationPopupClickCallback != null) {
                    activationPopupClickCallback.onPopupClicked();
                }
            }
        });
    }

    // ============================================= Invoke Popup Methods ========================================================= //

    private void invokeMethodForPopup(Context context, String key, String mode, Object actions) {
        // Builds the handler name from the key with its first letter lowered plus the mode, e.g.
        // "acceptTermsAndConditionsPopup" + "NegativeButtonClick". getMethod finds only public
        // methods with parameters (Context, Object), so renaming such a method or making it
        // non-public silently stops the dispatch, leaving just a debug log.
        String methodName = key.substring(0, 1).toLowerCase() + key.substring(1) + mode;
        try {
            Method method = NitroApplication.getInstance().getUserManager().getClass().getMethod(methodName, Context.class, Object.class);
            method.setAccessible(true);
            method.invoke(this, context, actions);
        } catch (Exception e) {
            LoggerManager.debug("Error method %s not found", methodName);
        }
    }

    // ============================================= Check Popups Conditions ========================================================= //

    private void checkPopupConfiguration(final Context context, final String key, final NitroDialog.ButtonOrientation buttonsOrientation, final HashMap popupConfig, final UserManager.PopupClickCallback popupClickCallback) {
        // Without timesToShow the popup skips the count check and is displayed without
        // incrementing a count.
        if (!popupConfig.containsKey(POPUP_TIMES_TO_SHOW)) {
            checkTimeDelay(context, key, buttonsOrientation, popupConfig, false, popupClickCallback);
            return;
        }

        // Reads the cap, the stored count and the last display time. nextTimeToShow is a gap in
        // hours.
        Integer timesToShow = Integer.valueOf(String.valueOf(popupConfig.get(POPUP_TIMES_TO_SHOW)));
        Integer currentShowedCount = (Integer) SettingsManager.fetchValue(key + POPUP_COUNT_POSTFIX);
        Long timeStamp = System.currentTimeMillis();
        Long lastDateShowed = (Long) SettingsManager.fetchValue(key + POPUP_LAST_DATE_SHOWED_POSTFIX);
        Integer nextTimeToShow = Integer.valueOf(String.valueOf(popupConfig.get(POPUP_NEXT_TIME_TO_SHOW)));

        long hoursMillisecond = TimeUnit.HOURS.toMillis(nextTimeToShow == null ? 0 : nextTimeToShow);
        // With no stored date the popup is due now. Otherwise it is due once the gap has passed:
        // last shown at T with nextTimeToShow 24 means due from T + 86,400,000 ms.
        long nextDateToShow = (lastDateShowed == null) ? timeStamp : lastDateShowed + hoursMillisecond;
        boolean timeToShow = timeStamp >= nextDateToShow;

        // Shows only while the stored count is below the cap, e.g. count 2 with timesToShow 3
        // shows once more, after which the count becomes 3 and stops further displays.
        if (currentShowedCount == null || currentShowedCount < timesToShow) {
            if (timeToShow) {
                checkTimeDelay(context, key, buttonsOrientation, popupConfig, true, popupClickCallback);
            }
        }
    }

    /**
     * With checkScheduled set, a key already waiting on a delay is skipped so repeated triggers
     * queue it only once.
     */
    private void checkTimeDelay(final Context context, final String key, final NitroDialog.ButtonOrientation buttonsOrientation, final HashMap popupConfig, final boolean useConditions, final UserManager.PopupClickCallback popupClickCallback, final boolean checkScheduled) {
        if (checkScheduled) {
            if (!isPopupShowScheduled(key)) {
                checkTimeDelay(context, key, buttonsOrientation, popupConfig, useConditions, popupClickCallback);
            }
        } else {
            checkTimeDelay(context, key, buttonsOrientation, popupConfig, useConditions, popupClickCallback);
        }
    }

    private void checkTimeDelay(final Context context, final String key, final NitroDialog.ButtonOrientation buttonsOrientation, final HashMap popupConfig, final boolean useConditions, final UserManager.PopupClickCallback popupClickCallback) {
        if (popupConfig == null) {
            return;
        }

        // delayDuration is in seconds, e.g. "5" posts after 5000 ms. The no-argument Handler uses
        // the calling thread's Looper, and the key is recorded as scheduled until the post runs.
        if (popupConfig.containsKey(POPUP_DELAY_DURATION)) {
            Handler handler = new Handler();
            handler.postDelayed(() -> displayDelayedPopup(context, key, buttonsOrientation, popupConfig, useConditions, popupClickCallback), TimeUnit.SECONDS.toMillis(Integer.valueOf(String.valueOf(popupConfig.get(POPUP_DELAY_DURATION)))));
            addPopupToScheduledList(key);
        } else {
            displayDelayedPopup(context, key, buttonsOrientation, popupConfig, useConditions, popupClickCallback);
        }
    }

    private void displayDelayedPopup(final Context context, final String key, final NitroDialog.ButtonOrientation buttonsOrientation, final HashMap popupConfig, final boolean useConditions, final UserManager.PopupClickCallback popupClickCallback) {
        // Uses the activity current when it fires rather than the passed context, so a delayed
        // popup appears on whatever screen is showing then.
        displayPopup(NitroApplication.getCurrentActivity(), key, popupConfig, buttonsOrientation, popupClickCallback);
        // Counts and timestamps are recorded only for condition-driven displays. The scheduled
        // entry is removed even when the popup was not delayed.
        if (useConditions) {
            incrementShowCount(key);
        }
        removeFromPopupScheduledList(key);
    }


    // ============================================= Scheduled Popups List ============================================================ //

    private boolean isPopupShowScheduled(String key) {
        // True while at least one delayed display of the key is still waiting.
        return this.scheduledPopupsList.contains(key);
    }

    private void addPopupToScheduledList(String key) {
        this.scheduledPopupsList.add(key);
    }

    private void removeFromPopupScheduledList(String key) {
        this.scheduledPopupsList.remove(key);
    }

    // ============================================= Popup Storage =========================================================================
    public Integer getPopupShowCount(String key) {
        // Null when the popup has never been counted.
        return (Integer) SettingsManager.fetchValue(key + POPUP_COUNT_POSTFIX);
    }

    private void incrementShowCount(String key) {
        // Bumps the count and stores the current time; together they drive the timesToShow and
        // nextTimeToShow checks.
        SettingsManager.incrementValue(key + POPUP_COUNT_POSTFIX);
        SettingsManager.storeValue(key + POPUP_LAST_DATE_SHOWED_POSTFIX, System.currentTimeMillis());
    }

    ///////////////////////////////////////////////////////////////////////////
    // General Popups
    ///////////////////////////////////////////////////////////////////////////

    public void showDeletePersonalisationConfirmationPopup() {
        // The positive click is dispatched by name to
        // deletePersonalisationDataConfirmationPositiveButtonClick.
        showPopup(NitroApplication.getCurrentActivity(), "deletePersonalisationDataConfirmation", false, NitroDialog.ButtonOrientation.HORIZONTAL, null, null);
    }

    public void showLogoutPopup() {
        showPopup(NitroApplication.getCurrentActivity(), "deviceLimitLogoutPopup", false, NitroDialog.ButtonOrientation.HORIZONTAL, null, new PopupClickCallback() {
            @Override
            public void onPositiveButtonClick(NitroDialog dialog) {
                // With device limit enabled the device is deregistered first, and logout happens
                // only if that call succeeds. Otherwise logout is immediate.
                if (Utils.isTrue(NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("enableDeviceLimit", "false"))) {
                    deleteDeviceInfo();
                } else {
                    userLogout();
                }
            }
        });
    }

    /**
     * Reached by name for the key "deviceLimitReachedPopup": signing out on this device.
     */
    public void deviceLimitReachedPopupPositiveButtonClick(Context context, Object actions) {
        showLogoutPopup();
    }

    public void deleteDeviceInfo() {

        // Sends the stored registration uuid, or an empty string when none exists. A non-OK status
        // leaves the user signed in and the uuid stored.
        APIManager.getInstance().performCall("gatewayUserData", "deleteDeviceInfo", (call, response, result, errorBody, httpStatusCode) -> {
            if (APIManager.ApiManagerCallback.isOK(httpStatusCode)) {
                // Remove the stored registration before logout, so logout does not delete it again
                SettingsManager.getSharedPreferences().edit().remove("device_registration_uuid").apply();
                userLogout();
            }
        }, SettingsManager.getSharedPreferences().getString("device_registration_uuid", ""));

    }

    public void showDeviceLimitPopup() {
        // Shown when the activity has no data, no shouldShowDialog entry, or one equal to the
        // string "true" (a Boolean true does not equal it). The activity's flag limits it to once
        // per activity.
        RenderableActivity activity = NitroApplication.getCurrentActivity();
        HashMap data = activity.getData();
        if ((data == null || !data.containsKey("shouldShowDialog") || data.get("shouldShowDialog").equals("true")) &&
                !activity.deviceLimitShown) {
            activity.deviceLimitShown = true;
            activity.drawDeviceLimitPopup();
        }
    }

    public void deletePersonalisationDataConfirmationPositiveButtonClick(final Context context, Object actions) {
        // Success shows the deleted-data popup and failure a generic alert. deletePersonalization
        // reports success only when the response carried headers.
        deletePersonalization(new PersonalizationCallback() {
            @Override
            public void onSucceeded() {
                showPopup(context, "personalisedDataDeleted", false, NitroDialog.ButtonOrientation.HORIZONTAL, null, null);
            }

            @Override
            public void onFailed() {
                DialogUtils.getAlertDialog(NitroApplication.getCurrentActivity(),
                        R.string.generic_error_title, // title
                        R.string.generic_error_message,
                        R.string.positive_button_text) // confirm
                        .show();
            }
        });

    }

    public void optOutPersonalisation(final Context context) {
        // The positive click dispatches to optOutFromPersonalisationPositiveButtonClick, which
        // deactivates with a loader.
        showPopup(context, "optOutFromPersonalisation", false, NitroDialog.ButtonOrientation.HORIZONTAL, null, null);
    }

    public void optOutFromPersonalisationPositiveButtonClick(Context context, Object actions) {
        deactivatePersonalization(true);
    }

    public void optInPersonalisation(final Context context) {
        // The positive click dispatches to optInFromPersonalisationPositiveButtonClick, which
        // activates with a loader.
        showPopup(context, "optInFromPersonalisation", false, NitroDialog.ButtonOrientation.HORIZONTAL, null, null);
    }

    public void optInFromPersonalisationPositiveButtonClick(Context context, Object actions) {
        activatePersonalization(true);
    }

    public void pushNotificationOptIn() {
        // Push opt-in and opt-out are handled by the analytics client. Opt-out takes the (Context,
        // Object) handler signature so a popup can dispatch to it.
        NitroApplication.getInstance().getAnalyticsManager().getAnalyticsClient().pushNotificationOptIn();
    }

    public void pushNotificationOptOut(Context context, Object actions) {
        NitroApplication.getInstance().getAnalyticsManager().getAnalyticsClient().pushNotificationOptOut(context, actions);
    }

    public void acceptTermsAndConditionsPopupPositiveButtonClick(final Context context, Object actions) {
        // Accepting stores the current terms version on the server.
        sendTermsAndConditionsVersion();
    }

    public void acceptTermsAndConditionsPopupNegativeButtonClick(final Context context, Object actions) {
        // Declining opens a non-cancelable follow-up. Cancel runs the version check again, which
        // can show the accept popup again, and unsubscribe leads to the deactivation popup.
        NitroDialogBuilder builder = new NitroDialogBuilder(context)
                .setTitle(LocalizationManager.getInstance().getTranslatedStringById(R.string.termsAndConditionsDeclinedPopup_title))
                .setMessage(LocalizationManager.getInstance().getTranslatedStringById(R.string.termsAndConditionsDeclinedPopup_description), NitroDialogBuilder.ContentType.PLAIN)
                .setButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.termsAndConditionsDeclinedPopup_unsubscribe), DialogInterface.BUTTON_POSITIVE)
                .setButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.dialog_cancel), DialogInterface.BUTTON_NEGATIVE)
                .setButtonOrientation(NitroDialog.ButtonOrientation.HORIZONTAL)
                .setCancelable(false)
                .setDelegate((dialog, button, clickedObject, callback) -> {
                    switch (button) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            checkTermsAndConditionsVersion();
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            dialog.dismiss();
                            showDeactivateSubscriptionPopup(context);
                            break;
                    }
                    if (callback != null) {
                        callback.isFinished();
                    }
                });
        builder.show();
    }

    private void showDeactivateSubscriptionPopup(Context context) {
        // Cancel runs the terms check again. Deactivate calls cancelSubscription for every stored
        // subscription, each with its own loader and refresh.
        NitroDialogBuilder builder = new NitroDialogBuilder(context)
                .setTitle(LocalizationManager.getInstance().getTranslatedStringById(R.string.deactivateSubscriptionPopup_title))
                .setMessage(LocalizationManager.getInstance().getTranslatedStringById(R.string.deactivateSubscriptionPopup_description), NitroDialogBuilder.ContentType.PLAIN)
                .setButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.deactivateSubscriptionPopup_deactivate), DialogInterface.BUTTON_POSITIVE)
                .setButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.dialog_cancel), DialogInterface.BUTTON_NEGATIVE)
                .setButtonOrientation(NitroDialog.ButtonOrientation.HORIZONTAL)
                .setCancelable(false)
                .setDelegate((dialog, button, actions, callback) -> {
                    switch (button) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            checkTermsAndConditionsVersion();
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            dialog.dismiss();
                            for (Map.Entry<String, HashMap<String, Object>> subscriptionEntry : NitroApplication.getInstance().getSettingsManager().subscriptions.value().entrySet()) {
                                cancelSubscription(context, subscriptionEntry.getValue());
                            }
                            break;
                    }
                    if (callback != null) {
                        callback.isFinished();
                    }
                });
        builder.show();
    }

    public void updatePersonalisationStatus(Boolean status) {
        // Routes through confirmation popups whose handlers then show a loader.
        if (status) {
            optInPersonalisation(NitroApplication.getCurrentActivity());
        } else {
            optOutPersonalisation(NitroApplication.getCurrentActivity());
        }
    }


    /**
     * Changes the status directly, without confirmation, loader or error alert.
     */
    public void updatePersonalisationStatusWithoutConfirmation(Boolean status) {
        if (status) {
            activatePersonalization(false);
        } else {
            deactivatePersonalization(false);
        }
    }

    public void fetchPersonalizationStatus() {
        // Sets gdprOptIn from userPersonalisationActive. Failed calls and parse errors leave it
        // unchanged.
        APIManager.getInstance().performCall("gatewayPersonalization", "getPersonalisation", (call, response, result, errorBody, httpStatusCode) -> {
            if (APIManager.ApiManagerCallback.isFailed(httpStatusCode, result)) {
                LoggerManager.debug("cant get the gdpr status: %s", httpStatusCode);
            } else {
                try {
                    HashMap resulMap = Utils.toMap((JsonObject) result);
                    boolean userPersonalisationActive = Utils.isTrue(resulMap.get("userPersonalisationActive"));
                    NitroApplication.getInstance().getSettingsManager().gdprOptIn.setValue(userPersonalisationActive);
                } catch (Exception e) {
                    LoggerManager.warn("Exception while parsing gdpr response: %s", e);
                }
            }
        }, new Object[0]);
    }

    public void deletePersonalization(PersonalizationCallback deletePersonalizationCallback) {
        // The loader is always shown here. Success is reported only if updateTokensFromHeaders
        // returns true, so a response without headers reports neither success nor failure.
        final Dialog dialog = showLoadingDialog(true);
        APIManager.getInstance().performCall("gatewayPersonalization", "deletePersonalization", (call, response, result, errorBody, httpStatusCode) -> {
            if (dialog != null) {
                dialog.dismiss();
            }
            if (APIManager.ApiManagerCallback.isFailed(httpStatusCode)) {
                if (deletePersonalizationCallback != null)
                    deletePersonalizationCallback.onFailed();
                LoggerManager.debug("cant delete Personalization: %s", httpStatusCode);
            } else {
                boolean isTokensUpdated = updateTokensFromHeaders(response);
                if (isTokensUpdated && deletePersonalizationCallback != null)
                    deletePersonalizationCallback.onSucceeded();
            }
        }, new Object[0]);
    }

    public void activatePersonalization(boolean showLoading) {
        final Dialog dialog = showLoadingDialog(showLoading);
        // Sends true. The loader and the error alert appear only when showLoading is set. Success
        // stores the opt-in and any new tokens from the response headers.
        APIManager.getInstance().performCall("gatewayPersonalization", "putPersonalisation", (call, response, result, errorBody, httpStatusCode) -> {
            if (showLoading && dialog != null) {
                dialog.dismiss();
            }
            if (APIManager.ApiManagerCallback.isFailed(httpStatusCode)) {
                LoggerManager.debug("cant Activate Personalization: %s", httpStatusCode);
                if (showLoading) {
                    DialogUtils.getAlertDialog(NitroApplication.getCurrentActivity(),
                            R.string.generic_error_title, // title
                            R.string.failed_to_activate_personalisation_status,
                            R.string.positive_button_text) // confirm
                            .show();
                }
            } else {
                NitroApplication.getInstance().getSettingsManager().gdprOptIn.setValue(true);
                updateTokensFromHeaders(response);
            }
        }, true);
    }

    private Dialog showLoadingDialog(boolean showLoading) {
        // The dialog is always created but shown only on request. Callers dismiss it only when
        // they asked to show it.
        Dialog dialog = DialogUtils.getLoadingDialog(NitroApplication.getCurrentActivity(), LocalizationManager.getInstance().getTranslatedStringById(R.string.loading), false);
        if (showLoading && dialog != null) {
            dialog.show();
        }
        return dialog;
    }


    public void deactivatePersonalization(boolean showLoading) {
        final Dialog dialog = showLoadingDialog(showLoading);
        // Mirror of activatePersonalization that sends false and stores the opt-out.
        APIManager.getInstance().performCall("gatewayPersonalization", "putPersonalisation", (call, response, result, errorBody, httpStatusCode) -> {
            if (showLoading && dialog != null) {
                dialog.dismiss();
            }
            if (APIManager.ApiManagerCallback.isFailed(httpStatusCode)) {
                LoggerManager.debug("cant Deactivate  Personalization: %s", httpStatusCode);
                if (showLoading) {
                    DialogUtils.getAlertDialog(NitroApplication.getCurrentActivity(),
                            R.string.generic_error_title, // title
                            R.string.failed_to_deactivate_personalisation_status,
                            R.string.positive_button_text) // confirm
                            .show();
                }

            } else {
                NitroApplication.getInstance().getSettingsManager().gdprOptIn.setValue(false);
                updateTokensFromHeaders(response);
            }
        }, false);
    }

    private boolean updateTokensFromHeaders(HashMap<String, String> headers) {
        // Replaces each token found in the response headers. It returns true for any non-empty
        // header map, even when neither token header is present.
        if (headers == null || headers.isEmpty()) {
            return false;
        }
        final String USER_TOKEN = "X-MM-UPDATE-USERTOKEN";
        final String REFRESH_TOKEN = "X-MM-UPDATE-REFRESHTOKEN";

        if (headers.containsKey(USER_TOKEN)) {
            NitroApplication.getInstance().getSettingsManager().accessToken.setValue(headers.get(USER_TOKEN));
        }

        if (headers.containsKey(REFRESH_TOKEN)) {
            NitroApplication.getInstance().getSettingsManager().refreshToken.setValue(headers.get(REFRESH_TOKEN));
        }
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////
    // For Entitlement access error messages
    ///////////////////////////////////////////////////////////////////////////

    public static String getConsumerErrorMessage(String paymentStatus) {
        // Looks up the resource named "consumerDescription_" plus the code, e.g. "CAPTURE_FAILED"
        // gives "consumerDescription_CAPTURE_FAILED", and a null code gives
        // "consumerDescription_null". When no text is found the internal-server-error resource is
        // used. The result then goes through getTranslatedStringByName.
        String consumerMessage = Utils.getStringResourceByName(ConsumerDescriptionResourceName.DEFINED_Message.getResourceName() + paymentStatus);

        if (TextUtils.isEmpty(consumerMessage)) {
            // No message defined for this code, fall back to the generic message
            consumerMessage = Utils.getStringResourceByName(ConsumerDescriptionResourceName.GENERIC.getResourceName());
        }

        return LocalizationManager.getInstance().getTranslatedStringByName(consumerMessage);
    }

    /**
     * Device id lookup is delegated to the flavor delegate.
     */
    public void getDeviceId(final OperationCallback operationCallback) {
        NitroApplication.getInstance().getFlavorDelegate().getDeviceId(operationCallback);
    }

    public void checkTermsAndConditionsVersion() {

        // The check runs only when the client config enables it; the default comes from a boolean
        // resource.
        if (!Utils.isTrue(NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig(CONFIG_CHECK_TERMS_AND_CONDITIONS, String.valueOf(NitroApplication.getInstance().getResources().getBoolean(R.bool.default_check_terms_and_conditions))))) {
            return;
        }

        APIManager.getInstance().performCall("gatewayGames", "getUserData", (call, response, result, errorBody, httpStatusCode) -> {
            if (APIManager.ApiManagerCallback.isOK(httpStatusCode)) {
                LoggerManager.debug("checkTermsAndConditionsVersion successful with httpStatusCode %1$s, result %2$s", httpStatusCode, result != null ? result.toString() : "");
                if (result == null) {
                    return;
                }

                // An array instead of an object is treated as no stored acceptance and shows the
                // accept popup.
                if (result instanceof JsonArray) {
                    showAcceptTermsAndConditionsPopup();
                    return;
                }

                String userAcceptedVersionString = Utils.getValueByKey(Utils.toMap((JsonObject) result), TERMS_AND_CONDITIONS_ACCEPTED_VERSION);
                // A missing accepted version or a missing current version ends the check without
                // showing anything.
                if (TextUtils.isEmpty(userAcceptedVersionString)) {
                    return;
                }

                int userAcceptedVersion = Integer.valueOf(userAcceptedVersionString);


                String currentVersionString = NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig(TERMS_AND_CONDITIONS_CURRENT_VERSION);
                if (TextUtils.isEmpty(currentVersionString)) {
                    return;
                }

                int currentVersion = Integer.valueOf(currentVersionString);

                // The popup appears only when the configured version is newer: accepted "2" with
                // current "3" shows it, while equal versions do not.
                if (currentVersion > userAcceptedVersion) {
                    showAcceptTermsAndConditionsPopup();
                }
            } else if (APIManager.ApiManagerCallback.isNotFound(httpStatusCode)) {
                LoggerManager.debug("checkTermsAndConditionsVersion failed with httpStatusCode %1$s, result %2$s", httpStatusCode, result != null ? result.toString() : "");
                showAcceptTermsAndConditionsPopup();
            } else {
                LoggerManager.debug("checkTermsAndConditionsVersion failed with httpStatusCode %1$s, result %2$s", httpStatusCode, result != null ? result.toString() : "");
            }
        });
    }

    public void sendTermsAndConditionsVersion() {
        // Without a configured current version nothing is sent. The server's answer is only
        // logged.
        String currentVersionString = NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig(TERMS_AND_CONDITIONS_CURRENT_VERSION);
        if (TextUtils.isEmpty(currentVersionString)) {
            return;
        }

        int currentVersion = Integer.valueOf(currentVersionString);

        HashMap tc = new HashMap();
        tc.put(TERMS_AND_CONDITIONS_ACCEPTED_VERSION, currentVersion);

        HashMap params = new HashMap();
        params.put(TERMS_AND_CONDITIONS, tc);

        APIManager.getInstance().performCall("gatewayGames", "putUserData", (call, response, result, errorBody, httpStatusCode) -> {
            if (APIManager.ApiManagerCallback.isOK(httpStatusCode)) {
                LoggerManager.debug("sendTermsAndConditionsVersion successful with httpStatusCode %1$s, result %2$s", httpStatusCode, result != null ? result.toString() : "");
            } else {
                LoggerManager.debug("sendTermsAndConditionsVersion failed with httpStatusCode %1$s, result %2$s", httpStatusCode, result != null ? result.toString() : "");
            }
        }, params);
    }

    private void showAcceptTermsAndConditionsPopup() {
        // useConditions is true, so timesToShow and the delay settings in the popup config limit
        // how often this appears.
        showPopup(NitroApplication.getCurrentActivity(), "acceptTermsAndConditionsPopup", true, NitroDialog.ButtonOrientation.HORIZONTAL, null, null);
    }

    public void setSubscriptionCancelButton(Button cancelButton, HashMap subscription) {
        // Tagged or pending subscriptions keep the button only for in-app billing with a
        // cancellation tag, which opens the store management screen. Otherwise it is hidden.
        if (Utils.isTrue(subscription.get(TAGGED_FOR_CANCELLATION)) || SUBSCRIPTION_STATUS_PENDING.equals(subscription.get(UserManager.SUBSCRIPTION_SUB_STATE))) {
            if (NitroApplication.getInstance().getApplicationManager().inAppBillingFlowEnabled() && Utils.isTrue(subscription.get(TAGGED_FOR_CANCELLATION))) {
                cancelButton.setOnClickListener(v -> Library.handleClick(v.getContext(), "my_subscriptions_manage_iap_subscription", cancelButton, subscription));
                cancelButton.setVisibility(View.VISIBLE);
            } else {
                cancelButton.setVisibility(View.GONE);
            }
        } else {
            // Active subscriptions always show the button, opening store management under in-app
            // billing and the cancel action otherwise.
            if (NitroApplication.getInstance().getApplicationManager().inAppBillingFlowEnabled()) {
                cancelButton.setOnClickListener(v -> Library.handleClick(v.getContext(), "my_subscriptions_manage_iap_subscription", cancelButton, subscription));
            } else {
                cancelButton.setOnClickListener(v -> Library.handleClick(v.getContext(), "my_subscriptions_cancel_subscription", cancelButton, subscription));
            }
            cancelButton.setVisibility(View.VISIBLE);
        }

        // An empty subscription map keeps whatever listener was set above.
        if (subscription.keySet().isEmpty()) {
            return;
        }

        // A platform other than GOOGLE replaces the click with a different-platform error without
        // changing visibility. For example {"platform-Type":"APPLE"} with an active state shows
        // the button, and tapping it shows that error.
        if (subscription.containsKey(PLATFORM_TYPE) && !PLATFORM_GOOGLE.equals(String.valueOf(subscription.get(PLATFORM_TYPE)))) {
            cancelButton.setOnClickListener(v ->
                    DialogUtils.showAlertDialog(
                            NitroApplication.getCurrentActivity(),
                            R.string.active_subscription_deactivate_different_platform_error_title,
                            R.string.active_subscription_deactivate_different_platform_error));
        }
    }

    public void changeLanguage() {
        // Tracks the overlay and shows the language popup without conditions.
        NitroApplication.getInstance().getAnalyticsManager().trackPageEvent("Settings", "Language Overlay");
        showPopup(NitroApplication.getCurrentActivity(), "changeLanguagePopup");
    }

    public void openPasscodeSettings() {
        // An OK passcodeIsSet status means a passcode exists and the change popup opens. Any other
        // status, including errors, opens the setup popup.
        APIManager.getInstance().performCall("gatewayUserData", "passcodeIsSet", (call, response, result, errorBody, httpStatusCode) -> {
            if (APIManager.ApiManagerCallback.isOK(httpStatusCode)) {
                changePasscodePopup();
            } else {
                setupPasscodePopup();
            }
        }, new Object[0]);
    }

    public void setupPasscodePopup() {
        NitroApplication.getInstance().getAnalyticsManager().trackPageEvent("Settings", "Create New Passcode Overlay");
        showPopup(NitroApplication.getCurrentActivity(), "setupPasscodePopup");
    }

    public void verifyPasscodePopup(Library.ActionCallback actionCallback) {
        NitroApplication.getInstance().getAnalyticsManager().trackPageEvent("Settings", "Passcode Overlay");
        // The action callback goes to the popup builder, so the verify popup can finish the
        // pending action.
        showPopup(NitroApplication.getCurrentAppcompatActivity(), "verifyPasscodePopup", actionCallback);
    }

    public void changePasscodePopup() {
        NitroApplication.getInstance().getAnalyticsManager().trackPageEvent("Settings", "Change Passcode Overlay");
        showPopup(NitroApplication.getCurrentActivity(), "changePasscodePopup");
    }

    public void requirePasscode(final Library.ActionCallback actionCallback) {
        APIManager.getInstance().performCall("gatewayUserData", "passcodeIsSet", (call, response, result, errorBody, httpStatusCode) -> {
            // Without an OK status the action continues as allowed, so a failed check does not
            // block it.
            if (APIManager.ApiManagerCallback.isOK(httpStatusCode)) {
                verifyPasscodePopup(actionCallback);
            } else {
                actionCallback.onActionFinished(true);
            }
        }, new Object[0]);
    }

    public void fetchImagesLookupTable(String structureId, Library.ActionCallback actionCallback) {
        APIManager.getInstance().performCall("structure", "structure", (call, response, result, errorBody, httpStatusCode) -> {
            // Stores the structure's "substructure" array as the images list and reports success.
            // A non-200 status or null result reports false.
            if (httpStatusCode == 200 && result != null) {
                JsonArray imagesJson = (JsonArray) Utils.getObjectForKeyPath((JsonObject) result, "substructure");
                LoggerManager.debug("Images list: $imagesJson");
                NitroApplication.getInstance().getSettingsManager().images.setValue((List) Utils.toList(imagesJson));
                if (actionCallback != null) {
                    actionCallback.onActionFinished(true);
                }
            } else if (actionCallback != null) {
                actionCallback.onActionFinished(false);
            }
        }, Utils.getStructureUrl(structureId), false,
                APIManager.getCustomParamsForService("structure", new HashMap<String, String>() {
                    {
                        // Asks the structure service to skip its cache for this lookup.
                        put("omitCache", "true");
                    }
                }));
    }

    ///////////////////////////////////////////////////////////////////////////
    // Types
    ///////////////////////////////////////////////////////////////////////////

    public enum PaymentMethod {
        /**
         * Each constant carries its lower-case identifier as used in subscription data, e.g.
         * IN_APP carries "in_app".
         */
        LCM("lcm"),
        IN_APP("in_app");

        private String resourceName;

        PaymentMethod(String resourceName) {
            this.resourceName = resourceName;
        }

        /**
         * Matches the lower-case identifier and falls back to LCM for unknown text or null.
         * "in_app" gives IN_APP and "paypal" gives LCM.
         */
        public static PaymentMethod valueOfIfKnown(String name) {
            for (PaymentMethod paymentMethod : PaymentMethod.values()) {
                if (paymentMethod.resourceName.equals(name)) {
                    return paymentMethod;
                }
            }
            return LCM;
        }

        /**
         * Matches the constant name itself: "IN_APP" works, "in_app" throws
         * IllegalArgumentException and null returns null.
         */
        public static PaymentMethod valueOfSafe(String value) {
            return (value == null) ? null : PaymentMethod.valueOf(value);
        }
    }

    /**
     * Resource names for consumer messages. DEFINED_Message is a prefix that
     * getConsumerErrorMessage completes with a status code.
     */
    public enum ConsumerDescriptionResourceName {
        DEFINED_Message("consumerDescription_"),
        SUBSCRIPTION_TYPE_NOT_FOUND("consumerDescription_SUBSCRIPTION_TYPE_NOT_FOUND"),
        GENERIC("consumerDescription_INTERNAL_SERVER_ERROR");

        private String resourceName;

        ConsumerDescriptionResourceName(String resourceName) {
            this.resourceName = resourceName;
        }

        public String getResourceName() {
            return resourceName;
        }
    }

    /**
     * Called on both buttons of the activation and guide popups.
     */
    public interface ActivationPopupClickCallback {
        void onPopupClicked();
    }

    /**
     * Outcome of deletePersonalization.
     */
    public interface PersonalizationCallback {
        void onSucceeded();

        void onFailed();
    }

    /**
     * Notified after purchasable subscription types are stored successfully.
     */
    public interface SubscriptionTypesListener {
        void notifyRequestFinishedWithResult();
    }

    /**
     * onCancelled is optional. purchaseStatus is null for in-app verification and the payment
     * status or web status otherwise.
     */
    public interface SubscribeCallback {
        default void onCancelled() {
        }

        void onLoginFailed(String error);

        void onSubscribeFailed(String error);

        void onSubscribeSucceeded(@Nullable String purchaseIdentifier, @Nullable String purchaseStatus);
    }

    /**
     * Both buttons default to no-ops so callers override only the one they need.
     */
    public interface PopupClickCallback {
        default void onPositiveButtonClick(NitroDialog dialog) {
        }

        default void onNegativeButtonClick(NitroDialog dialog) {
        }
    }
}
