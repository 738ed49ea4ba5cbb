/*
 * Sends app events to Firebase Analytics after rewriting each Bundle into a compact form.
 * initClient must run before logEvent or optionTracking, because it loads the stored visitor id or
 * creates and stores a new one, applies the app's data-collection setting to the default
 * FirebaseApp, and obtains the FirebaseAnalytics instance. logEvent adds the visitor id to the
 * bundle. Each non-null value is then turned into a string, with spaces replaced by underscores,
 * and cut to 36 characters. Its key is swapped for a fixed code or an initials abbreviation.
 */
package com.quaravex.nitro.analytics;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.managers.SettingsManager;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.StringUtils;

import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class GtmAnalyticsClient implements AnalyticsClient {
    //region Fields
    private static final String KEY_GTM_VISITOR_ID = "gtmVisitorId";
    private static final String EVENT_TYPE_SCREEN = "Screen";

    /**
     * Fixed codes that take precedence over getAbbreviation, e.g. "Subscription Types" becomes
     * "ET" rather than the initials "ST".
     */
    private static final Map<String, String> specialGtmKeys = new HashMap<String, String>() {
        {
            put("Environment", "EN");
            put("Content Category", "CO");
            put("Channel", "CH");
            put("Subscription Id", "SU");
            put("Package Name", "PKN");
            put("Subscription Types", "ET");
            put("Search Click Position", "SP");
            put("Licensor", "AL");
        }
    };

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Stored under KEY_GTM_VISITOR_ID, so the same id is reused across launches until
     * updateVisitorId replaces it.
     */
    private String mVisitorId;
    //endregion

    //region Init
    public void initClient(Context context) {
        mVisitorId = (String) SettingsManager.fetchValue(KEY_GTM_VISITOR_ID);

        // Generate new VisitorId from scratch
        if (mVisitorId == null) {
            generateAnonymousVisitorId();
        }

        setDataCollectionEnabled();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    private void setDataCollectionEnabled() {
        FirebaseApp firebaseApp = FirebaseApp.getInstance();
        // Collection is only configured when a default FirebaseApp exists; otherwise the Firebase
        // default is left as it is.
        if (firebaseApp != null) {
            firebaseApp.setDataCollectionDefaultEnabled(NitroApplication.getInstance()
                    .getSettingsManager().isDataCollectionEnabled());
        }
    }
    //endregion

    //region GTM tracking functionality
    public void logEvent(String eventName, Bundle bundle) {
        // Put in before reformatting, so it too is rewritten: "Visitor Id" becomes key "VI"; a
        // 32-character MD5 hex id fits the 36-character limit untouched.
        bundle.putString("Visitor Id", mVisitorId);
        reformatStringValues(bundle);
        mFirebaseAnalytics.logEvent(getGtmEventType(eventName), bundle);
    }

    private String getGtmEventType(String eventName) {
        // "Screen View" is the only renamed event; every other name is passed through unchanged.
        if ("Screen View".equals(eventName)) {
            return EVENT_TYPE_SCREEN;
        } else {
            return eventName;
        }
    }
    //endregion

    //region GTM opt out functionality
    public void optionTracking(boolean isAccept){
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(isAccept);
    }
    //endregion

    //region VisitorId
    private void generateAnonymousVisitorId(){
        // Generate new visitor id here.
        String str = String.format(Locale.US,"%d%d", (new Date()).getTime(), (int)((Math.random() * 9000) + 1000));

        // If MD5 is unavailable the unhashed concatenated string is kept and stored as the id.
        try {
            str = StringUtils.getMD5Hash(str);
        } catch (NoSuchAlgorithmException error) {
            LoggerManager.error(error, "AnalyticsManager failed to hash the visitorId, MD5 is not available");
        }
        updateVisitorId(str);
    }

    public void updateVisitorId(String uuid) {
        mVisitorId = uuid;
        SettingsManager.storeValue(KEY_GTM_VISITOR_ID, mVisitorId);
    }
    //endregion

    //region Key and value formatting
    private void reformatStringValues(@NonNull Bundle bundle) {
        // Iterates over a copy of the keys because the loop removes and re-adds keys in the same
        // bundle.
        Set<String> gtmKeys = new HashSet<>(bundle.keySet());
        for (String gtmKey : gtmKeys) {
            String keyValue = String.valueOf(bundle.get(gtmKey));
            // Null values, and a string literally "null", keep their original key and value.
            if (keyValue.equals("null")) {
                continue;
            }

            // Replace whitespaces with underline
            keyValue = keyValue.replace(" ", "_");

            final int MAX_GTM_CHARACTERS = 36;
            // For example, a 40-character value keeps only its first 36 characters.
            if (keyValue.length() > MAX_GTM_CHARACTERS) {
                keyValue = keyValue.substring(0, MAX_GTM_CHARACTERS);
            }

            // Values of any type end up stored as strings under the new key.
            replaceGtmKey(bundle, gtmKey, keyValue);
        }
    }

    private void replaceGtmKey(Bundle bundle, String key, String keyValue) {
        // Remove previous set
        bundle.remove(key);

        // replace with abbreviations
        String newKey = getKey(key);
        bundle.putString(newKey, keyValue);
    }

    private String getKey(String key) {
        // Known keys use their fixed code; all others fall back to initials.
        return specialGtmKeys.containsKey(key) ? specialGtmKeys.get(key) : getAbbreviation(key);
    }

    private String getAbbreviation(String key) {
        String[] words = key.split(" ");
        // Single-word keys are returned unchanged, so replaceGtmKey puts them back under the same
        // name.
        if (words.length < 2) {
            return key;
        }

        StringBuilder result = new StringBuilder();
        for (String word : words) {
            result.append(word.charAt(0));
        }
        // For example, "Page Title" gives "PT" and "screen name" gives "SN".
        return result.toString().toUpperCase();
    }
    //endregion
}
