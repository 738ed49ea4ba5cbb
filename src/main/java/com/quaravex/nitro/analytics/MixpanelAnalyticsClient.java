/*
 * Forwards analytics events and push-notification preferences to Mixpanel. A project token must be
 * given through setToken or setTokenList before initClient, which creates the MixpanelAPI instance
 * only when a token is present; most other methods then use that instance directly, and
 * flushEvents is the only one that checks it for null. Events are tracked only when tracking is
 * not opted out and their properties include "Page Title", under a name built from action, content
 * category and page title. The push-notification option is read from and written to the
 * gatewayUserData API and cached in SettingsManager. It is applied by identifying the user and
 * setting or clearing the Firebase instance token as Mixpanel's push registration id, with people
 * properties recording each choice.
 */
package com.quaravex.nitro.analytics;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.NitroDialog;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.managers.UserManager;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelAnalyticsClient implements AnalyticsClient {
    //region Fields
    public static final String KEY_ANALYTICS_ENABLED = "analyticsEnabled";
    public static final String KEY_PUSH_NOTIFICATIONS_ENABLED = "pushNotificationsEnabled";
    /**
     * Selects which people properties handleMixPanelPreferencesValues writes; ALL writes both
     * flags.
     */
    enum UserOptionsPreferences {
        NOTIFICATIONS,
        ANALYTICS,
        ALL
    }
    /**
     * Stays null until initClient runs with a token already set.
     */
    private MixpanelAPI mMixpanelAPI;
    /**
     * Mixpanel project token from setToken or setTokenList; it must be set before initClient to
     * have any effect.
     */
    private String mToken;
    //endregion

    //region Init
    public void initClient(Context context) {
        // Without a token no instance is created; calling initClient again after setting a token
        // creates it.
        if (mToken != null) {
            mMixpanelAPI = MixpanelAPI.getInstance(context, mToken);
        }
    }
    //endregion

    //region Mixpanel tracking functionality
    @Override
    public void logEvent(String eventName, Bundle bundle) {
        // Once the user has opted out, events are dropped here before any conversion work.
        if (mMixpanelAPI.hasOptedOutTracking()){
            return;
        }
        try {
            // The bundle is converted and re-parsed into an org.json JSONObject, the type
            // Mixpanel's track takes; if parsing fails, the stack trace is printed and the event
            // is dropped.
            sendMixPanelEvent(eventName,
                    new JSONObject(Utils.toJsonObject(bundle).toString()));
        } catch (JSONException error) {
            error.printStackTrace();
        }
    }

    // Only events carrying a page title are tracked
    private void sendMixPanelEvent(String eventName, JSONObject properties) {
        if (properties.has("Page Title")) {
            // For example, action "Click" with category "Movies" and title "Home" is tracked as
            // "Click Movies Home".
            mMixpanelAPI.track(composeEventName(eventName, properties), properties);
        }
    }
    //endregion

    //region Mixpanel opt out functionality
    public void optionTracking(boolean isAccept){
        // The user uuid from settings serves as the Mixpanel identity; without one the call
        // returns and the opt-in state is left as it was.
        String mixpanelToken = NitroApplication.getInstance().getSettingsManager().userUuid.value();
        if(TextUtils.isEmpty(mixpanelToken)){
            return;
        }
        mMixpanelAPI.identify(mixpanelToken);
        mMixpanelAPI.getPeople().identify(mixpanelToken);
        // The analyticsEnabled property is written while tracking is still on: after optInTracking
        // on accept and before optOutTracking on decline.
        if (isAccept) {
            mMixpanelAPI.optInTracking();
            // The pushNotificationsEnabled argument is ignored for ANALYTICS; only
            // analyticsEnabled is written.
            handleMixPanelPreferencesValues(UserOptionsPreferences.ANALYTICS,
                    false,true);
        } else {
            handleMixPanelPreferencesValues(UserOptionsPreferences.ANALYTICS,
                    false,false);
            mMixpanelAPI.optOutTracking();
        }
    }

    //region VisitorId
    public void updateVisitorId(String uuid){
        // Update visitor id here.
        if (!TextUtils.isEmpty(uuid)) {
            // A null or empty id is ignored; otherwise the id identifies both events and people
            // and is also stored as the "uuid" people property.
            mMixpanelAPI.identify(uuid);
            mMixpanelAPI.getPeople().identify(uuid);
            mMixpanelAPI.getPeople().set("uuid", uuid);
        }
    }

    public void clearVisitorId() {
        // reset drops the identified user from Mixpanel, so later events are no longer tied to the
        // previous id.
        mMixpanelAPI.reset();
    }
    //endregion

    //region Mixpanel event description
    private String composeEventName(String actionName, JSONObject properties) {
        // A missing category or title becomes an empty string, e.g. no category gives "Click
        // Home" with a double space.
        String eventName = String.format("%s %s %s", actionName,
                properties.optString("Content Category"),
                properties.optString("Page Title"));
        return eventName;
    }
    //endregion

    //region Push notification configuring functionality

    public void setToken(String token) {
        mToken = token;
    }

    /**
     * Only the first entry is read, and its "token" value becomes mToken; a null or empty list
     * keeps the previous token.
     */
    @SuppressWarnings("unchecked")
    // the first entry of the list maps "token" to the Mixpanel token
    public void setTokenList(ArrayList paramsList){
        if((paramsList != null) && (paramsList.size() > 0)){
            mToken = ((HashMap) paramsList.get(0)).get("token").toString();
        }
    }

    public void fetchPushNotificationOption() {
        // Reads the server-side value stored under the "pushNotificationOption" key.
        APIManager.getInstance().performCall("gatewayUserData",
                "getUserDataByKey",(call, headers, result, error, status) -> {
            // A failed call or an empty array or object falls back to the cached option; only when
            // none is cached is the client-config value used (default "true"), and it is saved.
            if(APIManager.ApiManagerCallback.isFailed(status)
                    || (result instanceof JsonArray && ((JsonArray)result).size() == 0)
                    || (result instanceof JsonObject && ((JsonObject)result).size() == 0)){
                if(NitroApplication.getInstance().getSettingsManager().pushNotificationOption.value() == null){
                    boolean enableByCC = Utils.getBooleanValue(NitroApplication.getInstance()
                            .getSettingsManager().getValueFromClientConfig(
                                    "pushNotificationOption", "true"), true);
                    NitroApplication.getInstance().getSettingsManager().pushNotificationOption
                            .setValue(enableByCC);
                    setupPushNotifications(enableByCC);
                } else {
                    setupPushNotifications(NitroApplication.getInstance().getSettingsManager().pushNotificationOption.value());
                }
                // Logged on every fallback, including when a cached value was used.
                LoggerManager.error("pushNotificationOption key doesn't exist");
                return;
            }
            // Reads "value" from the response with false passed as the default, then caches it and
            // applies it.
            boolean value = Utils.getBooleanValue(Utils.toMap((JsonObject) result).get("value"),false);
            NitroApplication.getInstance().getSettingsManager().pushNotificationOption.setValue(value);
            setupPushNotifications(value);
        },new Object[] {"pushNotificationOption"});
    }

    public void setupPushNotifications(boolean enabled){
        // Without a user uuid nothing is sent to Mixpanel, though callers may already have cached
        // the new option.
        String mixpanelToken = NitroApplication.getInstance().getSettingsManager().userUuid.value();
        if(TextUtils.isEmpty(mixpanelToken)){
            return;
        }
        // Runs asynchronously; if fetching the Firebase instance token fails, nothing is updated.
        FirebaseInstanceId.getInstance().getInstanceId().
                addOnCompleteListener(task -> {
                    if(task.isSuccessful() && task.getResult() != null) {
                        String cloudToken = task.getResult().getToken();
                        // The notifications flag and the identity are set only once a cloud token
                        // is in hand.
                        handleMixPanelPreferencesValues(UserOptionsPreferences.NOTIFICATIONS,
                                enabled, false);
                        mMixpanelAPI.identify(mixpanelToken);
                        mMixpanelAPI.getPeople().identify(mixpanelToken);
                        mMixpanelAPI.getPeople().set("uuid", mixpanelToken);
                        // Clearing or setting the registration id is what isUserTokenRegistered
                        // later reports.
                        if (!enabled) {
                            mMixpanelAPI.getPeople().clearPushRegistrationId(cloudToken);
                        } else {
                            mMixpanelAPI.getPeople().setPushRegistrationId(cloudToken);
                        }
                    }
                });
    }

    public void pushNotificationOptIn(){
        updatePushNotificationOption(true);
    }

    public void pushNotificationOptOut(Context context, Object object) {
        // Options come from a HashMap holding "clickCallback" and "needToShowPopup"; any other
        // object means a popup with no callback.
        HashMap objParams = object instanceof HashMap ? (HashMap) object : null;

        Library.ClickCallback callback = objParams != null && objParams.containsKey("clickCallback") ?
                (Library.ClickCallback) objParams.get("clickCallback") : null;

        boolean needToPopup = objParams != null && objParams.containsKey("needToShowPopup")
                ? Utils.isTrue(objParams.get("needToShowPopup")) : true;

        if (needToPopup) {
            // The opt-out is only sent when the positive button is pressed; the supplied callback
            // goes to the popup as is.
            NitroApplication.getInstance().getUserManager().showPopup(context,
                    "optOutFromNotification",false, NitroDialog.ButtonOrientation.HORIZONTAL,
                    callback, new UserManager.PopupClickCallback() {
                @Override
                public void onPositiveButtonClick(NitroDialog dialog) {
                    updatePushNotificationOption(false);
                }
            });
        } else {
            updatePushNotificationOption(false);
        }
    }

    private void updatePushNotificationOption(boolean newValue){
        HashMap map = new HashMap();
        // The flag is sent as the string "true" or "false" under "value".
        map.put("value", String.valueOf(newValue));
        APIManager.getInstance().performCall("gatewayUserData",
                "putUserDataByKey",
                (call, headers, result, error, status) -> {
                    // The cache and Mixpanel are updated only after the server accepts the change;
                    // on failure both keep their old state.
                    if (APIManager.ApiManagerCallback.isOK(status)){
                        NitroApplication.getInstance().getSettingsManager().pushNotificationOption.setValue(newValue);
                        setupPushNotifications(newValue);
                    } else {
                        LoggerManager.error("Failed to update pushNotificationOption user data");
                    }
                },new Object[] {"pushNotificationOption", map});
    }

    //region usersPreference for mixpanel Engage flags
    private void handleMixPanelPreferencesValues(UserOptionsPreferences preferenceKey,
                                                        boolean pushNotificationsEnabled,
                                                        boolean analyticsEnabled) {
        // ANALYTICS ignores pushNotificationsEnabled and NOTIFICATIONS ignores analyticsEnabled.
        switch (preferenceKey) {
            case ALL:
                // falls through to ANALYTICS, which sets analyticsEnabled again
                mMixpanelAPI.getPeople().set(KEY_ANALYTICS_ENABLED, analyticsEnabled);
                mMixpanelAPI.getPeople().set(KEY_PUSH_NOTIFICATIONS_ENABLED, pushNotificationsEnabled);
            case ANALYTICS:
                mMixpanelAPI.getPeople().set(KEY_ANALYTICS_ENABLED, analyticsEnabled);
                break;
            case NOTIFICATIONS:
                mMixpanelAPI.getPeople().set(KEY_PUSH_NOTIFICATIONS_ENABLED, pushNotificationsEnabled);
                break;
        }
    }

    public boolean isUserTokenRegistered(){
        // True while Mixpanel holds a non-empty push registration id, as set by
        // setupPushNotifications with notifications enabled.
        return !TextUtils.isEmpty(mMixpanelAPI.getPeople().getPushRegistrationId());
    }

    @Override
    public void flushEvents(){
        // Returns without doing anything if initClient never created the instance.
        if(mMixpanelAPI == null) {
            return;
        }
        // Sends queued events now instead of waiting for Mixpanel's next scheduled upload.
        mMixpanelAPI.flush();
    }
    //endregion
}
