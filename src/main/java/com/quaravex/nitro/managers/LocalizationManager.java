/*
 * Resolves UI strings through JSON translation objects, and falls back to the lookup key itself.
 * It tries the downloaded translation, then the copy persisted in settings, then a bundled asset
 * chosen by the app locale. fetchTranslationFromToken picks a language from the token's client
 * config and the device locale. getTranslation then downloads that language, persists it and
 * rebuilds the in-memory object. The singleton is created lazily with double-checked locking.
 * initWithApplication should set the project key before any download, since that key is sent with
 * the request.
 */
package com.quaravex.nitro.managers;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.tools.FileUtils;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class LocalizationManager {

    /**
     * Filled with a supported locale code: "fr" gives "defaultTranslation_fr.json".
     */
    private static final String DEFAULT_LOCALE_TRANSLATION_KEY_FORMAT = "defaultTranslation_%1$s.json";
    public static final String DEFAULT_TRANSLATION_FILE_KEY = "defaultTranslation.json";

    /**
     * Sent as the first argument of every fetchTranslation request.
     */
    private String mLocalizationProjectKey;

    private static LocalizationManager sInstance;

    /**
     * Assigned only by setTranslationFileObject, which runs after a successful download.
     */
    private JsonObject mTranslationFileObject;
    private Gson mGson = new Gson();

    /**
     * Raw JSON text of the last downloaded translation. When non-empty it wins over the bundled
     * asset in setTranslationFileObject.
     */
    private String mStoredTranslation;

    public static final String BADGE_PREFIX_KEY = "app.badge";
    public static final String PLATFORM_KEY = "android";

    public static final String KEY_CLIENT_CONFIG = "client_config";
    public static final String KEY_LANGUAGE_CODES = "language_codes";
    public static final String KEY_DEFAULT_LANGUAGE_CODE = "default_language_code";
    public static final String KEY_TRANSLATION = "translation";

    private LocalizationManager() {
    }

    public static LocalizationManager getInstance() {
        if (sInstance == null) {
            synchronized (LocalizationManager.class) {
                if (sInstance == null) {
                    sInstance = new LocalizationManager();
                }
            }
        }
        return sInstance;
    }

    public void initWithApplication(NitroApplication application) {
        setLocalizationProjectKey(application.getLocalizationProjectKey());
    }

    public static Context getApplicationContext() {
        return NitroApplication.getInstance();
    }

    public void setLocalizationProjectKey(String localizationProjectKey) {
        mLocalizationProjectKey = localizationProjectKey;
    }

    /**
     * Returns the resource's entry name, not its text.
     */
    public String getStringResourceById(@StringRes int id) {
        return getApplicationContext().getResources().getResourceEntryName(id);
    }

    /**
     * The string resource's value is used as the translation key, not as displayed text.
     */
    public String getStringTranslationKey(@StringRes int id) {
        return getApplicationContext().getString(id);
    }

    public String getTranslatedStringById(@StringRes int id) {
        return getTranslatedStringByName(getStringTranslationKey(id));
    }

    public String getTranslatedStringById(@StringRes int id, Object... formatArgs) {
        // The translated text becomes the format pattern, so its placeholders must line up with
        // formatArgs.
        return String.format(getTranslatedStringById(id), formatArgs);
    }

    public String getTranslatedStringByName(String name) {
        // look up in the loaded translation, then the stored one, then the bundled default file
        JsonElement translation = Utils.getObjectForKeyPath(mTranslationFileObject, name);

        if (translation == null) {
            // The persisted copy is read back from SettingsManager and cast to JsonObject.
            translation = Utils.getObjectForKeyPath((JsonObject) SettingsManager.fetchValue(KEY_TRANSLATION), name);
            if (translation == null) {
                // The bundled asset is read and parsed again on every miss.
                translation = Utils.getObjectForKeyPath(getTranslationFileObject(getTranslationFileName(null)), name);
            }
        }

        // A missing value, an empty one, or the empty JSON string literal "\"\"" all return the
        // key, so a blank translation shows the key name.
        if (translation == null || TextUtils.isEmpty(translation.toString()) || translation.toString().equals("\"\"")) {
            return name;
        }

        return translation.getAsString();
    }

    /**
     * Prefers the downloaded text and uses the bundled asset for the current locale only when
     * nothing was downloaded.
     */
    private void setTranslationFileObject() {
        String translationJsonText = null;

        if (mStoredTranslation != null && mStoredTranslation.length() > 0) {
            translationJsonText = mStoredTranslation;
        } else {
            translationJsonText = FileUtils.readFileFromAssets(getDefaultTranslationFileName());
        }

        mTranslationFileObject = mGson.fromJson(translationJsonText, JsonElement.class).getAsJsonObject();
    }

    private String getDefaultTranslationFileName() {
        return getTranslationFileName(null);
    }

    /**
     * A null localeCode means the app locale's language. Example: "de" listed in supported_locales
     * gives "defaultTranslation_de.json", while an unlisted language gives
     * "defaultTranslation.json".
     */
    private String getTranslationFileName(@Nullable String localeCode) {
        String language = NitroApplication.getInstance().getSettingsManager().getLocale().getLanguage();

        if (localeCode == null) {
            localeCode = language;
        }

        String[] stringArray = getApplicationContext().getResources().getStringArray(R.array.supported_locales);

        for (String code : stringArray) {
            if (code.equals(localeCode)) {
                return String.format(DEFAULT_LOCALE_TRANSLATION_KEY_FORMAT, localeCode);
            }
        }

        return DEFAULT_TRANSLATION_FILE_KEY;
    }

    private JsonObject getTranslationFileObject(String fileName) {
        String translationJsonText = FileUtils.readFileFromAssets(fileName);

        return mGson.fromJson(translationJsonText, JsonElement.class).getAsJsonObject();
    }

    /**
     * On OK the response is persisted, kept as raw text and parsed, in that order. On any other
     * status only a debug line is written, and the current translation stays in use.
     */
    public void getTranslation(String elang) {
        String apiKey = NitroApplication.getInstance().getSettingsManager().getGatewayKey("i18n");
        APIManager.getInstance().performCall("i18n", "fetchTranslation", (call, responseMap, data, error, status) -> {
            if (APIManager.ApiManagerCallback.isOK(status)) {
                SettingsManager.storeValue(KEY_TRANSLATION, data);
                // Must be set before setTranslationFileObject, which reads this field to choose
                // its source.
                mStoredTranslation = data.toString();
                setTranslationFileObject();
                LoggerManager.debug("Download Translation succeeded %s", data.toString());
            } else {
                LoggerManager.debug("Download Translation failed %s", error != null ? error.toString() : data != null ? data.toString() : "");
            }
        }, mLocalizationProjectKey, PLATFORM_KEY, elang, apiKey);
    }

    /**
     * Picks the language to download. A failed call uses the app locale. An OK response with no
     * codes uses default_language_code if present, else the app locale. With codes, the device's
     * first locale is used if listed, then the default, then the app locale. Example: codes
     * ["en","es"] with device "es" stores appLocale "es" and downloads "es". OK with null data
     * does nothing.
     */
    public void fetchTranslationFromToken() {
        APIManager.getInstance().performCall("gatewayGames", "getTokenDetails", (call, headers, data, error, status) -> {
            if (APIManager.ApiManagerCallback.isFailed(status)) {
                LoggerManager.error("Failed to get language_codes");
                getTranslation(NitroApplication.getInstance().getSettingsManager().getLocale().getLanguage());

            } else if (APIManager.ApiManagerCallback.isOK(status) && data != null) {
                HashMap<String, Object> responseMap = Utils.toMap((JsonObject) data);
                HashMap<String, Object> configs = (HashMap<String, Object>) responseMap.get(KEY_CLIENT_CONFIG);
                ArrayList<String> languageCodes = (ArrayList<String>) configs.get(KEY_LANGUAGE_CODES);
                if (languageCodes == null || languageCodes.isEmpty()) {
                    if (configs.containsKey(KEY_DEFAULT_LANGUAGE_CODE)) {
                        String lang = (String) configs.get(KEY_DEFAULT_LANGUAGE_CODE);
                        // The chosen language is saved as appLocale before the download starts.
                        NitroApplication.getInstance().getSettingsManager().appLocale.setValue(lang);
                        getTranslation(lang);
                    } else {
                        getTranslation(NitroApplication.getInstance().getSettingsManager().getLocale().getLanguage());
                    }

                } else {
                    // prefer the device language when the backend supports it
                    LocaleListCompat local = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
                    // Only the first entry of the system locale list is considered.
                    String mAppLanguage = local.get(0).getLanguage();
                    if (languageCodes.contains(mAppLanguage)) {
                        NitroApplication.getInstance().getSettingsManager().appLocale.setValue(mAppLanguage);
                        getTranslation(mAppLanguage);
                    } else if (configs.containsKey(KEY_DEFAULT_LANGUAGE_CODE)) {
                        String lang = (String) configs.get(KEY_DEFAULT_LANGUAGE_CODE);
                        NitroApplication.getInstance().getSettingsManager().appLocale.setValue(lang);
                        getTranslation(lang);
                    } else {
                        getTranslation(NitroApplication.getInstance().getSettingsManager().getLocale().getLanguage());
                    }
                }
            }
        });

    }
}
