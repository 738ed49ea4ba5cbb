/*
 * Central application-level coordinator: a lazily created singleton that, once initWithApplication
 * runs, registers the app's click handlers with Library, maps structure ids to the activity
 * classes that declare them, and starts crash reporting when it is enabled. Other code calls its
 * static helpers to open URLs or the store page, apply a locale to a context, install a downloaded
 * APK, show messages, and render a structure or dialog for a RenderableActivity. Follow-up actions
 * for dialogs are kept in a static map keyed by dialog key, run once and then removed. Many
 * instance methods return fixed defaults that a subclass may override.
 */
package com.quaravex.nitro.managers;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.text.HtmlCompat;

import com.google.gson.JsonElement;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.crashes.CrashesListener;
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.crashes.model.ErrorReport;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.NitroDialog;
import com.quaravex.nitro.NitroDialogBuilder;
import com.quaravex.nitro.R;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.billing.BillingManager;
import com.quaravex.nitro.download.DownloadRequest;
import com.quaravex.nitro.installermanager.InstallerManager;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.rendering.DynamicRenderer;
import com.quaravex.nitro.templates.RenderableActivity;
import com.quaravex.nitro.tools.ExtensionsKt;
import com.quaravex.nitro.tools.FileUtils;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.NotificationUtils;
import com.quaravex.nitro.tools.Utils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds string keys shared with the click, popup and local-data systems, plus shared static state;
 * instances are normally obtained through getInstance.
 */
public class ApplicationManager {
    // CLICK KEYS
    public static final String CLICK_LOGIN = "login";
    public static final String CLICK_LOGOUT = "logout";
    public static final String CLICK_KEY_SHOW_DELETE_POPUP = "showDeletePopup";
    public static final String CLICK_KEY_VIDEO_ACTION_BUTTON  = "videoActionButton";
    public static final String CLICK_KEY_GAME_ACTION_BUTTON = "gameActionButton";

    public static final String CLICK_DIALOG_SUBSCRIPTION = "dialogSubscription";
    public static final String CLICK_KEY_SHOW_COMING_SOON = "showComingSoonAction";
    public static final String CLICK_TOGGLE_APP_NOTIFICATIONS = "toggleAppNotifications";
    public static final String CLICK_RENDERABLE_CELL_WITH_DATA_TYPE_ACTION = "renderableCellActionButtonRight";
    // Popup keys
    public static final String POPUP_KEY_SUBSCRIPTION_ACTIVATED_GUIDE_POPUP = "subscriptionActivatedGuidePopup";
    public static final String POPUP_KEY_SUBSCRIPTION_EXPIRED_POPUP = "subscriptionExpiredPopup";
    public static final String POPUP_KEY_VOUCHER_ACTIVATED_POPUP = "voucherActivationPopup";
    public static final String POPUP_KEY_SUBSCRIPTION_ACTIVATED = "activationPopup";
    public static final String POPUP_KEY_CHANGE_LANGUAGE_POPUP = "changeLanguagePopup";
    public static final String POPUP_KEY_VERIFY_PASSCODE_POPUP = "verifyPasscodePopup";
    public static final String POPUP_KEY_SETUP_PASSCODE_POPUP = "setupPasscodePopup";
    public static final String POPUP_KEY_CHANGE_PASSCODE_POPUP = "changePasscodePopup";
    public static final String POPUP_KEY_HOW_TO_INSTALL_GUIDE_POPUP = "howToInstallGuidePopup";
    public static final String POPUP_KEY_DELETE_VIDEO = "deleteVideoPopup";
    public static final String POPUP_KEY_DELETE_ALL_VIDEOS = "deleteAllVideosPopup";
    public static final String POPUP_KEY_TITLE = "title";
    public static final String POPUP_KEY_CONTENT_BACKGROUND = "contentBackground";
    // Local data keys
    public static final String LOCAL_DATA_PROVIDER_KEY_DOWNLOADS = "downloads";

    //MyAccount click keys
    public static final String CLICK_MY_SUBSCRIPTIONS_RESTORE_IAP_SUBSCRIPTION = "my_subscriptions_restore_iap_subscription";
    public static final String CLICK_MY_SUBSCRIPTIONS_MANAGE_IAP_SUBSCRIPTION = "my_subscriptions_manage_iap_subscription";
    public static final String CLICK_MY_SUBSCRIPTIONS_BUY_SUBSCRIPTION = "my_subscriptions_buy_subscription";
    public static final String CLICK_MY_SUBSCRIPTIONS_CANCEL_SUBSCRIPTION = "my_subscriptions_cancel_subscription";

    // Other Constants
    public final static String APPLICATION_WEB_URI_FORMAT = "http://play.google.com/store/apps/details?id=%1$s";
    /**
     * Format pattern whose %1$s takes the package name; launchApplicationUpdate tries this store
     * URI first and falls back to the web form above.
     */
    private final static String APPLICATION_STORE_URI_FORMAT = "market://details?id=%1$s";

    // ExecutorService of the APP
    public static final ExecutorService EXECUTOR_SERVICE = Executors.newSingleThreadExecutor();

    /**
     * Created by getInstance on first use, without any locking.
     */
    private static ApplicationManager sInstance = null;

    /**
     * Structure id to activity class name; filled by initClassMapper, or created empty by
     * getClassMapper if read before that.
     */
    private static HashMap<String, String> sClassMapper;

    /**
     * Not assigned in this class; restoreInAppSubscription dereferences it, so it must be set
     * before that call.
     */
    protected BillingManager mBillingManager;

    /**
     * Dialog key to the list of action maps to run for that dialog; static, so every instance
     * shares it, and performDialogActions removes a list after running it.
     */
    protected static HashMap<String, List<HashMap<String, Object>>> dialogsActions = new HashMap<>();

    /**
     * Set to true in initWithApplication only when the API config has enableInAppBilling true;
     * nothing here sets it back to false.
     */
    protected boolean mInAppBillingFlowEnabled = false;

    /**
     * Returns the single instance, creating a base ApplicationManager on the first call.
     */
    public static ApplicationManager getInstance() {
        if (sInstance == null) {
            sInstance = new ApplicationManager();
        }
        return sInstance;
    }

    /**
     * Registers this device with the backend only when the client config enables the device limit
     * and a user token exists. The UUID is generated once and persisted in shared preferences, so
     * later calls send the same value; a 403 response opens the device-limit popup and other
     * failures are ignored.
     */
    public void registerDevice() {
        // Only registers when the device limit is enabled and the user is logged in
        if (Utils.isTrue(NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("enableDeviceLimit", "false")) && Utils.isUserToken()) {
            // The UUID is created only if absent, which keeps it stable across launches.
            if (!NitroApplication.getInstance().getSettingsManager().getSharedPreferences().contains("device_registration_uuid")) {
                String uuid = UUID.randomUUID().toString();

                // apply writes to disk asynchronously but updates the in-memory preferences at
                // once, so the read further down already sees this value.
                NitroApplication.getInstance().getSettingsManager().getSharedPreferences().edit().putString("device_registration_uuid", uuid).apply();
            }

            HashMap<String, Object> registrationDictionary = new HashMap<>();
            registrationDictionary.put("distributionChannel", "APP");
            // The body carries the settings deviceId, while the persisted UUID is passed to the
            // call separately.
            registrationDictionary.put("deviceId", NitroApplication.getInstance().getSettingsManager().deviceId.value());

            APIManager apiManager = APIManager.getInstance();

            final APIManager.ApiManagerCallback callback = (call, headers, response, error, statusCode) -> {
                boolean isSuccessful = APIManager.ApiManagerCallback.isOK(statusCode);
                // Only HTTP 403 gets user-facing handling; success and other error codes do
                // nothing.
                if (!isSuccessful && statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    NitroApplication.getInstance().getUserManager().showDeviceLimitPopup();
                }
            };

            String storedUUID = NitroApplication.getInstance().getSettingsManager().getSharedPreferences().getString("device_registration_uuid", "");

            // Hands the callback, the stored UUID and the registration map to APIManager under the
            // gatewayUserData and registerDevice names.
            apiManager.performCall("gatewayUserData", "registerDevice", callback, storedUUID, registrationDictionary);
        }
    }

    /**
     * Returns the live static map rather than a copy, so entries callers add here are the ones
     * performDialogActions later runs.
     */
    public static HashMap<String, List<HashMap<String, Object>>> getDialogsActions() {
        return dialogsActions;
    }

    /**
     * Method that should be called by any subclass with super
     */
    public void initWithApplication(Application app) {
        // Reads enableInAppBilling from the API config; a missing entry leaves the flag false.
        JsonElement inAppBilling = NitroApplication.getInstance().getSettingsManager().getAPIConfig().get("enableInAppBilling");
        if (inAppBilling != null && inAppBilling.getAsBoolean()) {
            mInAppBillingFlowEnabled = true;
        }

        // Each handler is registered under a click key with ApplicationManager.class; the lambdas
        // receive the context, click key, clicked view, click data, callback and the key under
        // which the click data holds its URL or function name.
        Library.registerClickHandler("renderStructure", ApplicationManager.class, (context, clickKey, clickArea, clickData, callback, urlKey) -> {
            renderStructureUsingClickUrl(context, clickData, callback, urlKey);
        });

        // Opens the popup named by popupKey through UserManager as a normal tap, without an extra
        // popup callback.
        Library.registerClickHandler("showPopup", ApplicationManager.class, (context, clickKey, clickArea, clickData, callback, urlKey) -> {
            String popupKey = (String) clickData.get("popupKey");
            boolean isLongPress = false;
            UserManager.PopupClickCallback extraData = null;
            NitroApplication.getInstance().getUserManager().showPopup(context, popupKey, isLongPress, callback, extraData);
        });

        // Reads the function name from clickData under urlKey and has Utils invoke it for the
        // given package.
        Library.registerClickHandler("performFunction", ApplicationManager.class, (context, clickKey, clickArea, clickData, callback, urlKey) -> {
            String function = (String) clickData.get(urlKey);
            String packageName = (String) clickData.get("packageName");
            Utils.invokeAppProtocolClickMethod(function, packageName, callback);
        });

        // Same as performFunction, but also passes the checkbox state, turned into a boolean by
        // Utils.isTrue.
        Library.registerClickHandler("clickCheckBox", ApplicationManager.class, (context, clickKey, clickArea, clickData, callback, urlKey) -> {
            String function = (String) clickData.get(urlKey);
            String packageName = (String) clickData.get("packageName");
            Utils.invokeAppProtocolClickMethod(function, packageName, callback, Utils.isTrue(clickData.get("isChecked")));
        });

        // Opens the URL with no extra query parameters, then finishes the callback whether or not
        // a browser was found.
        Library.registerClickHandler("openLink", ApplicationManager.class, (context, clickKey, clickArea, clickData, callback, urlKey) -> {
            String url = (String) clickData.get(urlKey);
            openUrl(context, url, null);
            callback.isFinished();
        });

        // Override this to change the behaviour for all of these click handlers
        Library.registerClickHandler(CLICK_LOGIN, ApplicationManager.class, this::userLogin);

        Library.registerClickHandler(CLICK_LOGOUT, ApplicationManager.class, this::userLogout);

        // Uses the application context captured from initWithApplication instead of the click
        // context; the callback is not notified.
        Library.registerClickHandler(CLICK_KEY_SHOW_COMING_SOON, ApplicationManager.class, (context, clickKey, clickArea, clickData, callback, urlKey) -> {
            showComingSoonToast(app.getApplicationContext());
        });

        // Stores the new push setting first, then opts in or out. Only the opt-out path gets the
        // callback, through the clickData entry added below.
        Library.registerClickHandler(CLICK_TOGGLE_APP_NOTIFICATIONS, ApplicationManager.class, (context, clickKey, clickArea, clickData, callback, urlKey) -> {
            boolean isChecked = Utils.getBooleanValue(clickData.get("isChecked"), false);
            NitroApplication.getInstance().getPushNotificationManager().setPushEnabled(isChecked);
            // Mutates the caller's clickData; this entry is the only way pushNotificationOptOut
            // receives the callback.
            clickData.put("clickCallback",callback);
            if (isChecked) {
                NitroApplication.getInstance().getUserManager().pushNotificationOptIn();
            } else {
                NitroApplication.getInstance().getUserManager().pushNotificationOptOut(context, clickData);
            }
        });

        // Class mapping and crash reporting are set up last, after every click handler is
        // registered.
        initClassMapper();
        registerCrashReport(app);
    }


    /**
     * Logs the user out, records the logout in analytics, then notifies the click callback.
     */
    protected void userLogout(Context context, String clickKey, View clickArea, HashMap<String, Object> clickData, Library.ClickCallback callback, String urlKey) {
        NitroApplication.getInstance().getUserManager().userLogout();
        NitroApplication.getInstance().getAnalyticsManager().trackLogoutByUser();
        Utils.notifyClickCallback(callback);
    }

    /**
     * Starts login on the current foreground activity with source AUTO. On success it dispatches
     * the clickUrlOnSuccessLogin value, if present, as a new clickUrl click; on failure it only
     * notifies the callback.
     */
    protected void userLogin(Context context, String clickKey, View clickArea, HashMap<String, Object> clickData, Library.ClickCallback callback, String urlKey) {
        final Activity currentActivity = NitroApplication.getCurrentActivity();
        NitroApplication.getInstance().getUserManager().userLogin(currentActivity, new UserManager.LoginCallback() {
            @Override
            public void onLoginSucceeded(@NonNull String userName, @NonNull String userEmail) {
                // Keeps the interface's default success behaviour before adding the follow-up
                // click.
                UserManager.LoginCallback.super.onLoginSucceeded(userName, userEmail);
                if (clickData != null && clickData.containsKey("clickUrlOnSuccessLogin")) {
                    // The value's toString becomes the URL; only a fresh map with this single
                    // clickUrl entry is dispatched, not the original clickData.
                    String clickUrl = clickData.get("clickUrlOnSuccessLogin").toString();
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("clickUrl", clickUrl);
                    Library.handleClick(context, null, "clickUrl", map);
                }
            }

            @Override
            public void onLoginFailed(String message) {
                Utils.notifyClickCallback(callback);
            }
        }, "AUTO");
    }

    /**
     * Routes a click URL: one containing structureref is rendered by DynamicRenderer, anything
     * else goes back to Library as a generic clickUrl click. The callback is notified on every
     * path, including null clickData.
     */
    public static void renderStructureUsingClickUrl(Context context, HashMap clickData, @Nullable Library.ClickCallback callback, String urlKey) {
        if (clickData == null) {
            Utils.notifyClickCallback(callback);
            return;
        }
        // Logs the clickUrl entry even when urlKey names a different key.
        LoggerManager.debug("Item Click %1s, %2s", "renderStructure",
                String.valueOf(clickData.get("clickUrl")));
        // A null urlKey falls back to clickUrl; a missing value becomes the string "null" through
        // String.valueOf, which lacks structureref and so takes the generic-click branch.
        String clickUrl = String.valueOf(clickData.get(urlKey == null ? "clickUrl" : urlKey));
        if (clickUrl.contains("structureref")) {
            DynamicRenderer.renderUrl(context, clickUrl, clickData);
        } else {
            Library.handleClick(context, null, "clickUrl", clickData);
        }
        Utils.notifyClickCallback(callback);
    }

    /**
     * Runs the stored action list for the key on the current activity, then drops it so the
     * actions run at most once; an absent or empty list does nothing.
     */
    protected void performDialogActions(String key) {
        if (dialogsActions.get(key) != null && !dialogsActions.get(key).isEmpty()) {
            Library.handleListOfActions(NitroApplication.getCurrentActivity(), dialogsActions.get(key));
            clearDialogActions(key);
        }
    }

    /**
     * Removes only non-empty lists; an empty list stays in the map.
     */
    protected void clearDialogActions(String key) {
        if (dialogsActions.get(key) != null && !dialogsActions.get(key).isEmpty()) {
            dialogsActions.remove(key);
        }
    }

    /**
     * Default returns typeName unchanged for every item.
     */
    public String getListCellTypeName(HashMap item, String typeName) {
        return typeName;
    }

    public static void registerStateManager(StateManager stateManager) {
        Library.registerStateManager(stateManager);
    }

    public static void registerFavoriteManager(FavouriteManager favouriteManager) {
        Library.registerFavoriteManager(favouriteManager);
    }

    /**
     * Applies the locale saved in settings.
     */
    public static Context updateResources(Context context) {
        return updateResources(context, NitroApplication.getInstance().getSettingsManager().getLocale());
    }

    /**
     * Sets the JVM default locale and the resources configuration to the given locale, or to the
     * current default when it is null, and returns a context built from that configuration. On API
     * 24 and later the default LocaleList is replaced too. A null context returns null without
     * touching any locale.
     */
    public static Context updateResources(Context context, Locale locale) {
        if (context == null) {
            return null;
        }

        if (locale == null) {
            locale = Locale.getDefault();
        }

        LoggerManager.debug("Locale : %s", String.valueOf(locale));

        // Changes the process-wide default, so later Locale.getDefault calls and locale-aware
        // formatting follow this locale.
        Locale.setDefault(locale);

        Resources res = context.getResources();
        // Works on a copy so the current configuration object is not mutated before
        // updateConfiguration.
        Configuration configuration = new Configuration(res.getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
        } else {
            configuration.setLocale(locale);
        }

        // Updates the existing resources in place, in addition to the new context returned below.
        res.updateConfiguration(configuration, res.getDisplayMetrics());

        return context.createConfigurationContext(configuration);
    }

    /**
     * Finds the APK download file for the item id and, when a provider URI is obtained, starts
     * InstallerManager with a timeout. The timeout is 30 seconds unless the installerTimeout
     * client config holds a value, e.g. 45 gives 45 seconds.
     */
    public static void installApp(Activity activity, HashMap<String, Object> clickData, InstallerManager.InstallerCallback callback) {
        File file = FileUtils.createDownloadFile((String) clickData.get("id"), DownloadRequest.FileExtension.APK, true);

        // The FileProvider authority is the app's package name followed by .provider.
        Uri uri = Utils.getUriForFile(activity, activity.getPackageName() + ".provider", file);
        if (activity != null && uri != null) {
            // Retrieve the timeout from client config
            String timeoutStr = NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("installerTimeout");
            int timeoutInSeconds = 30;

            if (!TextUtils.isEmpty(timeoutStr)) {
                timeoutInSeconds = Integer.parseInt(timeoutStr);
            }

            InstallerManager.getInstance().installApk(activity, InstallerManager.INSTALL_REQUEST_CODE, uri, timeoutInSeconds, callback);
        }
    }

    /**
     * Default treats every item as clickable.
     */
    public boolean isItemClickable(HashMap<String, Object> data, Context context) {
        return true;
    }

    /**
     * Default provides no local data; callers get null, not an empty list.
     */
    public List<HashMap<String, Object>> fetchLocalData(String providerKey) {
        return null;
    }

    /**
     * Default path segment used for popup structures.
     */
    public String getPopupsStructurePath() {
        return "substructure";
    }

    /**
     * Default returns the same map unchanged.
     */
    public Map<String, Object> addCustomDataToArticle(Map<String, Object> data) {
        return data;
    }

    /**
     * Passes the URL through Utils.ensureHttpScheme, appends each additional parameter as a query
     * parameter and opens the result with an ACTION_VIEW intent. Returns false only when no
     * activity handles it; other exceptions propagate.
     */
    public static boolean openUrl(Context context, String url, HashMap<String, String> additionalParams) {
        try {
            // Building the Uri
            Uri.Builder builder = Uri.parse(Utils.ensureHttpScheme(url)).buildUpon();

            // Adding the query params
            if (additionalParams != null) {
                // Parameters are appended in HashMap iteration order, which has no defined order.
                for(String key : additionalParams.keySet()) {
                    builder.appendQueryParameter(key, additionalParams.get(key));
                }
            }

            Intent i = new Intent(Intent.ACTION_VIEW, builder.build());
            context.startActivity(i);
            return true;
        }
        catch (ActivityNotFoundException e) {
            LoggerManager.error("No activity found to show URL '%1$s' when trying to launch a browser to view it.", e, url);
            return false;
        }
    }

    /**
     * Tries the store app URI first; if no activity handles it, retries with the web URL, and
     * returns false only when both fail. Both URIs use the app's own package name.
     */
    public static boolean launchApplicationUpdate(Context context) {
        Uri uri = Uri.parse(String.format(APPLICATION_STORE_URI_FORMAT, context.getPackageName()));
        try {
            LoggerManager.info("Launching application update with store app for Uri %1$s.", uri);
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }
        catch (ActivityNotFoundException e) {
            LoggerManager.error(e, "Failed to launch application update with store app for Uri %1$s.", uri);
            uri = Uri.parse(String.format(APPLICATION_WEB_URI_FORMAT, context.getPackageName()));
            try {
                LoggerManager.info("Launching application update with web browser for Uri %1$s.", uri);
                context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }
            catch (ActivityNotFoundException ex2) {
                LoggerManager.error(ex2, "Failed to application update with web browser for Uri %1$s.", uri);
                return false;
            }
        }
    }

    /**
     * Default does nothing and does not call the callback.
     */
    public void checkGeoLocationAvailability(Library.ActionCallback callback) {
    }

    /**
     * Schedules a reminder notification after a popup closes, unless the stored show count under
     * popupKey plus Count equals timesToShow. Popups without timesToShow or nextTimeToShow
     * schedule nothing. Example: timesToShow 3, stored count 2 and nextTimeToShow 24 schedule the
     * notification 86,400,000 ms later.
     */
    public static void onPopupDismissed(HashMap popupAction) {
        if (popupAction != null && popupAction.containsKey("timesToShow")) {
            // Parsed from the value's string form.
            Integer timesToShow = Integer.valueOf(String.valueOf(popupAction.get("timesToShow")));
            // A missing count (null) does not stop scheduling.
            Integer timesShown = (Integer) SettingsManager.fetchValue(popupAction.get("popupKey") + "Count");

            // Only an exact match stops; a count above timesToShow still schedules.
            if (timesShown != null && timesShown.intValue() == timesToShow.intValue()) {
                return;
            }

            if (popupAction.containsKey("nextTimeToShow")) {
                int nextTimeToShow = Integer.parseInt(String.valueOf(popupAction.get("nextTimeToShow")));
                Object notificationTitle = popupAction.get("notificationTitle");
                Object notificationText = popupAction.get("notificationText");

                // Title and text are localized first, then parsed as HTML in legacy mode.
                Notification notification = NotificationUtils.getNotification(HtmlCompat.fromHtml(Utils.getLocalizedString(notificationTitle), HtmlCompat.FROM_HTML_MODE_LEGACY), HtmlCompat.fromHtml(Utils.getLocalizedString(notificationText), HtmlCompat.FROM_HTML_MODE_LEGACY));
                // The delay is nextTimeToShow hours converted to milliseconds.
                NotificationUtils.scheduleNotification(notification, TimeUnit.HOURS.toMillis(nextTimeToShow));
            }
        }
    }

    /**
     * Default has no contingent content types.
     */
    public List<String> getAppContingentContentTypes() {
        return Collections.emptyList();
    }

    /**
     * Default shows nothing.
     */
    public void showOnlyOnlineActionError(View view) {
    }

    /**
     * When initialData has a url and isDialog is true, finishes the activity and shows that url as
     * HTML structure content in a dialog with one close button. Otherwise the activity renders url
     * with initialData, and nothing happens when either of them is null.
     */
    public static void processRenderableActivityData(String url, HashMap initialData, RenderableActivity activity) {
        boolean isDialog = initialData != null && initialData.containsKey("url") && Utils.isTrue(initialData.get("isDialog"));
        if (isDialog) {
            // The dialog builder below uses NitroApplication's current activity, not this finished
            // one.
            activity.finish();
            NitroDialogBuilder builder = new NitroDialogBuilder(NitroApplication.getCurrentActivity())
                    .setTitle(String.valueOf(initialData.get("title")))
                    .setMessage(String.valueOf(initialData.get("url")), NitroDialogBuilder.ContentType.STRUCTURE_HTML_URL)
                    .setButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.dialog_close), DialogInterface.BUTTON_POSITIVE)
                    .setDelegate((dialog, which, clickUrl, clickCallback) -> {
                        // This is executed when a button is tapped
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Only the positive (close) button dismisses; any click callback is
                            // finished for every button.
                            dialog.dismiss();
                        }
                        if (clickCallback != null) {
                            clickCallback.isFinished();
                        }
                        LoggerManager.debug("Clicked button: " + which + " URL: " + clickUrl);
                    })
                    .setPaddingBottom((String) initialData.get("paddingBottom"))
                    .setContentBackground((String) initialData.get("contentBackground"))
                    .setButtonOrientation(NitroDialog.ButtonOrientation.HORIZONTAL);

            builder.show();
        }
        else if ((url != null) && (initialData != null)) {
            activity.renderURL(url, initialData);
        }
    }

    /**
     * Lists the app's activities through the package manager, instantiates each with its no-arg
     * constructor and calls its declared getStructureIds, mapping every returned id to that
     * activity's class name. Activities that cannot be loaded, created or invoked are logged and
     * skipped; those without the method are skipped with only a stack trace. For a duplicate id
     * the later activity wins.
     */
    private static void initClassMapper() {
        if (sClassMapper == null) {
            sClassMapper = new HashMap();
        }
        // Maps each structure id declared by an activity to that activity's class name
        HashMap<String, String> structureIdAndClassMapper = new HashMap<String, String>() {
            {
                // Runs inside the instance initializer of an anonymous HashMap subclass, so each
                // put adds to that map.
                Context applicationContext = SettingsManager.getApplicationContext();
                PackageManager packageManager = applicationContext.getPackageManager();
                String packageName = SettingsManager.getApplicationContext().getApplicationContext().getPackageName();
                try {
                    PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                    for (ActivityInfo activityInfo : packageInfo.activities) {
                        try {
                            // newInstance needs an accessible no-arg constructor; an activity
                            // without one lands in the catch below and is logged.
                            Class<?> c = Class.forName(activityInfo.name);
                            Object o = c.newInstance();
                            // getDeclaredMethod finds only methods declared by the class itself,
                            // not inherited ones.
                            Method method = c.getDeclaredMethod("getStructureIds");

                            ArrayList<String> structureIds = (ArrayList<String>) method.invoke(o);
                            for (String structureId : structureIds) {
                                put(structureId, activityInfo.name);
                            }
                        } catch (ClassNotFoundException|IllegalAccessException|InvocationTargetException |InstantiationException e) {
                            e.printStackTrace();
                            LoggerManager.error(e, e.getMessage());
                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    LoggerManager.error(e, e.getMessage());
                }
            }
        };
        // putAll keeps entries already present under other ids and replaces those with the same
        // id.
        sClassMapper.putAll(structureIdAndClassMapper);
    }

    /**
     * Returns the live map, creating an empty one if initClassMapper has not run.
     */
    public static HashMap<String, String> getClassMapper() {
        if (sClassMapper == null) {
            sClassMapper = new HashMap<>();
        }
        return sClassMapper;
    }

    /**
     * Posts a header tab navigation event carrying whether the current activity is laid out
     * right-to-left; nothing is posted while restricted access is enabled.
     */
    public void navigateToHomeTab() {
        if (!NitroApplication.getInstance().getSettingsManager().isRestrictedAccessEnabled()) {
            EventBus.getDefault().post(new NitroEvent("header_tab_navigation",
                    NitroApplication.getCurrentActivity().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL));
        }
    }

    /**
     * Default always shows the tutorial.
     */
    public boolean shouldShowTutorial() {
        return true;
    }

    /**
     * Row values follow the cursor's column order: primary text, secondary text, image, item id,
     * the ACTION_VIEW intent action, then id.
     */
    public void addSearchSuggestionsCursorRow(MatrixCursor matrixCursor, String primaryText, String secondaryText, String image, int itemId, String id) {
         matrixCursor.addRow(new Object[] {primaryText, secondaryText, image, itemId, android.content.Intent.ACTION_VIEW, id});
    }

    /**
     * Default keeps the given columns unchanged.
     */
    public String[] getSearchSuggestionsItemColumns(String[] columns) {
        return columns;
    }

    /**
     * Shows the message with no color resource.
     */
    public static void showMessage(String message) {
        showMessage(message, null);
    }

    /**
     * Resolves the string with the format params and uses the warning color.
     */
    public static void showMessage(@StringRes int stringResId, Object ... params) {
        showMessage(LocalizationManager.getInstance().getTranslatedStringById(stringResId, params), Integer.valueOf(R.color.top_snack_bar_warning));
    }

    /**
     * Same as above but with a caller-chosen color, which may be null.
     */
    public static void showMessage(@StringRes int stringResId, @ColorRes @Nullable Integer colorResId, Object ... params) {
        showMessage(LocalizationManager.getInstance().getTranslatedStringById(stringResId, params), colorResId);
    }

    /**
     * Uses a snackbar with a close action when the custom_snackbar_enabled boolean resource is
     * true, otherwise a long Toast on the application context; the color applies only to the
     * snackbar.
     */
    public static void showMessage(String message, @ColorRes @Nullable Integer colorResId) {
        Context context = NitroApplication.getInstance();
        if (context.getResources().getBoolean(R.bool.custom_snackbar_enabled)) {
            Utils.showSnackBarWithCloseAction(message, colorResId);
        }
        else {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the stored sendCrashReports value if present, otherwise the
     * appCenter_crashReportEnabled resource, which is then stored so later launches read the same
     * value. When enabled it installs a listener that processes every report without user
     * confirmation and attaches nothing, then starts AppCenter with Analytics and Crashes; when
     * disabled AppCenter is not started here.
     */
    private void registerCrashReport(Application application) {
        Object propSendCrashReport = SettingsManager.fetchValue("sendCrashReports");
        boolean defaultAppCenterCrashReport = application.getResources().getBoolean(R.bool.appCenter_crashReportEnabled);
        // Parsed from its string form, so a Boolean true and the text true both enable reporting;
        // any other value disables it.
        boolean enabledCrashReport = propSendCrashReport == null ? defaultAppCenterCrashReport : Boolean.parseBoolean(String.valueOf(propSendCrashReport));
        if (propSendCrashReport == null) {
            SettingsManager.storeValue("sendCrashReports", defaultAppCenterCrashReport);
        }
        if (enabledCrashReport) {
            Crashes.setListener(new CrashesListener() {
                @Override
                public boolean shouldProcess(ErrorReport errorReport) {
                    return true; // Return true if the SDK should process this error report, or false if the SDK shouldn't process this error.
                }

                @Override
                public boolean shouldAwaitUserConfirmation() {
                    return false; // Return true if the SDK should await for user confirmation, or false if it should continue immediatly.
                }

                @Override
                public void onBeforeSending(ErrorReport errorReport) {

                }

                @Override
                public void onSendingFailed(ErrorReport errorReport, Exception e) {

                }

                @Override
                public void onSendingSucceeded(ErrorReport errorReport) {

                }

                @Override
                public Iterable<ErrorAttachmentLog> getErrorAttachments(ErrorReport errorReport) {
                    return null;
                }
            });
            // The log level is set before AppCenter starts.
            AppCenter.setLogLevel(NitroApplication.getInstance().getSettingsManager().getLogLevel());
            AppCenter.start(application, application.getString(R.string.appCenter_key), Analytics.class, Crashes.class);
        }
    }

    /**
     * Localizes the coming_soon resource text and shows it in an informational snackbar.
     */
    public void showComingSoonToast(Context context) {
        Utils.showSnackBarWithCloseAction(ExtensionsKt.localize(context.getString(R.string.coming_soon)), Integer.valueOf(R.color.top_snack_bar_inform));
    }

    /**
     * Reflects the enableInAppBilling API config read in initWithApplication.
     */
    public boolean inAppBillingFlowEnabled() {
        return mInAppBillingFlowEnabled;
    }

    /**
     * Delegates to the billing manager, which must already be set.
     */
    public void restoreInAppSubscription() {
        mBillingManager.restore();
    }

    /**
     * May be null, as this class never assigns it.
     */
    public BillingManager getBillingManager() {
        return mBillingManager;
    }
}
