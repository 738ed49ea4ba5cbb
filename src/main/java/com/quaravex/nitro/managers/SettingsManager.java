/*
 * Central settings store that loads the bundled AppConfig.json, keeps typed values in a private
 * SharedPreferences file, and exposes Property fields and getters that combine the local config
 * with the server-supplied clientConfigurations map. initWithApplication must run before the other
 * getters. It records environment, locale, version and user agent in static fields, then reads
 * client credentials from the API section for that environment and registers observers. These
 * observers derive signedIn from accessToken, and subscribed, activeSubscriptions and credit data
 * from subscriptions. Where a getter consults both sources, a clientConfigurations value wins and
 * the local config supplies the default. Static helpers also build HLS downloaders on a lazily
 * created download cache.
 */
package com.quaravex.nitro.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.BoolRes;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.source.hls.offline.HlsDownloader;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.Subscription;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.NetworkUtils;
import com.quaravex.nitro.tools.Property;
import com.quaravex.nitro.tools.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import okhttp3.Request;

/**
 * Reached through getInstance or the application's getSettingsManager. The static fields and the
 * SharedPreferences file are shared by every instance, while the Property fields and the parsed
 * config belong to each instance.
 */
public class SettingsManager {
    public static final String CONFIG_ANALYTICS = "analytics";
    /**
     * Same value as REDIRECT_SCHEME after URL percent-encoding, so the two constants must be
     * changed together.
     */
    public static final String ENCODED_REDIRECT_SCHEME = "http%3A%2F%2Fapp.example/nitro";
    public static final String REDIRECT_SCHEME = "http://app.example/nitro";
    public static final String DEFAULT_FORMATTING = "UTF-8";
    public static final String DEFAULT_IMAGE_FILE_FORMAT = "jpeg";
    public static final String DEFAULT_SUBSCRIPTION_FLOW = "api";
    public static final String PARAM_UTM_CAMPAIGN = "utm_campaign";
    public static final String PARAM_UTM_SOURCE = "utm_source";
    public static final String ACCESS_TOKEN = "accessToken";
    public static final String REFRESH_TOKEN = "refreshToken";
    public static final String KEY_UUID = "uuid";
    public static final String SEND_CRASH_REPORTS = "sendCrashReports";
    public static final String SEND_ANALYTICS_REPORTS = "sendAnalyticsReports";
    public static final String KEY_DEVICE_REGISTRATION_UUID = "device_registration_uuid";
    public static final String REMOVE_TOOLBAR_TITLE_PADDING = "removeToolbarTitlePadding";
    public static final String USE_SIMPLIFIED_SEARCH_DESIGN = "useSimplifiedSearchDesign";
    /**
     * Client-configuration key read by isRateTheAppPopupEnabled, where a missing entry means the
     * popup is off.
     */
    private static final String SHOW_RATE_THE_APP_POPUP = "showRateTheAppPopup";
    /**
     * Parsed from the AppConfig.json asset in the constructor; every local getter below reads from
     * this object.
     */
    private JsonObject mConfig;

    private Locale mDefaultLocale;

    /**
     * Shared serializer for storeValue and fetchValue; values are stored as JSON text and rebuilt
     * from it.
     */
    private static Gson mGson = new Gson();
    /**
     * Holds the short environment key chosen by setEnvironment; getAPIConfig uses it to pick the
     * API section, so it must be set before any API lookup.
     */
    private static String mEnvironment;
    private static String mAppVersionCode;
    private static String mAppVersionName;
    private static String mStructureRoot;
    private static String mCountryCode;
    /**
     * Created once by getDownloadCache and reused for the life of the process.
     */
    private static SimpleCache mDownloadCache;
    private static String mUserAgent;
    private static SettingsManager sInstance;

    /**
     * Opened lazily by getSharedPreferences and then reused.
     */
    private static SharedPreferences mPreferences = null;

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public synchronized static SettingsManager getInstance() {
        if (sInstance == null) {
            sInstance = new SettingsManager();
        }
        return sInstance;
    }

    /**
     * Access and refresh tokens are replaced together by updateAuthorizationTokens. A change to
     * accessToken runs accessTokenObserver, which recomputes signedIn.
     */
    public final Property<String> accessToken = new Property<>(ACCESS_TOKEN, null, true, null, true);
    public final Property<String> refreshToken = new Property<>(REFRESH_TOKEN, null, true, null, true);
    public final Property<String> operatorAccessToken = new Property<>("operatorAccessToken", null, true, null, true);
    public final Property<String> clientId = new Property<>("clientId", null, true);
    public final Property<String> clientSecret = new Property<>("clientSecret", null, true);
    public final Property<String> deviceId = new Property<>("deviceId", null, true);
    public final Property<String> userUuid = new Property<>(KEY_UUID, null, true);
    /**
     * signedIn and subscribed are derived values: the observers registered in init set them again
     * on each token or subscriptions change, so direct writes are replaced.
     */
    public final Property<Boolean> signedIn = new Property<>("signedIn", null, true);
    public final Property<Boolean> subscribed = new Property<>("subscribed", null, true);
    public final Property<Boolean> fetchSubscriptionsFinished = new Property<>("fetchSubscriptionsFinished", null, false);
    public final Property<String> purchaseIdentifier = new Property<>("purchaseIdentifier", null, true);
    /**
     * Maps each subscription key to its attribute map; the init observer copies the entries whose
     * "active" flag is true into activeSubscriptions.
     */
    public final Property<HashMap<String, HashMap<String, Object>>> subscriptions = new Property<>("subscriptions", null, true);
    /**
     * Server-supplied configuration keyed by section name. While it is null, the analytics and
     * feature getters fall back to the local AppConfig values.
     */
    public final Property<HashMap<String, HashMap<String, Object>>> clientConfigurations = new Property<>("clientConfigurations", null, true);
    /**
     * Each entry is a map searched by getImageByAlias and getImageByCustomProperty through its
     * data.title, data.customProperties and data.imageUrl paths.
     */
    public final Property<List<HashMap<String, Object>>> images = new Property<>("images", null, true);
    public final Property<HashMap<String, HashMap<String, Object>>> popupsConfigurations = new Property<>("popupsConfigurations", null, true);
    public final Property<HashMap<String, HashMap<String, Object>>> subscriptionTypes = new Property<>("subscriptionTypes", null, true);
    public final Property<Integer> portalTrackingId = new Property<>("portalTrackingId", null, true);
    public final Property<Boolean> gdprOptIn = new Property<>("gdprOptIn", null, true);
    public final Property<Boolean> pushNotificationOption = new Property<>("pushNotificationOption", null, true);
    public final Property<Boolean> sendCrashReports = new Property<>(SEND_CRASH_REPORTS, true, true);
    public final Property<Boolean> sendAnalyticsReports = new Property<>(SEND_ANALYTICS_REPORTS, true, true);

    public final Property<Boolean> sharedPrefsMigrated = new Property<>("sharedPrefsMigrated", false, true);
    public final Property<Boolean> gdprPopupWasShown = new Property<>("gdprPopupWasShown", null, true);
    public final Property<Boolean> unknownSourcesPopupWasShown = new Property<>("unknownSourcesPopupWasShown", null, true);
    public final Property<HashMap<String, HashMap<String, Object>>> activeSubscriptions = new Property<>("activeSubscriptions", null, true);
    /**
     * campaignName and campaignSource are combined into a single identifier by getCampaignID.
     */
    public final Property<String> campaignName = new Property<>("campaignName", null, false);
    public final Property<String> campaignSource = new Property<>("campaignSource", null, false);
    public final Property<List<HashMap<String, Object>>> streamingTrackingRecords = new Property<>("streamingTrackingRecords", null, true);
    public final Property<Boolean> pushOptInBannerInteracted = new Property<>("pushOptInBannerInteracted", false, true);
    public final Property<Integer> pushOptInCounter = new Property<>("pushOptInCounter", null, true);
    public final Property<String> appLocale = new Property<>("appLocale", null, true);
    public final Property<JsonObject> configStructure = new Property<>("configStructure", null, true);
    /**
     * When set, getGatewayKey returns this value for every gateway service instead of the
     * per-service key from the API config.
     */
    public final Property<String> gatewayKey = new Property<>("gatewayKey", null, true);
    /**
     * Keyed by contingent content type; filled by the subscriptions observer and read by
     * hasContingentCreditsForContentType.
     */
    public final Property<Map<String, Boolean>> hasActiveContingentWithCredits = new Property<>("hasActiveContingentWithCredits", null, false);
    public final Property<Map<String, Boolean>> pendingChanges = new Property<>("pendingChanges", null, true);
    public final Property<Integer> activeCreditAmount = new Property<>("activeCreditAmount", null, false);

    public SettingsManager() {
        // Fallback used by getLanguage when the flavor delegate yields no locale.
        mDefaultLocale = new Locale("en");
        // The cast assumes the asset's top-level JSON is an object.
        mConfig = (JsonObject) Utils.readAssetFile("AppConfig.json", true);
    }

    public static void incrementValue(String name) {
        incrementValue(name, false);
    }

    public static void incrementValue(String name, boolean encrypted) {
        // The stored value is read as an Integer, and a missing key starts the count at 1. For
        // example, stored 4 becomes 5, and nothing stored becomes 1. The same encrypted flag is
        // used for the read and the write, so the value keeps its form.
        Integer current = (Integer) SettingsManager.fetchValue(name, encrypted);
        int i;
        if (current != null) {
            i = current + 1;
        } else {
            i = 1;
        }
        SettingsManager.storeValue(name, i, encrypted);
    }

    public void initWithApplication(NitroApplication application) {
        // Environment must be set first, because init reads client credentials through
        // getAPIConfig, which selects the API section by getEnvironment.
        setEnvironment(application.getFlavorEnvironment());
        // Only takes effect on first run; after that the persisted appLocale is kept.
        setLocale(application.getLocale(application.getApplicationContext()));
        setAppVersionCode(application.getVersionCode());
        setAppVersionName(application.getVersionName());
        setCountryCode(NetworkUtils.getDeviceCountryCode(application));
        setUserAgent(application);
        // Runs last so that the credential lookup and the observers see the environment and locale
        // set above.
        init();
    }

    private void init() {
        initClientIdAndSecret();
        // Registers accessTokenObserver for CHANGED notifications on the application's
        // SettingsManager accessToken.
        NitroApplication.getInstance().getSettingsManager().accessToken.observe(this, EnumSet.of(Property.NotificationFlag.CHANGED), this::accessTokenObserver);
        // Each new subscriptions map rebuilds activeSubscriptions and then updates subscribed and,
        // in one branch, the contingent credit values.
        NitroApplication.getInstance().getSettingsManager().subscriptions.observe(this, null, subscriptions -> {
            HashMap<String, HashMap<String, Object>> activeSubscriptionsDictionary = new HashMap<>();
            for (Map.Entry<String, HashMap<String, Object>> entry : subscriptions.entrySet()) {
                // Entries with a missing or false "active" flag are left out of
                // activeSubscriptions.
                if (Utils.getBooleanValue(entry.getValue(), "active", false)) {
                    activeSubscriptionsDictionary.put(entry.getKey(), entry.getValue());
                }
            }
            NitroApplication.getInstance().getSettingsManager().activeSubscriptions.setValue(activeSubscriptionsDictionary);

            // The flavor decides whether any subscription counts as subscribed, or only active
            // ones. Credit data is recomputed only in the active-only branch.
            if(NitroApplication.getInstance().getFlavorDelegate().includeInactiveSubscriptions()) {
                NitroApplication.getInstance().getSettingsManager().subscribed.setValue(subscriptions.size() > 0);
            } else {
                // For example, three subscriptions with one active give subscribed true here; with
                // none active it is false even though the map is not empty.
                NitroApplication.getInstance().getSettingsManager().subscribed.setValue(activeSubscriptionsDictionary.size() > 0);

                //check if user has active contingent contents with credits
                NitroApplication.getInstance().getSettingsManager().hasActiveContingentWithCredits.setValue(
                        Subscription.getActiveContingentWithCredits(
                                NitroApplication.getInstance().getApplicationManager().getAppContingentContentTypes()));
                NitroApplication.getInstance().getSettingsManager().activeCreditAmount.setValue(Subscription.getActiveCreditsAmount(NitroApplication.getInstance().getApplicationManager().getAppContingentContentTypes()));
            }
        });
    }

    protected void accessTokenObserver(String accessToken) {
        // Logs only whether a token is present, masking its value as "***".
        LoggerManager.debug("accessToken got new value: %s", accessToken != null ? "***" : null);
        // Signed-in state is inferred from the token prefix. "Uabc" gives true, while a token with
        // any other first character or null gives false.
        boolean isSignedIn = accessToken != null && accessToken.startsWith("U");
        signedIn.setValue(isSignedIn);
    }

    public boolean hasContingentCreditsForContentType(String contingentContentType){
        // A null map means no credit data has been computed yet, so every content type reports
        // false.
        final Map<String, Boolean> hasActiveContingentWithCredits = this.hasActiveContingentWithCredits.value();
        if (hasActiveContingentWithCredits == null) {
            return false;
        } else {
            final Boolean creditsLeft = hasActiveContingentWithCredits.get(contingentContentType);
            // An unknown content type yields null and therefore false.
            return creditsLeft != null && creditsLeft;
        }
    }

    protected void initClientIdAndSecret() {
        // Requires mEnvironment to be set, because getAPIConfig selects the API section by it.
        // Both entries must exist in that section, or the lookup fails.
        clientId.setValue(getAPIConfig().get("clientId").getAsString());
        clientSecret.setValue(getAPIConfig().get("clientSecret").getAsString());
    }

    public static Context getApplicationContext() {
        return NitroApplication.getInstance();
    }

    public static SharedPreferences getSharedPreferences() {
        if (mPreferences != null) {
            return mPreferences;
        }
        // Opens the private "SETTINGS" file that holds every value written by storeValue.
        mPreferences = getApplicationContext().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        return mPreferences;
    }

    public static void storeValue(String key, Object value) {
        storeValue(key, value, false);
    }

    /**
     * Each key is written as three entries. The key holds the JSON text, which is encrypted on
     * request. "_" plus the key holds the runtime class name that fetchValue uses to rebuild the
     * value. "s_" plus the key marks an encrypted value. A null value removes all three, and
     * commit writes synchronously before returning.
     */
    public static void storeValue(String key, Object value, boolean needEncryption) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        if (value != null) {
            // For example, storeValue("count", 3) stores "3" under count and "java.lang.Integer"
            // under _count.
            String stringValue = mGson.toJson(value);
            if (needEncryption) {
                stringValue = SecurityManager.encrypt(stringValue);
            }
            editor.putString(key, stringValue);
            editor.putString("_" + key, value.getClass().getName());
            if (needEncryption) {
                editor.putBoolean("s_" + key, true);
            }
        } else {
            editor.remove(key);
            editor.remove("_" + key);
            editor.remove("s_" + key);
        }
        editor.commit();
    }

    public static Object fetchValue(String key) {
        return fetchValue(key, false);
    }

    /**
     * Returns null when nothing is stored under the key, or when the recorded class name cannot be
     * loaded, in which case the exception is printed. Decryption happens only when the value was
     * stored encrypted and the caller asks for it. Otherwise the raw stored text is parsed.
     */
    @Nullable
    public static Object fetchValue(String key, boolean needDecryption) {
        Object value = null;
        String stringValue = getSharedPreferences().getString(key, null);
        if (stringValue != null) {
            boolean isCrypted = getSharedPreferences().getBoolean("s_" + key, false);
            if (isCrypted && needDecryption) {
                stringValue = SecurityManager.decrypt(stringValue);
            }
            String className = getSharedPreferences().getString("_" + key, "");
            Class<?> classObject = null;
            try {
                classObject = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            if (classObject != null) {
                // ArrayList and HashMap are rebuilt through Utils from the parsed JSON tree rather
                // than by Gson, because the recorded class name carries no element types.
                if (classObject.equals(ArrayList.class)) {
                    JsonArray jsonArray = new JsonParser().parse(stringValue).getAsJsonArray();
                    value = Utils.toArrayList(jsonArray);
                } else if (classObject == HashMap.class) {
                    JsonObject jsonObject = new JsonParser().parse(stringValue).getAsJsonObject();
                    value = Utils.toMap(jsonObject);
                } else {
                    // Any other recorded class is deserialized directly. For example, "3" with
                    // java.lang.Integer comes back as Integer 3.
                    value = mGson.fromJson(stringValue, classObject);
                }
            }
        }
        return value;
    }

    public static String getEnvironment() {
        return mEnvironment;
    }

    private void setEnvironment(String environment) {
        // Maps flavor names to the three-letter keys used in the config's API section; both live
        // flavors share "liv", and any unknown name falls back to "stg".
        switch (environment) {
            case "stage":
                mEnvironment = "stg";
                break;
            case "live":
            case "liveTest":
                mEnvironment = "liv";
                break;
            case "develop":
                mEnvironment = "dev";
                break;
            default:
                mEnvironment = "stg";
        }
    }

    public JsonObject getLocalAppConfig() {
        return mConfig;
    }

    private void setLocale(Locale locale) {
        // Stores the device language only when no language has been persisted, so a language
        // chosen later survives restarts.
        if (appLocale.value() == null) {
            appLocale.setValue(locale.getLanguage());
        }
    }

    public Locale getLocale() {
        // The flavor delegate turns the stored language code into a Locale and may return null,
        // which getLanguage handles.
        return NitroApplication.getInstance().getFlavorDelegate().getLocale(appLocale.value());
    }

    /**
     * Falls back to the default English locale when the delegate returns null.
     */
    public String getLanguage() { return getLocale() != null ? getLocale().getLanguage() : getDefaultLocale().getLanguage(); }

    public Locale getDefaultLocale() {
        return mDefaultLocale;
    }

    public JsonObject getAPIConfig() {
        // Reads API.<environment>, for example API.liv for the live flavors; fails if
        // initWithApplication has not set the environment.
        return getLocalAppConfig().get("API").getAsJsonObject().get(getEnvironment()).getAsJsonObject();
    }

    public String getBackgroundResource() {
        if (getLocalAppConfig().has("background")) {
            return getLocalAppConfig().get("background").getAsString();
        }
        return null;
    }

    public HashMap<String, Object> getTutorialConfig() {
        // Converts the tutorial section into a fresh map on every call, so the callers below
        // re-read it each time.
        return Utils.toMap(getLocalAppConfig().get("tutorial").getAsJsonObject());
    }

    public String getTutorialConfigFile() {
        return (String) getTutorialConfig().get("configFile");
    }

    public boolean isTutorialEnabled() {
        // A missing "enabled" entry means disabled; a present one must be a Boolean.
        return getTutorialConfig().containsKey("enabled") && (boolean) getTutorialConfig().get("enabled");
    }

    public HashMap<String, Object> getAnalyticsConfig() {
        return Utils.toMap(getLocalAppConfig().get(CONFIG_ANALYTICS).getAsJsonObject());
    }

    public boolean isAnalyticsEnabled() {
        // The user's choice is read straight from preferences, and a missing value counts as opted
        // in.
        Boolean isAnalyticsToRemote = (Boolean) SettingsManager.fetchValue(SEND_ANALYTICS_REPORTS);
        isAnalyticsToRemote = isAnalyticsToRemote == null ? true : isAnalyticsToRemote;
        boolean isAnalyticsCfgEnabled;
        if (clientConfigurations.value() == null) {
            isAnalyticsCfgEnabled = Utils.getBooleanValue(getAnalyticsConfig(), "enabled", false);
        } else {
            // A client-configuration analytics "enabled" value overrides the local one. Analytics
            // is on only when that setting and the user's choice are both true.
            isAnalyticsCfgEnabled = Utils.getValue(clientConfigurations.value().get(CONFIG_ANALYTICS), "enabled", Utils.getBooleanValue(getAnalyticsConfig(), "enabled", false));
        }
        return isAnalyticsCfgEnabled && isAnalyticsToRemote;
    }

    public boolean isFacebookAnalyticsEnabled() {
        return Utils.getBooleanValue(getAnalyticsConfig(), "facebookAnalyticsEnabled", false);
    }

    /**
     * Checks whether data collection is enabled
     *
     * @return true if enabled otherwise false
     */
    public boolean isDataCollectionEnabled() {
        // The cast requires a stored Boolean; a missing key reads as disabled.
        return getAnalyticsConfig().containsKey("dataCollectionEnabled") && (boolean) getAnalyticsConfig().get("dataCollectionEnabled");
    }

    public String getAnalyticsClient() {
        String analyticsClient;

        // Without remote config, the local "client" value is returned as text; a missing entry
        // becomes the string "null".
        if (clientConfigurations.value() == null) {
            analyticsClient = String.valueOf(getAnalyticsConfig().get("client"));
        } else {
            HashMap<String, Object> remoteConfigAnalytics = clientConfigurations.value().get(SettingsManager.CONFIG_ANALYTICS);
            Object remoteClient = Utils.getValue(remoteConfigAnalytics, "client", String.valueOf(getAnalyticsConfig().get("client")));
            // Remote client lists are resolved by size. Two or more entries give
            // "MultipleAnalyticsClient", one entry gives its "service" value, and an empty list
            // falls back to the local client.
            if (remoteClient instanceof ArrayList) {
                ArrayList remoteClientArray = (ArrayList) remoteClient;
                if (remoteClientArray.size() > 1) {
                    analyticsClient = "MultipleAnalyticsClient";
                } else if (remoteClientArray.size() > 0) {
                    analyticsClient = ((HashMap) remoteClientArray.get(0)).get("service").toString();
                } else {
                    analyticsClient = String.valueOf(getAnalyticsConfig().get("client"));
                }
            } else {
                // A single string client is returned as is, and the remote analytics section is
                // then rewritten into the list form that getAnalyticsToken reads.
                analyticsClient = Utils.getValue(remoteConfigAnalytics, "client", String.valueOf(getAnalyticsConfig().get("client")));
                transformConfigMap(remoteConfigAnalytics, analyticsClient, Utils.getValue(remoteConfigAnalytics, "token", null));
            }
        }

        return analyticsClient;
    }

    /**
     * Replaces the analytics entry of the current clientConfigurations map in place with a
     * one-element client list. After that, getAnalyticsClient takes the list branch on later
     * calls. Enabled and service fall back to the local analytics config when the remote section
     * lacks them.
     */
    private void transformConfigMap(HashMap<String, Object> remoteConfigAnalytics, String analyticsClient, String token) {
        boolean isAnalyticsEnabled = Utils.getBooleanValue(remoteConfigAnalytics, "enabled", (boolean) getAnalyticsConfig().get("enabled"));
        clientConfigurations.value().put(CONFIG_ANALYTICS, new HashMap<String, Object>() {{
            put("enabled", isAnalyticsEnabled);
            put("service", Utils.getValue(remoteConfigAnalytics, "service", String.valueOf(getAnalyticsConfig().get("service"))));
            put("client", new ArrayList<Object>() {{
                add(new HashMap<Object, Object>() {{
                    put("service", analyticsClient);
                    put("token", token);
                    put("enabled", isAnalyticsEnabled);
                }});
            }});
        }});
    }

    /**
     * Returns a one-element list of the local token text when there is no remote config. Otherwise
     * it returns the remote "client" list, or an empty list when that is missing. The remote
     * branch expects the list form, which getAnalyticsClient produces from a string client.
     */
    public ArrayList getAnalyticsToken() {
        if (clientConfigurations.value() == null) {
            ArrayList<String> tokensList = new ArrayList<>();
            String strToken = String.valueOf(getAnalyticsConfig().get("token"));
            tokensList.add(strToken);
            return tokensList;
        } else {
            HashMap<String, Object> remoteConfigAnalytics = clientConfigurations.value().get(SettingsManager.CONFIG_ANALYTICS);
            ArrayList<String> tokensList = new ArrayList<>();
            ArrayList<HashMap<String, String>> remoteList = (ArrayList) Utils.getValue(remoteConfigAnalytics, "client", tokensList);
            return remoteList;
        }
    }

    public Object getAnalyticsValue(String parameter) {
        // The parameter is turned into a camel-case key by splitting on spaces.
        String key = Utils.convertToCamelCase(parameter, " ");
        if (clientConfigurations.value() != null) {
            // Returns null whenever no remote config exists, even if the local analytics config
            // has the key. With remote config, the local value, as text, is the fallback.
            return Utils.getValue(clientConfigurations.value().get(SettingsManager.CONFIG_ANALYTICS), key, String.valueOf(getAnalyticsConfig().get(key)));
        }

        return null;
    }

    public HashMap<String, Object> getPaginationConfig() {
        return Utils.toMap(getLocalAppConfig().get("pagination").getAsJsonObject());
    }

    public HashMap<String, Object> getPushNotificationConfig() {
        return Utils.toMap(getLocalAppConfig().get("pushNotification").getAsJsonObject());
    }

    public boolean isPushNotificationEnabled() {
        // Reads the name of the preference key under which the user's push choice is stored, if
        // the config defines one.
        String settingsKey = getPushNotificationConfig() != null && getPushNotificationConfig().containsKey("settingsKey")
            ? (String) getPushNotificationConfig().get("settingsKey") : null;
        Boolean bookedFromSettings;
        // Precedence: a stored user choice wins, then the config's "enabled" value, and true when
        // neither exists.
        if (settingsKey != null) {
            bookedFromSettings = (Boolean) SettingsManager.fetchValue(settingsKey);
            if (bookedFromSettings != null) {
                return bookedFromSettings;
            }
        }
        if (getPushNotificationConfig() != null && getPushNotificationConfig().containsKey("enabled")) {
            return (boolean) getPushNotificationConfig().get("enabled");
        }
        return true;
    }

    public boolean isPaginationEnabled() {
        // Missing section or "enabled" entry means pagination is off.
        return getPaginationConfig() != null && getPaginationConfig().containsKey("enabled") && ((boolean) getPaginationConfig().get("enabled"));
    }

    public int getPaginationPageSize() {
        // Returns 0 when pagination is off or the key is missing. The value is parsed from its
        // text form, so it must read as a plain integer.
        return getPaginationConfig() != null && isPaginationEnabled() && getPaginationConfig().containsKey("pageSize") ? Integer.parseInt(String.valueOf(getPaginationConfig().get("pageSize"))) : 0;
    }

    public int getPaginationGridPageSize() {
        return getPaginationConfig() != null && isPaginationEnabled() && getPaginationConfig().containsKey("gridPageSize") ? Integer.parseInt(String.valueOf(getPaginationConfig().get("gridPageSize"))) : 0;
    }

    public int getDefaultColumnCount() {
        // Unlike the page sizes, the column count defaults to 3 rather than 0 when pagination is
        // off or unset.
        return getPaginationConfig() != null && isPaginationEnabled() && getPaginationConfig().containsKey("columnCount") ? Integer.parseInt(String.valueOf(getPaginationConfig().get("columnCount"))) : 3;
    }

    public int getLogLevel() {
        // Returns 0 when the environment's API config enables logging and 10 otherwise; the flag
        // must exist in that section.
        return (getAPIConfig().get("enableLogging").getAsBoolean()) ? 0 : 10;
    }

    public String getAppName() {
        return "Default application";
    }

    public String getDatabaseName() {
        return "default_database";
    }

    public boolean autoLoginEnabled() {
        // Only on a mobile network. There the client configuration flag decides, and it defaults
        // to true when absent.
        return Utils.isOnMobileNetwork() && Utils.getBooleanValue(getValueFromClientConfig("autoLoginEnabled"), true);
    }

    public boolean isRestrictedAccessEnabled() {
        return false;
    }

    /**
     * Check for gateway key.
     * Gateway key is taken from the gatewayKey property if set, otherwise from local config
     *
     * @param gatewayService Gateway service
     * @return Gateway key or null
     */
    @Nullable
    public String getGatewayKey(String gatewayService) {
        // An empty configured key is logged and turned into null. The path
        // services.<gatewayService>.key must exist in the API config, or the lookup fails.
        String gatewayKey;
        if (NitroApplication.getInstance().getSettingsManager().gatewayKey.value() != null) {
            gatewayKey = NitroApplication.getInstance().getSettingsManager().gatewayKey.value();
        } else {
            gatewayKey = getAPIConfig().get("services").getAsJsonObject().get(gatewayService).getAsJsonObject().get("key").getAsString();
            if (TextUtils.isEmpty(gatewayKey)) {
                LoggerManager.error("No gatewayKey found");
                gatewayKey = null;
            }
        }

        return gatewayKey;
    }

    @Nullable
    public String getPersonalizationGatewayKey() {
        return getGatewayKey("gatewayPersonalization");
    }

    public void setCountryCode(String countryCode) {
        mCountryCode = countryCode;
    }

    public static String getCountryCode() {
        return mCountryCode;
    }

    private void setAppVersionCode(String code) {
        mAppVersionCode = code;
    }

    public static String getAppVersionCode() {
        return mAppVersionCode;
    }

    private void setAppVersionName(String name) { mAppVersionName = name; }

    public static String getAppVersionName() { return mAppVersionName; }

    public void setStructureRoot(String structureRoot) {
        mStructureRoot = structureRoot;
    }

    public String getStructureRoot() {
        // Until updateStructureRoot or setStructureRoot sets a value, the default root string
        // resource is used.
        if (mStructureRoot == null) {
            return SettingsManager.getApplicationContext().getString(R.string.structure_default_root);
        }

        return mStructureRoot;
    }

    private void setUserAgent(NitroApplication application) {
        // Produces applicationId/versionName/versionCode/Android/release/sdk, for example
        // "id/2.1.0/210/Android/11/30".
        StringBuilder userAgentBuilder = new StringBuilder();
        userAgentBuilder.append(application.getApplicationId());
        userAgentBuilder.append("/");
        userAgentBuilder.append(application.getVersionName());
        userAgentBuilder.append("/");
        userAgentBuilder.append(application.getVersionCode());
        userAgentBuilder.append("/");
        userAgentBuilder.append("Android");
        userAgentBuilder.append("/");
        userAgentBuilder.append(Build.VERSION.RELEASE);
        userAgentBuilder.append("/");
        userAgentBuilder.append(Build.VERSION.SDK_INT);

        LoggerManager.info("X-Mm-UserAgent: " + userAgentBuilder.toString());
        mUserAgent = userAgentBuilder.toString();
    }

    public static String getUserAgent() {
        return mUserAgent;
    }

    public static HlsDownloader getHlsDownloader(String uri, SimpleCache downloadCache) {
        List<StreamKey> keysToDownload = new ArrayList<>();
        // The HTTP source sends the user agent built in setUserAgent, so initWithApplication must
        // have run first.
        DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(getUserAgent(), null);

        // Downloads go through a CacheDataSource that writes into the given cache, normally the
        // one from getDownloadCache.
        return new HlsDownloader(Uri.parse(uri), keysToDownload, new CacheDataSource.Factory().setCache(downloadCache).setUpstreamDataSourceFactory(dataSourceFactory));
    }

    public static SimpleCache getDownloadCache() {
        // Reused because ExoPlayer's SimpleCache allows only one instance per cache directory at a
        // time.
        if (mDownloadCache != null) {
            return mDownloadCache;
        }

        // Stores videos under cacheDir/Videos with NoOpCacheEvictor, so downloaded content is
        // never evicted by size.
        mDownloadCache = new SimpleCache(new File(getApplicationContext().getCacheDir(), "Videos"),
                new NoOpCacheEvictor(), new ExoDatabaseProvider(SettingsManager.getApplicationContext()));

        return mDownloadCache;
    }

    public void setPopupsConfigurationsProperty(JsonObject jstructure) {
        HashMap<String, HashMap<String, Object>> configMap = new HashMap<>();
        // The array is found at the structure path supplied by the application manager.
        JsonArray structure = (JsonArray) Utils.getObjectForKeyPath(jstructure, NitroApplication.getInstance().getApplicationManager().getPopupsStructurePath());

        // When no array exists at that path, the existing popupsConfigurations value is left
        // unchanged.
        if (structure == null) {
            return;
        }

        for (JsonElement element : structure) {
            // Non-object elements are skipped. Each object must have data.title and
            // data.customProperties, and a repeated title replaces the earlier entry.
            if (element.isJsonObject()) {
                String title = Utils.getObjectForKeyPath(element.getAsJsonObject(), String.format("%s.%s", "data", "title")).getAsString();
                JsonObject customProperties = Utils.getObjectForKeyPath(element.getAsJsonObject(), String.format("%s.%s", "data", "customProperties")).getAsJsonObject();

                configMap.put(title, Utils.toMap(customProperties));
            }
        }

        popupsConfigurations.setValue(configMap);
    }

    public void updateStructureRoot(HashMap structureUrls) {
        // Keys are a sign followed by a version, such as ">1.5.0" or "=2.0.0". Sorting puts all
        // "=" keys before ">" keys, because '=' precedes '>' in character order.
        List keys = new ArrayList<>(structureUrls.keySet());
        Collections.sort(keys);

        String latestUrl = SettingsManager.getApplicationContext().getString(R.string.structure_default_root);
        String stringVersion = Utils.semanticVersionToString(getAppVersionName());

        for (Object keyObject : keys) {
            String key = String.valueOf(keyObject);
            String sign = key.substring(0, 1);
            String structureVersion = key.substring(1);

            // Compares the converted app version with the converted key version as strings; res is
            // positive when the app's string sorts after the key's.
            int res = stringVersion.compareTo(Utils.semanticVersionToString(structureVersion));

            // Each ">" key the app version exceeds replaces the URL, so the last match in sorted
            // order wins. For example, with app 1.8.0 and keys ">1.0.0" and ">1.5.0", both match
            // and ">1.5.0" is kept.
            if ((sign.equals(">"))) {
                if (res > 0) {
                    latestUrl = getStructureUrl(structureUrls, key);
                }
                continue;
            }

            // An exact "=" match takes its URL and stops the loop. Keys with any other sign are
            // ignored, and an empty map leaves the default root.
            if ((sign.equals("=")) && (res == 0)) {
                latestUrl = getStructureUrl(structureUrls, key);
                break;
            }
        }

        setStructureRoot(latestUrl);
    }

    private String getStructureUrl(HashMap structureUrls, String urlKey) {
        // Each map value is itself a map whose "url" entry is returned as text.
        HashMap structureDescription = (HashMap) structureUrls.get(urlKey);
        return String.valueOf(structureDescription.get("url"));
    }

    public String getValueFromClientConfig(String key, String defaultValue) {
        // Holds the whole client configuration, not only its analytics section.
        HashMap<String, HashMap<String, Object>> remoteConfigAnalytics = clientConfigurations.value();
        String value;

        // The key is looked up at the top level; when the config is null or lacks the key, the
        // default is returned unchanged.
        if (remoteConfigAnalytics != null && remoteConfigAnalytics.containsKey(key)) { //if key is in remoteConfig
            value = Utils.getValueByKey(remoteConfigAnalytics, key);
        } else {
            value = defaultValue;
        }

        return value;
    }

    public String getValueFromClientConfig(String key) {
        return getValueFromClientConfig(key, null);
    }

    public boolean isFeatureEnabled(String key, String defaultValue) {
        boolean featureEnabled;
        String enablerDataValue = getValueFromClientConfig(key, defaultValue);
        // Boolean.parseBoolean gives true only for "true" in any letter case; null or any other
        // text gives false.
        featureEnabled = Boolean.parseBoolean(enablerDataValue);
        return featureEnabled;
    }

    public boolean isFeatureEnabled(String key, @BoolRes int defaultValue) {
        // The resource is resolved to a primitive boolean, so this call goes to the boolean
        // overload below.
        return isFeatureEnabled(key, getApplicationContext().getResources().getBoolean(defaultValue));
    }

    public boolean isFeatureEnabled(String key, boolean defaultValue) {
        // Passes the stored text and the default to Utils, which supplies the default when nothing
        // is configured.
        return Utils.getBooleanValue(getValueFromClientConfig(key), defaultValue);
    }


    public void updateAuthorizationTokens(String accessToken, String refreshToken) {
        // Both tokens null means signed out, so a client token is requested from the flavor
        // delegate instead of clearing the properties.
        if ((accessToken == null) && (refreshToken == null)) {
            NitroApplication.getInstance().getFlavorDelegate().getClientToken();
        } else {
            this.accessToken.setValue(accessToken);
            this.refreshToken.setValue(refreshToken);
        }
    }

    public void storeSendCrashReportsKey(Boolean sendCrashReportsState) {
        NitroApplication.getInstance().getSettingsManager().sendCrashReports.setValue(sendCrashReportsState);
    }

    public void storeSendAnalyticsKey(Boolean sendAnalyticsState) {
        // Opting in stores the flag before tracking, and opting out tracks before storing. In both
        // cases the tracking call runs while sendAnalyticsReports still holds the value it had
        // when analytics was on.
        if (sendAnalyticsState) {
            NitroApplication.getInstance().getSettingsManager().sendAnalyticsReports.setValue(sendAnalyticsState);
            NitroApplication.getInstance().getAnalyticsManager().trackDataSharingOptIn();
        } else {
            NitroApplication.getInstance().getAnalyticsManager().trackDataSharingOptOut();
            NitroApplication.getInstance().getSettingsManager().sendAnalyticsReports.setValue(sendAnalyticsState);
        }
    }

    public static void storeReceivePushNotificationsKey(Boolean pushNtfsState) {
        String settingsKey = getInstance().getPushNotificationConfig() != null && getInstance().getPushNotificationConfig().containsKey("settingsKey")
            ? (String) getInstance().getPushNotificationConfig().get("settingsKey") : null;
        // Without a configured settings key, the choice is neither stored nor passed to the push
        // manager, but the click is still tracked.
        if (settingsKey != null) {
            SettingsManager.storeValue(settingsKey, pushNtfsState);
            NitroApplication.getInstance().getPushNotificationManager().setPushEnabled(pushNtfsState);
        }
        NitroApplication.getInstance().getAnalyticsManager().trackPushNotificationClicked();
    }

    public void storePendingPushNotificationOption(Boolean value) {
        // Records the option as a pending change before updating the local property.
        Utils.addPendingChanges("pushNotificationOption", value);
        NitroApplication.getInstance().getSettingsManager().pushNotificationOption.setValue(value);
    }

    public String getCampaignID() {
        String source = campaignSource.value();
        String name = campaignName.value();

        // Builds source-[name] from the campaign parts. For example, "mail" and "spring" give
        // "mail-[spring]", a name alone gives "-[spring]", and a source alone gives "mail".
        if (name == null && source == null) {
            return null;
        }
        if (name != null && source == null) {
            return String.format("-[%s]", name);
        }
        if (name == null && source != null) {
            return String.format("%s", source);
        }

        return String.format("%s-[%s]", source, name);
    }

    public void setCampaignSettingValues(HashMap params) {
        // Missing parameters become null and clear the corresponding campaign property.
        String name = (String) params.get(PARAM_UTM_CAMPAIGN);
        String source = (String) params.get(PARAM_UTM_SOURCE);
        setCampaignValues(name, source);
    }

    public void setCampaignSettingValues(Bundle params) {
        String name = (String) params.get(PARAM_UTM_CAMPAIGN);
        String source = (String) params.get(PARAM_UTM_SOURCE);
        setCampaignValues(name, source);
    }

    private void setCampaignValues(String name, String source) {
        campaignName.setValue(name);
        campaignSource.setValue(source);
    }

    public String getDefaultHttpScheme() {
        return getApplicationContext().getResources().getString(R.string.default_http_scheme);
    }

    public void buildHeaders(Request.Builder builder, Request request) {
        builder.header("Accept", "application/json");
        builder.header("x-locale", getLocale().getLanguage());
        builder.header("x-versioncode", getAppVersionCode());
        // Authorization is added by APIManager from the current access token; the other headers
        // need the locale and version code set during initialization.
        APIManager.setAuthHeader(builder, this.accessToken.value(), request);
    }

    /**
     * Checks whether app updates should only be offered through the Play Store
     * @return boolean
     */
    public boolean onlyPlayStoreUpdates() {
        JsonObject updateCfg = getLocalAppConfig().getAsJsonObject("appUpdate");
        // Without an appUpdate section or a playStoreOnly entry, the answer is false.
        if (updateCfg != null && updateCfg.get("playStoreOnly") != null) {
            return updateCfg.getAsJsonObject().get("playStoreOnly").getAsBoolean();
        } else {
            return false;
        }
    }

    public boolean verifyInAppPurchase() {
        JsonObject inAppPurchaseCfg = getLocalAppConfig().getAsJsonObject("inAppPurchase");
        // Verification defaults to on when the inAppPurchase section or its verifyEnabled entry is
        // missing.
        if (inAppPurchaseCfg != null && inAppPurchaseCfg.get("verifyEnabled") != null) {
            return inAppPurchaseCfg.getAsJsonObject().get("verifyEnabled").getAsBoolean();
        } else {
            return true;
        }
    }

    /*
     * Method for image url fetch by custom property name and value
     */
    @Nullable
    public String getImageByCustomProperty(String customPropertyName, String customPropertyValue) {
        // Empty name or value returns null without searching.
        if (TextUtils.isEmpty(customPropertyName) || TextUtils.isEmpty(customPropertyValue)) {
            return null;
        }
        // Picks the first image whose data.customProperties.<name> equals the given value; its
        // data.imageUrl is returned.
        HashMap<String, Object> item = Utils.findFirst(images.value(),
            image -> Objects.equals(customPropertyValue,
                Utils.getObjectForKeyPath(image, String.format("%s.%s.%s", "data", "customProperties", customPropertyName))));

        return (String) Utils.getObjectForKeyPath(item, String.format("%s.%s", "data", "imageUrl"));
    }

    /*
     * Method for image url fetch by image alias
     */
    @Nullable
    public String getImageByAlias(String imageAlias) {
        // Empty alias returns null without searching.
        if (TextUtils.isEmpty(imageAlias)) {
            return null;
        }
        // Picks the first image whose data.title equals the alias; its data.imageUrl is returned.
        HashMap<String, Object> item = Utils.findFirst(images.value(),
            image -> Objects.equals(imageAlias,
                Utils.getObjectForKeyPath(image, String.format("%s.%s", "data", "title"))));

        return (String) Utils.getObjectForKeyPath(item, String.format("%s.%s", "data", "imageUrl"));
    }

    public void incrementPushOptInCounter() {
        Integer pushOptInCounterValue = pushOptInCounter.value();
        // Starts at 1 when unset and wraps back to 1 at Integer.MAX_VALUE instead of overflowing.
        // For example, 5 becomes 6.
        if (pushOptInCounterValue == null || pushOptInCounterValue == Integer.MAX_VALUE) {
            pushOptInCounterValue = 1;
            pushOptInCounter.setValue(pushOptInCounterValue);
        } else {
            pushOptInCounter.setValue(pushOptInCounterValue + 1);
        }
    }

    public boolean isRateTheAppPopupEnabled() {
        // The popup stays off unless the client configuration enables it.
        return isFeatureEnabled(SHOW_RATE_THE_APP_POPUP, false);
    }
}
