/*
 * Runs the startup chain shown behind the splash layout. After the flavor delegate's splash hook
 * and an optional root check, it asks the "police" service for version information and may offer
 * an update by link, by store, or by downloading and installing an APK. It then loads subscription
 * types, the device id, the structure config and the images lookup table before a delayed move to
 * MainActivity. appInformation carries the update response through every update step, and
 * downloadDialog is shared between the download, its cancel listener and EventBus progress events.
 * Failed network steps open NetworkErrorActivity and finish this screen.
 */
package com.quaravex.gamesshop.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quaravex.gamesshop.R;
import com.quaravex.gamesshop.managers.GamesAnalyticsManager;
import com.quaravex.gamesshop.managers.GamesApplicationManager;
import com.quaravex.gamesshop.managers.GamesSettingsManager;
import com.quaravex.gamesshop.managers.GamesUserManager;
import com.quaravex.nitro.ArticleState;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.download.DownloadRequest;
import com.quaravex.nitro.download.FileDownloadingProgressEvent;
import com.quaravex.nitro.installermanager.InstallerManager;
import com.quaravex.nitro.managers.ApplicationManager;
import com.quaravex.nitro.managers.DataManager;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.managers.UserManager;
import com.quaravex.nitro.templates.RenderableActivity;
import com.quaravex.nitro.tools.DialogUtils;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.NotificationUtils;
import com.quaravex.nitro.tools.OperationCallback;
import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SplashActivity extends RenderableActivity {

    /**
     * Values of the "urlType" field in the version-check response that launchAppUpdate switches
     * on.
     */
    private static final String LINK = "link";
    private static final String APP_STORE = "appStore";
    private static final String BINARY_DOWNLOAD = "binaryDownload";

    private ProgressDialog downloadDialog;
    /**
     * Raw map of the version-check response, set only when it holds "versionCode", so it stays
     * null when no update was offered; downloadAppUpdate later adds "id" and "fullDeliveryUrl" to
     * it.
     */
    private HashMap appInformation;

    private Handler mPauseHandler;
    private Runnable mPauseRunnable;
    /**
     * Set once auto-login has been started, so a later onResume or a re-run of the delayed
     * runnable cannot start a second login attempt.
     */
    private boolean mIsEnterAppCalled;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // The chain continues only when the delegate invokes the passed callback; nothing else in
        // this class starts the root check.
        NitroApplication.getInstance().getFlavorDelegate().onSplashScreenShown(this, this::checkForRootIfNeeded);
    }

    private void checkForRootIfNeeded() {
        if (NitroApplication.getInstance().getFlavorDelegate().isRootCheckEnabled()) {
            // On a rooted result the delegate shows its dialog and startSplashDelay is never
            // reached, so the startup chain stops there.
            com.quaravex.nitro.managers.SecurityManager.checkDeviceRooted(this, rooted -> {
                if (rooted) {
                    NitroApplication.getInstance().getFlavorDelegate().showDeviceRootedDialog(this);
                } else {
                    startSplashDelay();
                }
            });
        } else {
            startSplashDelay();
        }
    }

    public void startSplashDelay() {
        // checkForUpdate only issues an asynchronous call, so resetPendingArticlesStates runs
        // before any version response arrives.
        checkForUpdate();

        resetPendingArticlesStates();
    }

    // region appUpdate

    private void checkForUpdate() {
        APIManager.getInstance().performCall("police", "checkAppVersion", (call, headers, result, error, statusCode) -> {
            // A not-found status takes the success path too; the result is then read as a
            // JsonObject, and a response without "versionCode" goes straight to
            // checkForInitialization.
            if (APIManager.ApiManagerCallback.isNotFound(statusCode) || !APIManager.ApiManagerCallback.isFailed(statusCode, result)) {
                LoggerManager.debug("checkAppVersion: " + result.toString());

                HashMap<String, Object> appInformation = Utils.toMap((JsonObject) result);
                if (appInformation.containsKey("versionCode")) {
                    GamesAnalyticsManager.getInstance().trackEvent("App Update", String.format("New App Info %s", appInformation.get("versionCode")));
                    this.appInformation = appInformation;

                    processAppUpdate();
                } else {
                    checkForInitialization();
                }
            } else {
                showNetworkErrorScreen(statusCode, error);
            }
        }, "com.example.android.app.games", 332, Build.VERSION.SDK_INT);
    }

    /**
     * Shows the update prompt: OK starts launchAppUpdate, and Cancel goes through
     * exitIfAppUpdateIsForcedOrContinue, which either finishes or continues startup.
     */
    private void processAppUpdate() {
        DialogInterface.OnClickListener positiveButtonListener = (dialogInterface, i) -> {
            dialogInterface.dismiss();
            launchAppUpdate();
        };

        DialogInterface.OnClickListener negativeButtonListener = (dialogInterface, i) -> {
            dialogInterface.dismiss();
            exitIfAppUpdateIsForcedOrContinue();
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setPositiveButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.dialog_ok), positiveButtonListener)
                .setNegativeButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.dialog_cancel), negativeButtonListener);

        // dialog properties change according to the app update type (forced or not)
        if (Utils.isTrue(appInformation.get("forceUpdate"))) {
            String title = LocalizationManager.getInstance().getTranslatedStringById(R.string.forceUpdateDialog_title);
            String message = LocalizationManager.getInstance().getTranslatedStringById(R.string.forceUpdateDialog_message);

            // A forced update dialog cannot be dismissed with back, so the user must choose OK or
            // Cancel.
            builder.setTitle(title)
                    .setMessage(message)
                    .setCancelable(false);
        } else {
            String title = LocalizationManager.getInstance().getTranslatedStringById(R.string.updateDialog_title);
            String message = LocalizationManager.getInstance().getTranslatedStringById(R.string.updateDialog_message);

            // A non-forced dialog can be cancelled with back, which continues startup the same way
            // a declined update does.
            builder.setTitle(title)
                    .setMessage(message)
                    .setOnCancelListener(dialog -> checkForInitialization());
        }

        builder.show();
    }

    /** If the application update is forced, the app will be closed.
     * Otherwise this method proceeds with the app's initialization. */
    private void exitIfAppUpdateIsForcedOrContinue() {
        // A null appInformation counts as a non-forced update, so startup continues.
        if (appInformation == null || !Utils.isTrue(appInformation.get("forceUpdate")))
            checkForInitialization();
        else
            finish();
    }

    private void launchAppUpdate() {
        // A missing "urlType" is handled like an unknown one: it is tracked and the download error
        // dialog is shown.
        String urlType = appInformation.get("urlType") != null ? String.valueOf(appInformation.get("urlType")) : null;

        if (urlType == null) {
            GamesAnalyticsManager.getInstance().trackEvent("App Update", "URL Type not Supported");
            handleDownloadError();
            return;
        }

        switch (urlType) {
            case LINK:
                if (GamesApplicationManager.openUrl(this, String.valueOf(appInformation.get("url")), null)) {
                    GamesAnalyticsManager.getInstance().trackEvent("App Update", "Link Succeeded");
                } else {
                    GamesAnalyticsManager.getInstance().trackEvent("App Update", "Link Failed");
                }
                // The activity finishes whether or not the URL could be opened, so a failed link
                // leaves no running screen.
                finish();
                break;
            case BINARY_DOWNLOAD:
                downloadAppUpdate();
                break;
            case APP_STORE:
                if (GamesApplicationManager.launchApplicationUpdate(this)) {
                    GamesAnalyticsManager.getInstance().trackEvent("App Update", "AppStore Succeeded");
                } else {
                    GamesAnalyticsManager.getInstance().trackEvent("App Update", "AppStore Failed");
                }
                finish();
                break;
            default:
                GamesAnalyticsManager.getInstance().trackEvent("App Update", "URL Type not Supported");
                handleDownloadError();
                break;
        }
    }

    /**
     * The progress dialog is shown before the download is queued, so progress events always find
     * it prepared.
     */
    private void downloadAppUpdate() {
        prepareProgressDialog();
        DialogUtils.showDialog(downloadDialog, this, false);

        final String url = String.valueOf(appInformation.get("url"));

        // the url, the id (used as download file name), etc. is extracted from the appInformation HashMap in DownloadRequest.createDownloadRequest
        appInformation.put("id", url.substring(url.lastIndexOf('/'), url.lastIndexOf(".apk")));
        appInformation.put("fullDeliveryUrl", url);

        APIManager.ApiManagerCallback callback = (call, headers, result, error, statusCode) ->
            runOnUiThread(() -> {
                dismissProgressDialog();

                if (APIManager.ApiManagerCallback.isOK(statusCode)) {
                    LoggerManager.debug("Download succeeded %s", appInformation.get("fullDeliveryUrl"));
                    GamesAnalyticsManager.getInstance().trackEvent("App Update", "Download Succeeded");
                    installAppUpdate();
                } else {
                    // Only the analytics event differs between failure causes; each cause ends in
                    // the same error dialog.
                    if (statusCode == APIManager.ApiManagerCallback.NO_ENOUGH_DISK_SPACE) {
                        GamesAnalyticsManager.getInstance().trackAppUpdateDownloadFailedNoSpaceLeft();
                    } else if (statusCode == APIManager.ApiManagerCallback.EXTERNAL_STORAGE_NOT_WRITABLE) {
                        GamesAnalyticsManager.getInstance().trackAppUpdateDownloadFailedExternalStorageNotWritable();
                    } else {
                        GamesAnalyticsManager.getInstance().trackEvent("App Update", "Download Other Error");
                    }
                    LoggerManager.debug("Download failed %s", (error != null) ? error.toString() : statusCode);
                    handleDownloadError();
                }
            });

        DownloadRequest downloadRequest = DownloadRequest.createDownloadRequest(appInformation, callback, NotificationUtils.NOTIFICATION_ID.NORMAL_DOWNLOAD, getString(R.string.app_name));
        APIManager.getInstance().enqueueDownload(downloadRequest);
    }

    private void installAppUpdate() {
        // Installs the downloaded APK using the same appInformation map whose id and url were set
        // for the download.
        GamesApplicationManager.installApp(this, appInformation, new InstallerManager.InstallerCallback() {

            @Override
            public void onInstallSuccess() {
                // After a successful install this package is relaunched; startup then resumes at
                // fetchDeviceId and skips the subscription step. A failed launch is only logged.
                if (!Utils.launchApp(SplashActivity.this, getPackageName())) {
                    LoggerManager.debug("couldn't start updated app");
                } else {
                    fetchDeviceId();
                }
            }

            @Override
            public void onInstallFailed() {
                LoggerManager.debug("couldn't install updated app %s", appInformation.get("fullDeliveryUrl"));
                exitIfAppUpdateIsForcedOrContinue();
            }

            @Override
            public void onInstallTimeout() {
                LoggerManager.debug("couldn't install updated app %s", appInformation.get("fullDeliveryUrl"));
                exitIfAppUpdateIsForcedOrContinue();
            }
        });
    }

    // region progressDialog

    private void prepareProgressDialog() {
        // The range is 0 to 100, and onProgressEvent sets event progress directly into it.
        downloadDialog = new ProgressDialog(this);
        downloadDialog.setTitle(LocalizationManager.getInstance().getTranslatedStringById(R.string.downloadAppUpdate_progressDialog_title));
        downloadDialog.setMessage(LocalizationManager.getInstance().getTranslatedStringById(R.string.downloadAppUpdate_progressDialog_message));

        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadDialog.setMax(100);

        // The dialog can be cancelled only for a forced update. Cancelling stops the download and
        // then finishes the activity through exitIfAppUpdateIsForcedOrContinue.
        downloadDialog.setCancelable(Utils.isTrue(appInformation.get("forceUpdate")));
        downloadDialog.setCanceledOnTouchOutside(false);
        downloadDialog.setOnCancelListener(mProgressDialogOnCancelListener);
    }

    private void dismissProgressDialog() {
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
        }
    }

    private DialogInterface.OnCancelListener mProgressDialogOnCancelListener = dialog -> {
        LoggerManager.debug("Canceled progress dialog of app update");

        // The cancel request is rebuilt from the same map with no callback, so it carries the same
        // url and id as the queued download.
        APIManager.getInstance().cancelDownload(DownloadRequest.createDownloadRequest(appInformation, null));

        dismissProgressDialog();

        GamesAnalyticsManager.getInstance().trackEvent("App Update", "Download Cancelled");

        exitIfAppUpdateIsForcedOrContinue();
    };

    // endregion

    // region dialogs

    private void handleDownloadError() {
        // One generic message is used for every failure cause, including an unsupported url type.
        String title = LocalizationManager.getInstance().getTranslatedStringById(R.string.downloadAppUpdate_errorDialog_title);
        String message = LocalizationManager.getInstance().getTranslatedStringById(R.string.downloadAppUpdate_errorDialog_message_other);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.dialog_ok),
                        (dialog, which) -> exitIfAppUpdateIsForcedOrContinue());

        builder.show();
    }

    // endregion

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgressEvent(FileDownloadingProgressEvent event) {
        // Runs on the main thread; downloadDialog must already be prepared or this throws a
        // NullPointerException.
        downloadDialog.setProgress(event.getProgress());
    }

    // endregion


    private void checkForInitialization() {
        // The content types sent with the call come from the request config's
        // "query.inclContTypes"; without a config or a query the list stays empty.
        JsonObject reqConfig = APIManager.getRequestConfig("lcm", "purchasableSubscriptionType");
        ArrayList inclContTypes = new ArrayList<>();
        if (reqConfig != null) {
            JsonObject query = reqConfig.getAsJsonObject("query");
            if (query != null) {
                inclContTypes = Utils.toStringsArrayList(query.getAsJsonArray("inclContTypes"));
            }
        }

        APIManager.getInstance().performCall("lcm", "purchasableSubscriptionType", (call, headers, result, error, statusCode) -> {
            if (APIManager.ApiManagerCallback.isNotFound(statusCode) || !APIManager.ApiManagerCallback.isFailed(statusCode, result)) {
                // Indexes the returned array by each item's "id" string. For [{id:"a"},{id:"b"}]
                // this gives {"a":{...},"b":{...}}. A duplicate id replaces the earlier entry, and
                // an item without "id" throws.
                JsonArray subscriptionsResponse = (JsonArray)result;
                HashMap<String, HashMap<String, Object>> responseHM = new HashMap<>();
                for (int i = 0; i < subscriptionsResponse.size(); i++) {
                    JsonObject subscription = subscriptionsResponse.get(i).getAsJsonObject();
                    if (subscription != null) {
                        HashMap<String, Object> subMap = Utils.toMap(subscription);
                        responseHM.put(subMap.get("id").toString(), subMap);
                    }
                }
                NitroApplication.getInstance().getSettingsManager().subscriptionTypes.setValue(responseHM);

                // Translations, the billing restore and the device id fetch are started in this
                // order. Only fetchDeviceId continues the chain to getAppConfig.
                LocalizationManager.getInstance().fetchTranslationFromToken();

                checkForInAppBillingFlow();

                fetchDeviceId();
            } else {
                showNetworkErrorScreen(statusCode, error);
            }
        }, inclContTypes, NitroApplication.getInstance().getSettingsManager().getLocale().toString());
    }

    /** Checks if there are active subscriptions made through an In-App Billing system.
     * In case there isn't and the subscription was purchased through an In-App Billing system, restores the Subscriptions. */
    private void checkForInAppBillingFlow() {
        ApplicationManager applicationManager = NitroApplication.getInstance().getApplicationManager();
        HashMap<String, HashMap<String, Object>> subscriptions = NitroApplication.getInstance().getSettingsManager().subscriptions.value();

        // A restore is attempted only when the billing flow is enabled and no subscriptions are
        // stored, whether the value is null or empty.
        if (applicationManager.inAppBillingFlowEnabled() &&
                (subscriptions == null || subscriptions.size() <= 0)) {
            applicationManager.restoreInAppSubscription();
        }
    }

    private void fetchDeviceId() {
        // Success moves on to getAppConfig. Both failure overloads open the network error screen.
        GamesUserManager.getInstance().getDeviceId(new OperationCallback() {
            @Override
            public void onSucceeded() {
                getAppConfig();
            }

            @Override
            public void onFailed() {
                showNetworkErrorScreen(null, null);
            }

            @Override
            public void onFailed(HashMap<String, Object> extra) {
                Object error = extra.get("error");
                Object httpStatusCode = extra.get("httpStatusCode");
                // The status is passed on only when it is an Integer; a missing error is replaced
                // by a generic exception so the error screen always receives one.
                showNetworkErrorScreen((httpStatusCode instanceof Integer) ? ((Integer)httpStatusCode) : null,
                        (error != null) ? error : new Exception("getDeviceId unknown failure"));
            }
        });
    }

    private void showNetworkErrorScreen(Integer responseCode, Object error) {
        startActivity(NetworkErrorActivity.getNetworkErrorActivityIntent(SplashActivity.this, responseCode, error));
        // Finishing removes the splash screen from the back stack, so back on the error screen
        // does not return here.
        finish();
    }

    public static Intent getSplashActivityIntent(Context context) {
        Intent intent = new Intent(context, SplashActivity.class);
        // Clears the existing task and starts this activity as the only one in a new task,
        // restarting the whole startup chain.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    // region Fetching

    public void getAppConfig() {
        // Tracks two calls, the structure config and the images lookup table. Each call increments
        // nbCallsToMake before it starts, and each completion increments nbCallsMade. When both
        // complete the counts are 2 and 2, and the app is entered.
        final AtomicInteger nbCallsToMake = new AtomicInteger();
        final AtomicInteger nbCallsMade = new AtomicInteger();

        nbCallsToMake.incrementAndGet();

        // The structure call takes the config name from resources, a false flag, and service
        // params that ask it to bypass the cache.
        Object[] customParams = new Object[3];
        customParams[0] = getString(R.string.structure_config);
        customParams[1] = false;
        customParams[2] = APIManager.getCustomParamsForService("structure", new HashMap<String, String>() {{
            put("omitCache", "true");
        }});

        APIManager.getInstance().performCall("structure", "structure",
                (call, headers, result, error, statusCode) -> {
                    JsonObject rootJO = (JsonObject) result;

                    JsonObject cpJO = (JsonObject) Utils.getObjectForKeyPath(rootJO, String.format("%s.%s", "data", "customProperties"));

                    // Without "data.customProperties" the error screen opens and this callback
                    // never counts as finished, so enterApp is not reached from here.
                    if (cpJO == null) {
                        LoggerManager.debug("App config is null");
                        showNetworkErrorScreen(statusCode, error);
                        return;
                    }

                    LoggerManager.debug("App config: " + cpJO.toString());

                    HashMap cpHM = Utils.toMap(cpJO);
                    // The whole root is stored along with its popup settings and client
                    // configurations. Later reads such as setOptInDefaultValue and the authMode
                    // lookup depend on this having run first.
                    GamesSettingsManager.getInstance().configStructure.setValue(rootJO);
                    GamesSettingsManager.getInstance().setPopupsConfigurationsProperty(rootJO);
                    GamesSettingsManager.getInstance().clientConfigurations.setValue(cpHM);

                    if (cpHM.containsKey("structureRoot")) {
                        GamesSettingsManager.getInstance().updateStructureRoot((HashMap) cpHM.get("structureRoot"));
                    }

                    // A null signed-in value counts as signed out.
                    if (GamesSettingsManager.getInstance().signedIn.value() != null &&
                            GamesSettingsManager.getInstance().signedIn.value()) {
                        GamesUserManager.getInstance().fetchUserData();
                    }

                    // Check for GDPR opt in default value
                    setOptInDefaultValue();
                    enterAppIfCallsAreFinished(nbCallsToMake, nbCallsMade);
                }, customParams);

        nbCallsToMake.incrementAndGet();
        NitroApplication.getInstance().getUserManager().fetchImagesLookupTable(getString(R.string.structure_images),
                result -> enterAppIfCallsAreFinished(nbCallsToMake, nbCallsMade));
    }

    private void setOptInDefaultValue() {
        GamesSettingsManager settingsManager = (GamesSettingsManager) NitroApplication.getInstance().getSettingsManager();
        // The default is applied only when the user has no stored choice. Boolean.valueOf gives
        // true only for "true" in any letter case and false for any other text.
        String gdprOptInDefaultValue = settingsManager.getValueFromClientConfig("gdprOptInDefaultValue");

        if (settingsManager.gdprOptIn.value() == null && gdprOptInDefaultValue != null) {
            settingsManager.gdprOptIn.setValue(Boolean.valueOf(gdprOptInDefaultValue));
        }
    }

    private void enterAppIfCallsAreFinished(AtomicInteger nbCallsToMake, AtomicInteger nbCallsMade) {
        // Each completion increments exactly once, so equality holds only when the last
        // outstanding call finishes.
        if (nbCallsToMake.get() == nbCallsMade.incrementAndGet())
            enterApp();
    }

    private void enterApp() {
        // Created on the main thread, so the runnable runs on the main looper.
        mPauseHandler = new Handler();

        mPauseRunnable = () -> {
            // When the app is in the background the runnable returns without navigating; onResume
            // posts it again.
            if (!NitroApplication.isActivityInForeground()) return;

            // if the app is used on mobile network, it performs an automatic login
            if ((Utils.isOnMobileNetwork() && GamesSettingsManager.getInstance().autoLoginEnabled())
                    && !Boolean.TRUE.equals(GamesSettingsManager.getInstance().signedIn.value())
                    && !NitroApplication.getInstance().getApplicationManager().inAppBillingFlowEnabled()) {
                if (!mIsEnterAppCalled) {
                    tryAutoLogin();

                    mIsEnterAppCalled = true;
                }
            } else {
                showNextScreen();
            }
        };

        // The delay comes from a resource integer, so it can change per configuration without code
        // changes.
        int delayDuration = getResources().getInteger(R.integer.default_splash_delay);
        mPauseHandler.postDelayed(mPauseRunnable, delayDuration);
    }

    private void tryAutoLogin() {
        // Defaults to "AUTO" when the client config has no "authMode".
        String authMode = NitroApplication.getInstance().getSettingsManager()
                .getValueFromClientConfig("authMode", "AUTO");

        GamesUserManager.getInstance().autoLogin(this, new UserManager.LoginCallback() {
            @Override
            public void onLoginSucceeded(@NonNull String username, @NonNull String password) {
                UserManager.LoginCallback.super.onLoginSucceeded(username, password);

                showNextScreen();
            }

            @Override
            public void onLoginFailed(String error) {
                LoggerManager.debug("Failed to login: %s", error);
                // The mode is read again on failure. Only "SILENT" lets a failed login continue to
                // the main screen; any other mode shows the error screen.
                if (!"SILENT".equals(NitroApplication.getInstance().getSettingsManager()
                        .getValueFromClientConfig("authMode", "AUTO"))) {
                    showNetworkErrorScreen(null, error);
                } else {
                    showNextScreen();
                }
            }
        }, authMode);
    }

    /**
     * This is the single exit point to the next screen for both the direct path and the auto-login
     * path.
     */
    private void showNextScreen() {
        showMainActivity();
    }

    private void showMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void resetPendingArticlesStates() {
        // Resets every pending purchase article to PURCHASABLE and stores the list back. A null or
        // empty list writes nothing.
        List<HashMap<String, Object>> pendingArticles = DataManager.getInstance().getPendingPurchaseArticles();

        if (pendingArticles != null && !pendingArticles.isEmpty()) {
            for (Map<String, Object> bookmark : pendingArticles) {
                bookmark.put("articleState", ArticleState.PURCHASABLE);
            }

            DataManager.getInstance().storeArticles(pendingArticles);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // After enterApp and before auto-login starts, returning to the screen drops the pending
        // delay and runs the entry check at once.
        if (mPauseHandler != null && !mIsEnterAppCalled) {
            mPauseHandler.removeCallbacks(mPauseRunnable);
            mPauseHandler.post(mPauseRunnable);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mPauseHandler != null) {
            // Removing the pending runnable stops navigation while the screen is hidden; onResume
            // reposts it.
            mPauseHandler.removeCallbacks(mPauseRunnable);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the installer's result: OK continues at fetchDeviceId, cancel or first-user
        // either finishes or continues startup, and any other code is ignored.
        if (requestCode == InstallerManager.INSTALL_REQUEST_CODE) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    fetchDeviceId();
                    break;
                case Activity.RESULT_CANCELED:
                case Activity.RESULT_FIRST_USER:
                    exitIfAppUpdateIsForcedOrContinue();
                    break;
                default:
                    break;
            }
        }
    }
}
