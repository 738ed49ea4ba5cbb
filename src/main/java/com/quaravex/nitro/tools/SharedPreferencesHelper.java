package com.quaravex.nitro.tools;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.managers.SettingsManager;

import java.util.Map;

public class SharedPreferencesHelper {
    private static SharedPreferencesHelper sInstance;

    public static synchronized SharedPreferencesHelper getInstance() {
        if (sInstance == null) sInstance = new SharedPreferencesHelper();
        return sInstance;
    }

    /**
     * Checks if Andromeda shared preferences is saved on the same place
     * and copies the saved preferences to Orion supporting names
     */
    public void migrateAndromedaToOrionPrefs(){

        SharedPreferences andromedaSharedPrefs = PreferenceManager.getDefaultSharedPreferences(NitroApplication
                .getInstance());
        // Once the flag is set, migration never runs again. Empty default preferences return
        // without setting the flag, so they are checked again on every call.
        if (NitroApplication.getInstance().getSettingsManager().sharedPrefsMigrated.value()
                || !isAndromedaPreferencesSet(andromedaSharedPrefs)){
            return;
        }

        JsonObject prefsKeysJson = (JsonObject) Utils.readAssetFile("PrefsMigrationKeys.json",true);
        Map<String, String> prefsKeysMap = (Map) Utils.toMap(prefsKeysJson);

        // An empty mapping file also returns before the flag is set.
        if (prefsKeysMap.size() == 0)
            return;

        for (Map.Entry<String, String> entry: prefsKeysMap.entrySet()) {
            String andromedaPrefKey = entry.getKey();
            String orionPrefKey = entry.getValue();

            // Every mapped key is handled as a boolean. A key with no old value keeps the stored
            // Orion value, or false when there is none.
            Boolean defaultValue = (Boolean) SettingsManager.fetchValue(orionPrefKey);
            boolean currentValue = andromedaSharedPrefs.getBoolean(andromedaPrefKey, defaultValue != null ? defaultValue : false);

            // The push preference is also recorded as a pending change
            if (orionPrefKey.equals("pushNotificationOption"))
                Utils.addPendingChanges("pushNotificationOption", currentValue);

            // Save migrated preferences to Orion supporting fetch and push preferences names
            SettingsManager.storeValue(orionPrefKey, currentValue);
        }

        // The flag is set only after every key is stored. A failure partway leaves it unset, so
        // the whole migration repeats on the next call.
        NitroApplication.getInstance().getSettingsManager().sharedPrefsMigrated.setValue(true);
    }

    private boolean isAndromedaPreferencesSet(SharedPreferences andromedaSharedPrefs){

        return andromedaSharedPrefs.getAll().size() > 0 ? true : false;
    }
}
