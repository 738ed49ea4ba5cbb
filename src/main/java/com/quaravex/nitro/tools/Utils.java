/*
 * Collects the static helpers the rest of the app calls for resource lookup by name, JSON-to-map
 * conversion and key-path access, date formatting, localization, snackbar messages,
 * reflection-based setters and method calls, view sizing and tinting, share and email intents, and
 * file URIs. Most helpers reach the app through getApplicationContext, which returns
 * NitroApplication.getInstance(), and through that application's SettingsManager for client
 * configuration, locale and pagination values, so the application instance must exist before they
 * run. The shared static state is one Gson instance, one Handler bound to the main looper, and a
 * cache of SimpleDateFormat instances kept in a plain HashMap with no locking. JSON data usually
 * passes from Gson JsonObject and JsonArray values through toMap and toList into plain HashMap and
 * List trees, which getValueByKey, getObjectForKeyPath and reMap then search or reshape in place.
 */
package com.quaravex.nitro.tools;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.quaravex.nitro.ArticleState;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.managers.SettingsManager;
import com.quaravex.nitro.templates.DynamicImageView;
import com.quaravex.nitro.templates.RenderableActivity;
import com.quaravex.nitro.templates.top_snackbar.TopSnackBar;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every member is static, so the class is used without instances; the only mutable state is the
 * Gson, Handler and date-format cache fields below.
 */
public class Utils {
    /**
     * EMAIL, EMAIL_SUBJECT, EMAIL_BODY, SEND_EMAIL_TITLE and SHARE_TITLE are keys read through
     * SettingsManager.getValueFromClientConfig by sendEmail and the share helpers, not the values
     * themselves.
     */
    public static final String EMAIL = "email";
    private static final String MAILTO_SCHEME = "mailto";
    private static final String SEND_EMAIL_TITLE = "sendEmailTitle";
    /**
     * ATTRIBUTES names the list of key/value maps inside a request or result body; ATTRIBUTES_KEY
     * and ATTRIBUTES_VALUE are the field names of each entry, written by addLcmAttributesToBody
     * and read by attributesArrayToHashMap and getAttributeValueByName.
     */
    public static final String ATTRIBUTES = "attributes";
    public static final String ATTRIBUTES_KEY = "key";
    public static final String ATTRIBUTES_VALUE = "value";
    private static final String SHARE_TITLE = "shareTitle";
    /**
     * Compared ignoring case with Build.MANUFACTURER in getUriForFile, and also used there as the
     * name of the cache subdirectory that receives copied files.
     */
    private static final String HUAWEI_MANUFACTURER = "Huawei";
    private static final String EMAIL_SUBJECT = "emailSubject";
    private static final String EMAIL_BODY = "emailBody";
    /**
     * These two are cache keys for mSimpleDateFormat, not patterns; the matching patterns come
     * from string resources passed alongside them.
     */
    private static final String SIMPLE_DATE_TIME_FORMAT = "simpleDateTimeFormat";
    private static final String MILLI_SECOND_DATE_TIME_FORMAT = "milliSecondDateTimeFormat";

    /**
     * Matches one lowercase letter followed by a run of uppercase letters; camelCaseToSnakeCase
     * puts an underscore between the two groups.
     */
    static final String regexCamelCaseConverter = "([a-z])([A-Z]+)";
    /**
     * One Gson instance shared by readAssetFile, mapToJson, toJsonObject(Object) and getGson.
     */
    private static Gson mGson = new Gson();
    /**
     * Bound to the main looper, so every runnable posted through runOnUiThread runs on the UI
     * thread whatever thread posted it.
     */
    private static Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * SimpleDateFormat instances keyed by a caller-chosen string; entries are never evicted here,
     * and SimpleDateFormat keeps mutable parsing state inside each instance.
     */
    private static HashMap<String,SimpleDateFormat> mSimpleDateFormat = new HashMap<>();

    /**
     * Returns the live cache map itself, so a caller that clears or edits it changes what
     * getDateFormat hands out afterwards.
     */
    public static HashMap<String,SimpleDateFormat> getSimpleDateFormat() {
        return mSimpleDateFormat;
    }

    /**
     * Helpers that need a Context without taking one go through this, so they depend on
     * NitroApplication.getInstance() being set.
     */
    public static Context getApplicationContext() {
        return NitroApplication.getInstance();
    }

    /**
     * Always posts instead of running inline, even on the main thread, so the runnable runs after
     * the current message is done; a delay of 0 still defers it.
     */
    public static void runOnUiThread(Runnable runnable, long delayInMillis) {
        uiHandler.postDelayed(runnable, delayInMillis);
    }

    public static void runOnUiThread(Runnable runnable) {
        runOnUiThread(runnable, 0);
    }

    /**
     * Looks up by key only: once a key is cached, a later call with the same key and a different
     * pattern gets the first formatter with its first pattern. New instances use the default
     * Locale at creation time, so a later locale change does not reach cached entries.
     */
    private static SimpleDateFormat getDateFormat(String key, String format){
        if(mSimpleDateFormat.containsKey(key)) {
            return mSimpleDateFormat.get(key);
        } else {
              mSimpleDateFormat.put(key,new SimpleDateFormat(format, Locale.getDefault()));
              return mSimpleDateFormat.get(key);
        }
    }

    public static Object readAssetFile(String assetFile, boolean shouldConvertToJson){
        BufferedReader reader = null;
        Object result = null;
        try
        {
            // Reads the whole asset as text; an IOException such as a missing asset leaves result
            // null, and the reader is still closed in the finally block.
            reader = new BufferedReader(new InputStreamReader(getApplicationContext().getAssets().open(assetFile)));
            result = IOUtils.toString(reader);
        } catch (IOException e){
            // Do nothing
        } finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                } catch (IOException ignored) { }
            }
        }

        // Conversion happens only when asked for, when the read succeeded and when the name ends
        // in ".json"; otherwise the raw String is returned. The first non-blank character picks
        // the type, "[" giving a JsonArray and anything else a JsonObject, and malformed text
        // makes Gson throw to the caller.
        if(shouldConvertToJson && result != null && assetFile.endsWith(".json")) {
            Class resultClass = result.toString().trim().startsWith("[") ? JsonArray.class : JsonObject.class;
            result = mGson.fromJson(result.toString(), resultClass);
        }

        return result;
    }

    public static Object readAssetFile(String assetFile){
        return readAssetFile(assetFile,false);
    }

    /**
     * Null, blank or unknown names resolve to resource id 0, which getDrawable turns into null.
     */
    public static Drawable getDrawableByName(String name){
        return getDrawable(getDrawableResByName(name));
    }

    /**
     * Returns null for id 0 instead of asking ContextCompat to load an id that cannot exist.
     */
    @Nullable
    public static Drawable getDrawable(int drawableResourceId) {
        return drawableResourceId != 0
                ? ContextCompat.getDrawable(getApplicationContext(), drawableResourceId)
                : null;
    }

    /**
     * Falls back to defaultDrawable whenever the name yields no drawable, including null or blank
     * names.
     */
    public static Drawable getDrawableByName(String name,Drawable defaultDrawable){
        Drawable drawable = getDrawableByName(name);
        if(drawable == null)
            drawable = defaultDrawable;
        return drawable;
    }

    /**
     * Names starting with "icon" are rewritten with String.replace, which changes every
     * occurrence: "icon_home" becomes "ic_home" and "icon_icon" becomes "ic_ic". Null or blank
     * names return 0 without any lookup.
     */
    public static int getDrawableResByName(String name){
        if(name != null && !name.trim().isEmpty()) {
            if(name.startsWith("icon"))
                name = name.replace("icon", "ic");
            return Utils.getResourceIdByName(name, "drawable");
        }
        return 0;
    }

    public static int getIdByName(@NonNull String name) {
        return getResourceIdByName(name, "id");
    }

    public static int getLayoutIdByName(@NonNull String name) {
        return getResourceIdByName(name, "layout");
    }

    public static int getStyleIdByName(@NonNull String name) {
        return getResourceIdByName(name, "style");
    }

    /**
     * getIdentifier searches the app's own package and returns 0 when no resource of that name and
     * type exists; callers such as getDrawable and getStringResourceByName treat 0 as not found.
     */
    public static int getResourceIdByName(@NonNull String resourceName, @NonNull String resourceType ) {
        return getApplicationContext().getResources().getIdentifier(resourceName, resourceType, getApplicationContext().getPackageName());
    }

    /**
     * Inflates loading_indicator without attaching it to parent; the cast assumes that layout's
     * root view is a LoadingIndicator.
     */
    public static LoadingIndicator getLoadingIndicator(ViewGroup parent) {
        return (LoadingIndicator) loadView(parent, R.layout.loading_indicator);
    }

    public static boolean isVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * The view comes back detached, so the caller must add it to parent. With a refreshAction the
     * button is shown and a click first removes the view with id refresh_failed_view from parent,
     * when present, and only then runs the action; without an action the button is hidden.
     */
    public static View getFailedRefreshView(ViewGroup parent, Runnable refreshAction) {
        View failedView = loadView(parent, R.layout.renderable_refresh_failed);
        if(failedView != null) {
            ImageButton refreshBtn = failedView.findViewById(R.id.refresh_button);
            if(refreshAction != null) {
                refreshBtn.setVisibility(View.VISIBLE);
                refreshBtn.setOnClickListener(v -> {
                    View view = parent.findViewById(R.id.refresh_failed_view);
                    if (view != null) {
                        parent.removeView(view);
                    }
                    refreshAction.run();
                });
            } else
                refreshBtn.setVisibility(View.GONE);
        }
        return failedView;
    }

    /**
     * Works on a shallow copy, so data itself is untouched. The key is filled only when it is
     * absent and "imageUrl" exists: the default_image_http_scheme text plus ":" is put in front
     * and the result goes through the template at the default icon size for both width and height.
     */
    public static HashMap<String, Object> replaceImageUrl(String key, HashMap<String, Object> data) {
        HashMap<String, Object> targetDataMap = new HashMap<>(data);
        if(!targetDataMap.containsKey(key)) {
            if (targetDataMap.containsKey("imageUrl")) {
                String scheme = getApplicationContext().getResources().getString(R.string.default_image_http_scheme);
                targetDataMap.put(key, generateImageUrlFromTemplate(scheme + ":" + targetDataMap.get("imageUrl")));
            }
        }
        return targetDataMap;
    }

    /**
     * Inflates with the application context rather than an Activity.
     */
    public static View loadView(@Nullable ViewGroup parent, @LayoutRes int layout) {
        return loadView(getApplicationContext(), parent, layout);
    }

    /**
     * attachToRoot is false: parent only supplies layout params for the inflated root, and the
     * caller must add the returned view itself.
     */
    public static View loadView(@NonNull Context context, @Nullable ViewGroup parent, @LayoutRes int layout) {
        return LayoutInflater.from(context).inflate(layout, parent, false);
    }

    /**
     * Each query parameter name maps to its first decoded value from Uri.getQueryParameter, so
     * repeated names keep only that first value. Uri.getQueryParameterNames works only on
     * hierarchical URIs and throws for opaque ones.
     */
    public static HashMap<String, Object> getUrlParams(String url) {
        HashMap<String, Object> params = new HashMap<>();
        Uri uri = Uri.parse(url);
        Set<String> paramsName = uri.getQueryParameterNames();

        for (String param :
                paramsName) {
            params.put(param, uri.getQueryParameter(param));
        }
        return params;
    }

    /**
     * Example: "userId" becomes "user_Id" and then "user_id"; "myURLValue" becomes "my_URLValue"
     * and then "my_urlvalue", because the whole uppercase run is one group. Text with no
     * lowercase-to-uppercase change is only lowercased.
     */
    public static String camelCaseToSnakeCase(String camelString) {
        return camelString.replaceAll(regexCamelCaseConverter, "$1_$2").toLowerCase();
    }

    /**
     * Convert a string to camel case format using the given separator
     * @param string The string to convert (cannot be null)
     * @param separator The separator (cannot be null)
     * @return A camel case format string
     */
    public static String convertToCamelCase(@NotNull String string, @NotNull String separator) {
        // Example with separator "_": "USER_first_name" splits into USER, first and name, each is
        // lowercased and capitalized into "UserFirstName", and the first letter is lowered to give
        // "userFirstName". The separator is a regular expression, since String.split takes one.
        StringBuilder builder = new StringBuilder();
        String words[] = string.split(separator);
        for (String word : words)
            builder.append(capitalizeFirstLetter(word.toLowerCase()));
        return lowerizeFirstLetter(builder.toString());
    }

    /**
     * Null and empty input come back unchanged; replaceFirst changes the first occurrence of the
     * first character, which is the one at index 0.
     */
    public static String capitalizeFirstLetter(String input) {
        if (TextUtils.isEmpty(input)) return input;

        String firstLetter = String.valueOf(input.charAt(0));
        return input.replaceFirst(firstLetter, firstLetter.toUpperCase());
    }
    
    public static String lowerizeFirstLetter(String input) {
        if (TextUtils.isEmpty(input)) return input;

        String firstLetter = String.valueOf(input.charAt(0));
        return input.replaceFirst(firstLetter, firstLetter.toLowerCase());
    }
    
    /**
     * Uses the default_icon_size dimension in pixels for both width and height.
     */
    public static String generateImageUrlFromTemplate(String url) {
        int mDefaultIconSize = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.default_icon_size);
        return generateImageUrlFromTemplate(url,mDefaultIconSize, mDefaultIconSize);
    }

    /**
     * The image format comes from the client config key "imageFileFormat", defaulting to "jpeg".
     */
    public static String generateImageUrlFromTemplate(String url,int width, int height) {
        String defaultImageFormat = NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("imageFileFormat", "jpeg");
        return generateImageUrlFromTemplate(url, width, height, defaultImageFormat);
    }

    /**
     * Null or empty URLs are returned as is. A URL not starting with "http" gets the default
     * scheme from SettingsManager plus ":" in front, then placeholders are filled:
     * "//h/img_{width}x{height}.{suffix}" with 100, 50 and "jpeg" becomes that scheme followed by
     * "://h/img_100x50.jpeg".
     */
    public static String generateImageUrlFromTemplate(String url, int width, int height, String format) {
        if (TextUtils.isEmpty(url)) return url;

        String httpScheme = url.startsWith("http") ? "" : NitroApplication.getInstance().getSettingsManager().getDefaultHttpScheme() + ":";
        
        return httpScheme + url.replace("{width}", String.valueOf(width))
                .replace("{height}", String.valueOf(height))
                .replace("{suffix}", format);
    }
    public static String composePriceText(BigDecimal price, Currency currency) {
        // Formats with a currency instance for the app locale from SettingsManager, not the device
        // locale; the cast assumes NumberFormat.getCurrencyInstance returns a DecimalFormat.
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getCurrencyInstance(NitroApplication.getInstance().getSettingsManager().getLocale());

        // A null currency blanks the symbol, so only the number appears, still with the locale's
        // grouping and decimal separators.
        if (currency == null) {

            DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
            symbols.setCurrencySymbol("");
            formatter.setDecimalFormatSymbols(symbols);
        } else if (!formatter.getCurrency().getCurrencyCode().equals(currency.name())) {

            // Reached only when currency.name() differs from the locale's currency code: fresh
            // symbols for the app locale get that java.util.Currency and the symbol from
            // currency.getSymbol(). java.util.Currency.getInstance throws IllegalArgumentException
            // when name() is not a known ISO 4217 code. When the codes match, the locale's own
            // symbols stay.
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(NitroApplication.getInstance().getSettingsManager().getLocale());
            symbols.setCurrency(java.util.Currency.getInstance(currency.name()));
            symbols.setCurrencySymbol(currency.getSymbol());

            formatter.setDecimalFormatSymbols(symbols);
        }
        // Only the maximum fraction digits come from the integer resource; DecimalFormat lowers
        // the minimum to match when it was above the new maximum.
        formatter.setMaximumFractionDigits(getApplicationContext().getResources().getInteger(R.integer.price_format_custom_maximum_fraction_digits));

        return formatter.format(price);
    }

    /**
     * Returns null for a null array and also when no element is a JsonObject, because the list is
     * created only at the first object; other elements are skipped. Each object goes through toMap
     * with embedded-JSON parsing on.
     */
    public static ArrayList<HashMap<String, Object>> toArrayList(JsonArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }

        ArrayList<HashMap<String, Object>> results = null;
        for (int i = 0; i < jsonArray.size(); i++) {
            if (jsonArray.get(i) instanceof JsonObject) {
                JsonObject object = (JsonObject) jsonArray.get(i);
                if (object != null) {
                    if (results == null) {
                        results = new ArrayList<>();
                    }
                    results.add(toMap(object));
                }
            }
        }
        return results;
    }

    /**
     * Null gives null and an empty array an empty list. Each element goes through
     * JsonElement.getAsString, so primitives become their text while objects make Gson throw.
     */
    public static ArrayList<String> toStringsArrayList(JsonArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }

        ArrayList<String> results = new ArrayList<>();
        for (JsonElement element : jsonArray) {
            results.add(element.getAsString());
        }
        return results;
    }

    /**
     * Requires a JSON object at the root: getAsJsonObject throws for an array or primitive root,
     * and the parser throws on malformed text.
     */
    public static HashMap toMap(String json) {
        return toMap(new JsonParser().parse(json).getAsJsonObject());
    }

    public static HashMap toMap(JsonObject object) {
        return toMap(object, true);
    }

    /**
     * A null object gives an empty map. Keys whose value is JSON null are left out entirely, so
     * containsKey is false for them afterwards.
     */
    public static HashMap toMap(JsonObject object, boolean parseEmbeddedJson) {
        HashMap map = new HashMap();
        if(object == null){
            return map;
        }
        Set<String> keysSet = object.keySet();
        for (String key :
                keysSet) {
            Object value = object.get(key);
            if (value instanceof JsonNull) {
                continue;
            }
            if(!parseEmbeddedJson) {
                    // Without embedded parsing each value is cast to JsonPrimitive and stored as
                    // its text, so every value must be a primitive; the JSON values true and 5 end
                    // up as the Strings "true" and "5".
                    value = ((JsonPrimitive)value).getAsString();
                } else if (value instanceof JsonArray) {
                    value = toList((JsonArray) value);
                } else if (value instanceof JsonObject) {
                    value = toMap((JsonObject) value);
                } else {
                    // Handle the case when a JSON is embedded within a JSON (string) value
                    try {
                        // A primitive's text is tried as JSON: the string value {"a":1} becomes
                        // the map {a="1"} and the string [1,2] becomes the list ["1", "2"].
                        JsonElement element = new JsonParser().parse(((JsonPrimitive) value).getAsString());
                        if (element.isJsonObject()) {
                            value = toMap(element.getAsJsonObject());
                        } else if (element.isJsonArray()) {
                            value = toList(element.getAsJsonArray());
                        } else {
                            // When the text parses to a primitive, the original primitive is
                            // converted, not the parse result, so the JSON string "true" stays the
                            // String "true" while the JSON boolean true becomes Boolean.TRUE.
                            value = getJsonPrimitiveValue(value);
                        }
                    } catch (JsonSyntaxException ignored) {
                        // Text that is not valid JSON falls back to the same plain primitive
                        // conversion.
                        value = getJsonPrimitiveValue(value);
                    }
                }
            map.put(key, value);
        }

        return map;
    }

    /**
     * Booleans become Boolean, while numbers and strings both become String, so numeric JSON
     * values never come out as Number; any other element is returned unchanged.
     */
    private static Object getJsonPrimitiveValue(Object value) {
        JsonPrimitive primitive = (JsonPrimitive) value;
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        } else if (primitive.isNumber()) {
            return  primitive.getAsString();
        } else if (primitive.isString()) {
            return primitive.getAsString();
        }
        return value;
    }

    /**
     * Converts element by element, recursing into nested arrays and objects; nested objects go
     * through toMap with embedded-JSON parsing, while strings directly inside the array are not
     * parsed as JSON.
     */
    public static List<Object> toList(JsonArray array) {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.size(); i++) {
            Object value = array.get(i);
            if (value instanceof JsonArray) {
                value = toList((JsonArray) value);
            }
            else if (value instanceof JsonObject) {
                value = toMap((JsonObject) value);
            }else{
                value = getJsonPrimitiveValue(value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Matching ignores case; null or any other text yields defaultValue.
     */
    public static int getOrientationValue(@Nullable String orientation, int defaultValue) {
        if("vertical".equalsIgnoreCase(orientation)) {
            return LinearLayoutManager.VERTICAL;
        } else if("horizontal".equalsIgnoreCase(orientation)) {
            return LinearLayoutManager.HORIZONTAL;
        } else
            return defaultValue;
    }

    /**
     * Serializes with the shared Gson, which by default leaves out entries whose value is null.
     */
    public static String mapToJson(Map<String, Object> map) {
        return mGson.toJson(map);
    }

    /**
     * isOnline runs first, so getType is read only after the network info was found non-null and
     * connected; both the MOBILE and MOBILE_DUN types count as mobile.
     */
    public static boolean isOnMobileNetwork () {
       return isOnline() && (NetworkUtils.getNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE
                || NetworkUtils.getNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE_DUN);
    }

    /**
     * Missing network info counts as offline.
     */
    public static boolean isOnline() {
        return NetworkUtils.getNetworkInfo() != null && NetworkUtils.getNetworkInfo().isConnected();
    }

    public static Gson getGson() {
        return mGson;
    }

    /**
     * Resize the Card WithView Based On the Device Screen Size
     * It display 2.5 cardView on Portrait and 4.5 on Landscape Mode
     *
     * @return cardViewWidth
     */
    public static int resizeCardViewWidth() {
        double numberOfCardsToDisplay;
        // Only SCREEN_ORIENTATION_PORTRAIT counts as portrait here; reverse portrait and both
        // landscapes use the 4.5 factor.
        boolean isPortraitMode = getOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        float screenPadding = getApplicationContext().getResources().getDimension(R.dimen.recyclerView_paddingHorizontal);
        float cardViewMargin = Utils.getApplicationContext().getResources().getDimension(R.dimen.material_defaultSpacing_half);
        if (isPortraitMode) {
            numberOfCardsToDisplay = 2.5;
        } else {
            numberOfCardsToDisplay = 4.5;
        }
        // The margin is charged once per card, fractions included. Example in portrait with a
        // width of 1080 px, 32 px padding and 8 px half spacing: (1080 - 32 - 8 * 2.5) / 2.5 =
        // 411.2, truncated to 411.
        return (int) ((getOrientedScreenWidth() - screenPadding - (cardViewMargin * numberOfCardsToDisplay)) / numberOfCardsToDisplay);
    }

    public static int resizeCardViewWidth(double numberOfCardsToDisplay) {
        float screenPadding = getApplicationContext().getResources().getDimension(R.dimen.recyclerView_paddingHorizontal);
        float cardViewMargin = Utils.getApplicationContext().getResources().getDimension(R.dimen.material_defaultSpacing_half);
        // Same formula with a caller-chosen card count instead of the orientation-based one.
        return (int) ((getOrientedScreenWidth() - screenPadding - (cardViewMargin * numberOfCardsToDisplay)) / numberOfCardsToDisplay);
    }

    /**
     * Returns the screen orientation (ActivityInfo.SCREEN_ORIENTATION_*) derived from the display
     * rotation and the natural orientation of the device.
     */
    public static int getOrientation() {
        // Uses the default display's rotation and its current pixel size; getMetrics reports the
        // size as rotated, so width and height swap when the device turns.
        WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        int orientation;
        final int rotation = display.getRotation();
        final int displayWidth = displayMetrics.widthPixels;
        final int displayHeight = displayMetrics.heightPixels;

        // This test recognises devices that are naturally portrait: upright or upside down they
        // are taller than wide, turned sideways wider than tall. For them rotation maps straight
        // across, 0 to portrait and 90 to landscape.
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && displayHeight > displayWidth) ||
                ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && displayWidth > displayHeight)) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        } else {
            // Otherwise the device is taken as naturally landscape, so the mapping shifts by a
            // quarter turn: rotation 0 is landscape and 90 is portrait. A square screen also lands
            // here, since neither strict comparison holds.
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        return orientation;
    }

    /**
     * Picks the shorter side of the app's display metrics for SCREEN_ORIENTATION_PORTRAIT and the
     * longer side for every other value, reverse portrait included; on a 1080 by 1920 screen that
     * is 1080 in portrait and 1920 otherwise.
     */
    public static int getOrientedScreenWidth() {
        final int screenWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        final int screenHeight = getApplicationContext().getResources().getDisplayMetrics().heightPixels;

        int orientedScreenWidth;
        if (getOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            orientedScreenWidth = Math.min(screenWidth, screenHeight);
        } else {
            orientedScreenWidth = Math.max(screenWidth, screenHeight);
        }
        return orientedScreenWidth;
    }

    /**
     * Sets the whole system UI visibility value, so other SYSTEM_UI flags already on the decor
     * view are cleared.
     */
    public static void showStatusBar(Activity activity,boolean show){
        int visibility =   show  ? View.SYSTEM_UI_FLAG_VISIBLE : View.SYSTEM_UI_FLAG_FULLSCREEN;
        activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
    }

    public static WindowManager getWindowManager(Context context) {
        return (WindowManager) context.getSystemService(Activity.WINDOW_SERVICE);
    }

    /**
     * Rounds to the nearest pixel: 16 dp at density 2.0 gives 32, and 5 dp at density 1.5 gives
     * 7.5, rounded to 8. Zero, or a missing application context, returns the input unchanged.
     */
    public static int dpToPx(int dp) {
        return getApplicationContext() != null && dp != 0
                ? Math.round(dp * getApplicationContext().getResources().getDisplayMetrics().density)
                : dp;
    }

    /**
     * Returns 0 when no activity is current. Otherwise the diagonal uses density times 160 as dpi:
     * 1080 by 1920 px at density 3 gives 480 dpi, 2.25 by 4.0 inches and a diagonal of about 4.59.
     */
    public static double getDisplaySize() {
        if(NitroApplication.getCurrentActivity() == null)
            return 0;

        DisplayMetrics metrics = NitroApplication.getCurrentActivity().getResources().getDisplayMetrics();
        // device dimensions in pixels
        double dpi = 160f * metrics.density;
        double widthPix = metrics.widthPixels;
        double heightPix = metrics.heightPixels;
        // width of the device in inches, eg. 3.55 in
        double widthIn = widthPix / dpi;
        // height of the device in inches, eg. 1.99 in
        double heightIn = heightPix / dpi;
        // A rough estimate of the screen size, eg. 4.07 in
        return  Math.sqrt(
                Math.pow(widthIn, 2) +
                        Math.pow(heightIn, 2));
    }

    /**
     * Searches like the generic overload and converts a found value with toString, so a nested
     * number or map comes back as its text; null when nothing is found.
     */
    public static String getValueByKey(@Nullable Map<String, ?> map, String key) {
        Object value = getValueByKey(map, key, String.class);
        if (value != null)
            value = value.toString();

        return (String) value;
    }

    /**
     * Depth-first search for key: a top-level hit returns at once, even when its value is null.
     * Otherwise each nested Map, and each Map inside a nested List, is searched in the iteration
     * order of map.values(), and the first non-null result wins. The cast to T is unchecked, so a
     * wrong type fails only where the caller uses the result.
     */
    public static <T> T getValueByKey(Map<String, ?> map, String key, Class clazz) {
        if(map == null || TextUtils.isEmpty(key)) {
            return null;
        }

        if( map.containsKey(key)){
            return (T) map.get(key);
        }else{
            for (Object nested :
                    map.values()) {
                if(nested == null)
                    continue;
                if(nested instanceof Map) {
                    Object result = getValueByKey((Map<String, Object>) nested, key,clazz);
                    if( result == null)
                        continue;
                    return (T) result;
                } else if(nested instanceof List){
                    for (int i = 0; i < ((List<Object>)nested).size(); i++) {
                        if (((List<Object>) nested).get(i) instanceof Map) {
                            Object result = getValueByKey((Map<String, Object>) ((List<Object>) nested).get(i), key, clazz);

                            if(result == null)
                                continue;
                            return (T) result;
                        }
                    }
                }
            }
            return null;
        }
    }


    /**
     * Walks dot-separated keys through nested Maps, and a null value at any step gives null. A
     * List step reads the next segment as an index and consumes it: for {items=[{id=7}]} the path
     * "items.0.id" visits items, takes element 0, then reads id and returns 7.
     */
    public static Object getObjectForKeyPath(Map source, String keyPath) {
        if (keyPath == null || source == null)
            return null;

        String[] keyPaths = keyPath.split("\\.");
        Map current = source;
        for (int i = 0; i < keyPaths.length; i++) {
            Object currentValue = current.get(keyPaths[i]);
            if ( currentValue == null ) {
                return null;
            }
            if ( i == keyPaths.length - 1 ) {
                return currentValue;
            }
            if(currentValue instanceof Map) {
                current = (Map) currentValue;
            } else if(currentValue instanceof List && i != keyPaths.length - 1 && isNumeric(keyPaths[i + 1])){
                Object result = ((List) currentValue).get(Integer.valueOf(keyPaths[i + 1]));
                if(i + 1 == keyPaths.length - 1)
                    return result;
                else if ( result instanceof Map) {
                    current = (Map) result;
                    i++;
                } else {
                    return null;
                }
            } else {
                if(i == keyPaths.length - 1)
                    return currentValue;
                return null;
            }
        }
        return null;
    }

    /**
     * Full match of the pattern, so "12" and "-3" pass while "1a" and an empty string fail; null
     * is false.
     */
    public static boolean isNumeric(String str) {
        if ( str == null )
            return false;
        return str.matches("-?\\d+(.\\d+)?");
    }

    public static boolean objectIsEmpty(Object object){
        // Expects null or a JsonArray: getAsJsonArray throws for any other JsonElement, and a
        // value that is not a JsonElement fails the cast.
        return  object == null || ((JsonElement)object).getAsJsonArray().size() == 0 ;
    }

    public static boolean checkObjectForBooleanCustomProperty(JsonObject source, String property) {
        // Reads substructure.0.data.customProperties.<property>; a missing value counts as true,
        // while a present one is true only when its text is "true" in any case.
        JsonElement element  = getObjectForKeyPath(source,String.format("%s.0.%s.%s.%s","substructure","data","customProperties",property));
        return element != null ? Boolean.valueOf(element.getAsString()) : true;
    }

    /**
     * Steps through objects by key and arrays by numeric segment. For intermediate segments a
     * missing object key gives null, while an array paired with a non-numeric segment keeps the
     * current element and moves on. The last segment indexes an array when numeric and otherwise
     * reads the current element as an object, which gives null for a missing key and throws when
     * the element is no object.
     */
    public static JsonElement getObjectForKeyPath(JsonObject source, String keyPath) {
        if (keyPath == null || source == null)
            return null;

        String[] keyPaths = keyPath.split("\\.");
        JsonElement current = source;
        // Trace for "substructure.0.data": segment 0 reaches the substructure array, segment 1
        // takes its element 0, and the last segment returns that element's data member.
        for (int i = 0; i < keyPaths.length; i++) {

            if ( i == keyPaths.length - 1 ) {
                if(current.isJsonArray() && isNumeric(keyPaths[i])) {
                    return current.getAsJsonArray().get(Integer.valueOf(keyPaths[i]));
                } else   {
                    return current.getAsJsonObject().get(keyPaths[i]);
                }
            }

            if (current.isJsonObject()){
                if(!current.getAsJsonObject().has(keyPaths[i])){
                    return null;
                }
            }
            if (current.isJsonObject()){
                current =  current.getAsJsonObject().get(keyPaths[i]);
            } else if(isNumeric(keyPaths[i])) {
                current = current.getAsJsonArray().get(Integer.valueOf(keyPaths[i]));
            }
        }
        return current;
    }

    public static JsonElement getStructureById(JsonObject source, String id) {
        // Expects source to hold a substructure array and matches items by the text of their
        // "name"; items without a name are skipped and null means no match.
        JsonArray substructure = (JsonArray) getObjectForKeyPath(source, "substructure");
        // Example offline: "a/b/fragment_x" becomes "fragment_x"; without any "/" lastIndexOf
        // gives -1 and the id stays whole. Online ids are used unchanged.
        if(!isOnline() && id.contains("fragment")){
            // When offline no other structures can be requested, so get the default / offline one instead.
            id = id.substring(id.lastIndexOf("/") + 1);
        }

        for (JsonElement item : substructure) {
            JsonElement nameProperty = getObjectForKeyPath(item.getAsJsonObject(), "name");
            if (nameProperty == null) {
                continue;
            }
            if (nameProperty.getAsString().equals(id)) {
                return item;
            }
        }
        return null;
    }

    public static boolean containsKey(JsonObject jObj, String key) {
        // True only when the key exists and its value yields non-null text; getAsString throws for
        // objects and for JSON null.
        return jObj.has(key) && jObj.get(key).getAsString() != null;
    }

    public static JsonObject toJsonObject(Object object){
        // Strings are parsed with Gson; anything else is cast, so null passes through and a
        // non-JsonObject throws ClassCastException. A caller whose argument is statically a String
        // reaches toJsonObject(String) instead, which logs parse failures and returns null.
        if(object instanceof String){
            return getGson().fromJson((String)object,JsonObject.class);
        }
       return (JsonObject)object;
    }

    /**
     * Only a RenderableActivity can hold lifecycle observers; any other context is ignored here,
     * and in the matching unregister.
     */
    public static void registerActivityLifecycleObserver(Context context, Renderable renderable){
        if(context instanceof RenderableActivity) {
            ((RenderableActivity)context).registerActivityLifecycleObserver(renderable);
        }

    }

    public static void unregisterActivityLifecycleObserver(Context context, Renderable renderable){
        if(context instanceof RenderableActivity) {
            ((RenderableActivity)context).unregisterActivityLifecycleObserver(renderable);
        }
    }

    /**
     * Follows the first element of the array under key level by level and returns the deepest
     * first element: for {k=[{k=[{x=1}]}]} it returns {x=1}. Returns null when source has no
     * non-empty array under key; getAsJsonArray throws if that member is not an array, and
     * getAsJsonObject throws if a first element is not an object.
     */
    public static JsonObject getLastFilledObjectForKey(JsonObject source, String key) {
        if ( !source.has(key) || source.getAsJsonArray(key).size() <= 0) {
            return null;
        }
        JsonArray array = source.getAsJsonArray(key);
        if(array.size() > 0) {
            JsonObject obj = getLastFilledObjectForKey(array.get(0).getAsJsonObject(), key);
            if (obj == null)
                return array.get(0).getAsJsonObject();
            else
                return obj;
        }
        return null;
    }

    /**
     * Counts whole calendar days from d1 to d2 by stepping one day at a time after the time of day
     * is dropped, so 23:00 on one day to 01:00 the next counts 1. d1 on or after d2's day gives 0,
     * never a negative value; the loop runs once per day in between.
     */
    public static int daysBetweenDates(Date d1, Date d2) {
        Calendar c1 = getDatePart(d1);
        Calendar c2 = getDatePart(d2);

        int days = 0;
        while (c1.before(c2)) {
            c1.add(Calendar.DATE, 1);
            days++;
        }
        return days;
    }

    private static Calendar getDatePart(Date date) {
        // Calendar.getInstance() uses the default time zone, so the day boundary is local
        // midnight.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal;
    }

    public static int getYearFromDate(Date date) {
        // Year in the default time zone and calendar system.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        return cal.get(Calendar.YEAR);
    }

    /**
     * HtmlCompat picks the platform API for the running version; FROM_HTML_MODE_COMPACT separates
     * block elements with a single newline.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("InlinedApi")
    public static Spanned fromHtml(String source) {
        return HtmlCompat.fromHtml(source, HtmlCompat.FROM_HTML_MODE_COMPACT);
    }

    /**
     * Drops only trailing '\n' characters, not other whitespace: text ending in "a\n\n" becomes
     * "a", and text made only of newlines becomes empty because i ends at -1. When nothing trails,
     * the Spanned result is returned as is.
     */
    public static CharSequence fromHtmlWithoutTrailingNewlines(String source) {
        CharSequence displayedText = Utils.fromHtml(source);

        int i;
        for (i = displayedText.length() - 1; i >= 0 && displayedText.charAt(i) == '\n'; i--);
        if (i != displayedText.length() - 1) {
            displayedText = displayedText.subSequence(0, i + 1);
        }
        return displayedText;
    }

    /**
     * Computes the formatted data size
     * @param bytes Input size
     * @param si Flag to determine if SI or Binary prefix should be used
     * @return Formatted string containing size and prefix
     */
    public static String binarySizeToByteCount(long bytes, boolean si) {
        final int unit = si ? 1000 : 1024;

        if (bytes < unit) {
            return bytes + " B";
        }

        // exp is the largest power of unit that fits: with si false, 1536 bytes gives
        // log(1536)/log(1024) = 1.06, so exp 1, prefix "Ki" and "1.5 KiB"; with si true the same
        // size gives "1.5 kB". Sizes under one unit print as plain bytes, such as "512 B".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        final String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");

        // String.format uses the default locale, so the decimal separator follows it, for example
        // "1,5 KiB" under German.
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Returns the app's private data directory from its ApplicationInfo, or null after logging
     * when the package lookup fails.
     */
    public static String getDir(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        ApplicationInfo info = null;
        try {
            info = pm.getPackageInfo(packageName, 0).applicationInfo;
        } catch (PackageManager.NameNotFoundException e) {
            LoggerManager.warn(e.toString());
            return null;
        }
        return info.dataDir;
    }

    public static long getCurrentTimeInMillis() {
        Calendar cal = Calendar.getInstance();
        return cal.getTimeInMillis();
    }

    /**
     * Formats now with simple_date_time_format through the formatter cached under
     * SIMPLE_DATE_TIME_FORMAT, the same instance formatSimpleDate parses with.
     */
    public static String getCurrentDate() {
        Calendar cal = Calendar.getInstance();
        Date currentDate = cal.getTime();
        return getDateFormat(SIMPLE_DATE_TIME_FORMAT,getApplicationContext().getString(R.string.simple_date_time_format)).format(currentDate);
    }

    /**
     * Parses with milli_second_date_time_format, cached under MILLI_SECOND_DATE_TIME_FORMAT; text
     * that does not match gives null after logging.
     */
    public static Date formatDate(String dateStr) {
        return formatDate(dateStr,getApplicationContext().getString(R.string.milli_second_date_time_format),MILLI_SECOND_DATE_TIME_FORMAT);
    }

    public static Date formatSimpleDate(String dateStr){
        return formatDate(dateStr,getApplicationContext().getString(R.string.simple_date_time_format),SIMPLE_DATE_TIME_FORMAT);
    }

    public static Date formatUtcDate(String dateStr) {
        Date date = null;
        try {
            SimpleDateFormat sdf = Utils.getDateFormat(MILLI_SECOND_DATE_TIME_FORMAT, getApplicationContext().getString(R.string.milli_second_date_time_format));
            // The formatter comes from the shared cache, so the UTC zone set here stays on that
            // instance: later formatDate calls through the same key also parse as UTC.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            date = sdf.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
            LoggerManager.error(e, e.getMessage());
        }

        return date;
    }

    /**
     * A ParseException is logged and gives null; the formatter is reused from the cache under key.
     */
    private static Date formatDate(String dateStr,String format,String key) {
        Date date = null;
        try {
            SimpleDateFormat sdf = Utils.getDateFormat(key,format);
            date = sdf.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
            LoggerManager.error(e, e.getMessage());
        }

        return date;
    }

    public static String parseDate(Date date) {
        // Formats with the simple_date_output_format resource pattern.
        return parseDate(date, getApplicationContext().getString(R.string.simple_date_output_format));
    }

    public static String parseDate(Date date, @StringRes int patternId) {
        return parseDate(date, getApplicationContext().getString(patternId));
    }

    /**
     * Each pattern gets its own cache entry under "output" plus the pattern, so output formatters
     * stay apart from the parsing entries keyed by the constants. Any exception during formatting
     * is logged and gives null.
     */
    public static String parseDate(Date date, String pattern) {
        String result = null;
        try {
            SimpleDateFormat sdf = Utils.getDateFormat("output" + pattern,pattern);
            result = sdf.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            LoggerManager.error(e, e.getMessage());
        }

        return result;
    }

    /**
     * Uses the medium date style of the device default locale, not the app locale from
     * SettingsManager, and no cache.
     */
    public static String parseLocalizedDate(Date date) {
        String result = null;
        try {
            result = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date);
        } catch (Exception e) {
            e.printStackTrace();
            LoggerManager.error(e, e.getMessage());
        }

        return result;
    }

    /**
     * Returns false without trying when context is null or the package name empty, and when the
     * package manager has no launch intent for that package, such as when it is not installed.
     */
    public static boolean launchApp(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }

        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent != null) {
            context.startActivity(intent);
            return true;
        } else {
            LoggerManager.info("PackageManager failed to return an intent to launch app %1$s.", packageName);
            return false;
        }
    }

    /**
     * Moves values inside source in place according to targetMap, whose keys are old dot paths and
     * values new dot paths, and returns the same map. For a value reached through maps, the new
     * path's parent is looked up from the root and the value is put under the last new segment,
     * then removed from its old parent: {a={b=1}} with "a.b" to "c" yields {a={}, c=1}. Mappings
     * run in the HashMap's key order.
     */
    public static HashMap<String,Object> reMap(HashMap<String,Object> source,HashMap<String,String> targetMap){
        Iterator it = targetMap.keySet().iterator();

        while (it.hasNext()){
            String oldKeyPath = (String)it.next();
            String newKeyPath = targetMap.get(oldKeyPath);

            String[] oldPaths = oldKeyPath.split("\\.");
            Object newestMap = source;
            for(int i = 0 ; i < oldPaths.length;i++){
                String key = oldPaths[i];
                if(newestMap instanceof HashMap){
                    HashMap<String,Object> currentMap = (HashMap<String,Object>) newestMap;
                    newestMap = currentMap.get(key);

                    if(i == oldPaths.length-1){
                        String[] newPaths = newKeyPath.split("\\.");
                        Object targetHashMap = source;
                        for(int j = 0 ; j < newPaths.length -1 ;j++){
                            targetHashMap = ((HashMap)targetHashMap).get(newPaths[j]);
                        }
                        if(targetHashMap instanceof HashMap){
                            ((HashMap)targetHashMap).put(newPaths[newPaths.length-1],newestMap);
                            currentMap.remove(key);
                        }else{
                            // On this failure only the inner loop stops; the outer loop goes on
                            // with the next mapping.
                            LoggerManager.warn("Error mapping " +  oldKeyPath+" to "+newKeyPath);
                            break;
                        }
                    }
                }else if(newestMap instanceof ArrayList ){
                    // When a List turns up before the old path ends, the full new path must also
                    // lead to a List, and only flattening is supported: the old path must be the
                    // new path plus one segment. For "items.details" to "items", each element's
                    // details map is merged into the element and the details key removed; any
                    // other shape is logged per element.
                    String[] newPaths = newKeyPath.split("\\.");
                    Object targetArrayList = source;
                    for( int j = 0 ; j <= newPaths.length -1 ;j++){
                        targetArrayList = ((HashMap)targetArrayList).get(newPaths[j]);
                    }
                    if(targetArrayList instanceof ArrayList){
                        for (HashMap hmap :
                                (ArrayList<HashMap<String,Object>>) newestMap) {
                            if(oldKeyPath.startsWith(newKeyPath) && oldPaths.length == newPaths.length + 1){
                                hmap.putAll((HashMap)hmap.get(oldPaths[oldPaths.length-1]));
                                hmap.remove(oldPaths[oldPaths.length-1]);
                            }else{
                                LoggerManager.warn("Error mapping " +  oldKeyPath+" to "+newKeyPath+". Unsupported conversion." );
                            }
                        }

                    }else{
                        LoggerManager.warn("Error mapping " +  oldKeyPath+" to "+newKeyPath);
                        break;
                    }
                }else{
                    LoggerManager.warn("Unknown type " + newestMap.getClass().getCanonicalName());
                    break;
                }

            }

        }
        return source;
    }


    public static void appendEntriesToJson(JsonObject source,String sourceKeyPath,JsonObject target ,String targetKeyPath){
        // Appends target's array entries to the end of source's array in place, sharing the
        // elements rather than copying them. Nothing happens when either path is missing, while a
        // path leading to a non-array fails the cast.
        JsonArray arr1 = (JsonArray) getObjectForKeyPath(source,sourceKeyPath);
        JsonArray arr2 = (JsonArray) getObjectForKeyPath(target,targetKeyPath);

        if(arr1 != null && arr2 != null){
            arr1.addAll(arr2);
        }
    }

    /**
     * For grids the grid page size is scaled by columns / 2 in integer division, then cut down to
     * a multiple of columns: grid size 20 with 3 columns gives 20 * 1 = 20, minus 20 % 3 = 2, so
     * 18; with 4 columns it gives 40. One column or fewer uses the list page size.
     */
    public static int getPageSize(int columns) {
        if (columns > 1) {
            int pageSize = (NitroApplication.getInstance().getSettingsManager().getPaginationGridPageSize() * (columns / 2));
            int offset = pageSize % columns;
            return pageSize - offset;
        } else {
            return NitroApplication.getInstance().getSettingsManager().getPaginationPageSize();
        }
    }

    /**
     * Text containing "app." anywhere is treated as a translation key, text starting with "{" as a
     * JSON map from language codes to strings, and anything else is logged and returned unchanged.
     * Null gives an empty string, as does JSON that fails to parse into an object.
     */
    public static String getLocalizedString(String data) {
        if (data == null) return "";
        if(data.contains("app.")){
            return LocalizationManager.getInstance().getTranslatedStringByName(data);
        }else if(data.startsWith("{")){
            // data is statically a String, so this resolves to toJsonObject(String), which returns
            // null on malformed JSON instead of throwing.
            JsonObject jsonObject = toJsonObject(data);
            if(jsonObject != null){
                // toMap yields a raw HashMap, so the Object overload picks a language: for
                // {"en":"Hi","de":"Hallo"} with app language de the result is "Hallo".
                return getLocalizedString(toMap(jsonObject));
            }
            return "";
        }else{
            LoggerManager.info(data + " is not a localized json");
        }
        return data;
    }

    /**
     * Strings are resolved as above, HashMaps by language key, and any other non-null object by
     * toString, so numbers and lists come back as their text.
     */
    public static String getLocalizedString(Object dataObject) {
        String data  = null;
        if (dataObject == null) {
            return "";
        } else if (dataObject instanceof String) {
            data = dataObject.toString();
            return getLocalizedString(data);
        } else if (dataObject instanceof HashMap) {
            return getLocalizedStringFromMap((HashMap) dataObject);
        } else {
            data = dataObject.toString();
        }
        return data;
    }

    /**
     * Preference order: the app locale's language code, then the default locale's language, then
     * the first entry in HashMap iteration order, whose position is not defined. An empty map
     * gives null, whereas the other overloads return an empty string for null input;
     * String.valueOf turns a null value into "null".
     */
    private static String getLocalizedStringFromMap(HashMap dataObject){
        String defaultLocale = NitroApplication.getInstance().getSettingsManager().getLocale().getLanguage();
        if (dataObject.containsKey(defaultLocale)) {
            return String.valueOf(dataObject.get(defaultLocale));
        } else {
            defaultLocale = NitroApplication.getInstance().getSettingsManager().getDefaultLocale().getLanguage();
            if (dataObject.containsKey(defaultLocale)) {
                return String.valueOf(dataObject.get(defaultLocale));
            }
        }
        return  dataObject.isEmpty() ? null : getFirstMapItem(dataObject);
    }

    /**
     * Returns "" when the first key is null; otherwise that key's value as text.
     */
    private static String getFirstMapItem(HashMap dataObject) {
        Map.Entry<String, Object> stringObjectEntry = (Map.Entry<String, Object>) dataObject.entrySet().iterator().next();

        Object randomKey = null;
        Object entryKey = stringObjectEntry.getKey();
        if (entryKey == null) return "";
        else randomKey = entryKey;
        return String.valueOf(dataObject.get(randomKey));
    }

    /**
     * Null or empty names and names with no string resource return defaultString, which the
     * one-argument overload sets to null.
     */
    public static String getStringResourceByName(String aString, String defaultString) {
        if(TextUtils.isEmpty(aString)) return defaultString;

        int resId = getApplicationContext().getResources().getIdentifier(aString, "string", getApplicationContext().getPackageName());

        if(resId != 0){
            return getApplicationContext().getString(resId);
        }
        else return defaultString;
    }

    public static String getStringResourceByName(String aString){
        return getStringResourceByName(aString, null);
    }

    /**
     * Same lookup for bool resources; a missing or empty name gives defaultValue.
     */
    public static boolean getBooleanResourceByName(String aString,boolean defaultValue){
        if(TextUtils.isEmpty(aString)) return defaultValue;

        int resId = getApplicationContext().getResources().getIdentifier(aString, "bool", getApplicationContext().getPackageName());

        if(resId != 0){
            return getApplicationContext().getResources().getBoolean(resId);
        }
        else return defaultValue;
    }

    public static String ensureHttpScheme(String url) {
        return url.replaceAll("^((http(s?))?:?\\/\\/)?(.*)","http$3://$4");
    }

    /**
     * Colors the message text with snackbar_text_color; the view is found by the Material
     * library's snackbar_text id, and tinting is skipped when that view is not a TextView.
     */
    private static Snackbar getSnackBar(View view, String message, int duration) {
        Snackbar snackbar = Snackbar.make(view, message, duration);
        View snackbarView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);

        if (snackbarView instanceof TextView) {
            ((TextView) snackbarView).setTextColor(ContextCompat.getColor(view.getContext(), R.color.snackbar_text_color));
        }
        return snackbar;
    }

    /**
     * Show a message via SnackBar
     * @param anchorView Anchor view to display SnackBar
     * @param message Message to display
     */
    public static void showSnackBarMessage(View anchorView, @StringRes int message) {
        // Resolves the string resource with the anchor view's own context.
        showSnackBarMessage(anchorView, anchorView.getContext().getString(message), null);
    }

    /**
     * Show a message via SnackBar
     * @param anchorView Anchor view to display SnackBar
     * @param message Message to display
     */
    public static void showSnackBarMessage(View anchorView, String message) {
        // A null color always selects the standard bottom Snackbar.
        showSnackBarMessage(anchorView, message, null);
    }

    /**
     * Show a message via SnackBar or TopSnackBar based on the top_snackbar_enabled boolean resource and an non-null backgroundColor
     * @param anchorView Anchor view to display SnackBar
     * @param message Message to display
     * @param backgroundColor Tint to be used by the TopSnackBar
     */
    public static void showSnackBarMessage(View anchorView, String message, @ColorRes @Nullable Integer backgroundColor) {
        // Both conditions must hold for the top bar; otherwise the standard Snackbar is shown for
        // LENGTH_LONG.
        if(anchorView.getResources().getBoolean(R.bool.top_snackbar_enabled) && backgroundColor != null) {
            showTopSnackbar(anchorView, message, backgroundColor);
        } else {
            getSnackBar(anchorView, message, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Show a message via SnackBar
     * @param message Message to display
     */
    public static void showSnackBarWithCloseAction(String message) {
        // Passes no color, so the bottom Snackbar with a close action is used.
        showSnackBarWithCloseAction(message, null);
    }

    /**
     * Show a message via SnackBar
     * @param message Message to display
     * @param color Tint to be used by the TopSnackBar
     */
    public static void showSnackBarWithCloseAction(String message, @ColorRes @Nullable Integer color) {
        // Anchors to the current activity's content view; with no current activity or no content
        // view nothing is shown.
        Activity activity = NitroApplication.getCurrentActivity();

        if (activity != null) {
            View view = activity.findViewById(android.R.id.content);
            if (view != null) {
                showSnackBarWithCloseAction(view, message, color);
            }
        }
    }

    /**
     * Show a message via SnackBar or TopSnackBar based on the top_snackbar_enabled boolean resource and an non-null backgroundColor
     * @param anchorView Anchor view to display SnackBar
     * @param message Message to display
     * @param backgroundColor Tint to be used by the TopSnackBar
     */
    public static void showSnackBarWithCloseAction(View anchorView, String message, @ColorRes @Nullable Integer backgroundColor) {
        Resources resources = anchorView.getResources();
        if(resources.getBoolean(R.bool.top_snackbar_enabled) && backgroundColor != null) {
            showTopSnackbar(anchorView, message, backgroundColor);
        } else {
            // The dialog_close resource text is used as a translation key, and the action only
            // dismisses the bar.
            String closeActionText = LocalizationManager.getInstance().getTranslatedStringByName(resources.getString(R.string.dialog_close));
            Snackbar snackbar = getSnackBar(anchorView, message, Snackbar.LENGTH_LONG);
            snackbar.setAction(closeActionText, v -> snackbar.dismiss());

            View view = snackbar.getView();

            int horizontalMargin = (int) resources.getDimension(R.dimen.snackbar_margin_horizontal);
            int verticalMargin = (int) resources.getDimension(R.dimen.snackbar_margin_vertical);

            // The cast assumes the Snackbar view's layout params are MarginLayoutParams; margins
            // and background are set before show so the bar appears with them.
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            marginLayoutParams.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
            view.setBackgroundResource(R.drawable.snackbar_background_shape);

            snackbar.show();
        }
    }

    /**
     * Show a message via TopSnackBar
     * @param anchorView Anchor view to display SnackBar
     * @param message Message to display
     * @param backgroundColor Tint to be used by the TopSnackBar
     */
    private static void showTopSnackbar(View anchorView, String message, @ColorRes int backgroundColor) {
        // Needs a current activity, since findViewById is called on it unconditionally; anchorView
        // is used only when that activity has no toolbar view.
        Activity activity = NitroApplication.getCurrentActivity();
        // Anchor to the toolbar when present, otherwise to the given view
        View windowDecor = activity.findViewById(R.id.toolbar);

        TopSnackBar.make(windowDecor != null ? windowDecor : anchorView)
                .setText(message)
                .setBackgroundColor(backgroundColor)
                .setDuration(0)
                .setActionDrawable(R.drawable.ic_close)
                .show();
    }
    /** To hide the status bar for the android
     * @param window
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void hideStatusBar(Window window) {
        // API 16 and newer set the fullscreen flag on the decor view, replacing other system UI
        // flags; older versions set FLAG_FULLSCREEN on the window instead.
        if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static void hideKeyboard(Activity currentActivity) {
        // With no focused view the keyboard is left as is, because the window token comes from
        // that view.
        InputMethodManager imm = (InputMethodManager) currentActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = currentActivity.getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(currentActivity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Every value is stored via String.valueOf, so numbers, booleans and null all become strings
     * such as "5", "true" and "null".
     */
    public static JsonObject toJsonObject(Bundle bundle){
        JsonObject jsonObject = new JsonObject();
        for (String key :
                bundle.keySet()) {
            jsonObject.addProperty(key,String.valueOf(bundle.get(key)));
        }
        return jsonObject;
    }

    /**
     * Null returns null quietly; malformed text or a non-object root is logged with the text and
     * returns null.
     */
    public static JsonObject toJsonObject(String Json){
        if(Json == null) {
            return null;
        }

        try {
            return new JsonParser().parse(Json).getAsJsonObject();
        } catch (Exception ex ) {
            LoggerManager.error(ex, Json + " is a malformed json");
        }

        return null;
    }

    /**
     * Logs and returns null when parsing fails or the root is not an array; there is no separate
     * null check, so null input also ends in the catch block.
     */
    public static JsonArray toJsonArray(String Json) {
        try{
            return new JsonParser().parse(Json).getAsJsonArray();
        } catch (Exception ex ) {
            LoggerManager.error(ex, Json + " is a malformed json");
        }
        return null;
    }

    /**
     * Builds a new array in reverse order; the elements themselves are shared with the input.
     */
    public static JsonArray reverseJsonArray(JsonArray array){
        JsonArray result = new JsonArray();
        for (int i = array.size() - 1; i >= 0; i--) {
            result.add(array.get(i));
        }
        return result;
    }

    /**
     * The isRegistered check keeps EventBus from throwing for a subscriber that is already
     * registered.
     */
    public static void registerForEventBus(Object subscriber){
        if(!EventBus.getDefault().isRegistered(subscriber)){
            EventBus.getDefault().register(subscriber);
        }
    }

    /**
     * Does nothing for a subscriber that is not registered.
     */
    public static void unRegisterForEventBus(Object subscriber){
        if(EventBus.getDefault().isRegistered(subscriber)){
            EventBus.getDefault().unregister(subscriber);
        }
    }

    /**
     * The subscriber is unregistered while the event is posted, so EventBus does not pick it as a
     * receiver of this post; it is registered afterwards even if it was not registered before the
     * call.
     */
    public static void postToEventBus(@NonNull Object event, @NonNull Object subscriber) {
        unRegisterForEventBus(subscriber);
        EventBus.getDefault().post(event);
        registerForEventBus(subscriber);
    }

    /**
     * Returns the text after the scheme and its colon: "package:com.example.app" has a scheme of
     * length 7, so the substring starts at 8 and yields "com.example.app". Null without data or
     * scheme; other failures are logged and give null.
     */
    public static String getPackageNameFromIntentData(Intent intent) {
        Uri data = intent.getData();
        try {
            if(data != null
                    && data.getScheme() != null) {
                int firstIndex = data.getScheme().length() + 1;
                return data.toString().substring(firstIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerManager.error(e, e.getMessage());
        }
        return null;
    }

    /**
     * Parses the x-result-count value at substructure.0.data in the form "offset-limit/total":
     * "0-19/120" gives offset 0, limit 19 and total 120. All three stay 0 without that value, only
     * total is set when the part before "/" does not split into exactly two, and non-numeric parts
     * make Integer.valueOf throw.
     */
    public static HashMap<String, Integer> getResultCount(JsonObject result) {
        HashMap<String, Integer> resultCount = new HashMap<String, Integer>() {{
            put("offset", 0);
            put("limit", 0);
            put("total", 0);
        }};
        JsonElement resultCountElement = getObjectForKeyPath(result,String.format("%s.0.%s.%s","substructure","data","x-result-count"));

        if(resultCountElement != null) {

            String[] elementArray = resultCountElement.getAsString().split("/");
            if (elementArray.length == 2) {
                String[] limitOffsetArray = elementArray[0].split("-");

                resultCount.put("total", Integer.valueOf(elementArray[1]));

                if (limitOffsetArray.length == 2) {
                    resultCount.put("offset", Integer.valueOf(limitOffsetArray[0]));
                    resultCount.put("limit", Integer.valueOf(limitOffsetArray[1]));
                }
            }
        }

        return resultCount;
    }

    public static long getTime(long futureOffsetInMillis) {
        // Absolute wall-clock time in milliseconds, futureOffsetInMillis from now.
        return System.currentTimeMillis() + futureOffsetInMillis;
    }

    /**
     * getField finds only public fields, inherited ones included; the value is cast to Property,
     * so a field of another type throws ClassCastException.
     */
    public static Property<?> getPropertyFromObject(Object object, String propertyName) throws NoSuchFieldException, IllegalAccessException {
        Field propertyField = object.getClass().getField(propertyName);
        return (Property<?>) propertyField.get(object);
    }

    /**
     * A present key decides through isTrue even when its value is null, which gives false;
     * defaultValue applies only to a null map or an absent key.
     */
    public static boolean getBooleanValue(Map data, String key, boolean defaultValue) {
        if (data != null && data.containsKey(key)) {
            Object value = data.get(key);
            return isTrue(value);
        }

        return defaultValue;
    }

    /**
     * JsonElements are read with getAsString and anything else with String.valueOf, so null
     * becomes "null" and takes the default.
     */
    public static boolean getBooleanValue(Object data, boolean defaultValue) {
        if (data instanceof JsonElement) {
            return getBooleanValue(((JsonElement) data).getAsString(), defaultValue);
        }

        return getBooleanValue(String.valueOf(data), defaultValue);
    }

    /**
     * Only "true" or "false" in any case decide; everything else, null included, returns
     * defaultValue.
     */
    public static boolean getBooleanValue(String data, boolean defaultValue) {
        boolean value;
        if ("true".equalsIgnoreCase(data))
            value = Boolean.TRUE;
        else if ("false".equalsIgnoreCase(data))
            value = Boolean.FALSE;
        else
            value = defaultValue;

        return value;
    }

    /**
     * A present key returns its value even when that value is null; the cast to V is unchecked.
     */
    public static <K, V> V getValue(Map<K, ?> map, K key, V defaultValue) {
        return map == null
                ? defaultValue
                : map.containsKey(key)
                ? (V) map.get(key)
                : defaultValue;
    }

    /**
     * A null data throws; otherwise a null value() is replaced by defaultValue.
     */
    public static Object getPropertyValue(Property data, Object defaultValue) {
        return data.value() == null ? defaultValue : data.value();
    }

    /**
     * Calls a public one-argument setter built from the name, "fontSize" becoming "setFontSize",
     * whose parameter type must equal parameterType exactly. A missing method, or an exception
     * thrown by the setter, is logged at debug level and ignored.
     */
    public static void setPropertyWithReflection(Object clazz, String methodName, Object parameter, Class<?> parameterType) {
        if (clazz == null) {
            LoggerManager.debug("Error clazz is null");
            return;
        }

        if (methodName == null) {
            LoggerManager.debug("Error method name is null in the class %s", clazz.getClass().getName());
            return;
        }

        String formattedMethodName = "set" + methodName.substring(0, 1).toUpperCase() + methodName.substring(1);
        try {
            clazz.getClass().getMethod(formattedMethodName, parameterType).invoke(clazz, parameter);
        } catch (Exception ignored) {
            LoggerManager.debug("Error method %s not found in the class %s", formattedMethodName, clazz.getClass().getName());
        }
    }

    /**
     * Picks the setter parameter type from each value: Boolean to boolean, whole numbers to int
     * (2.0 calls setX with int 2), other numbers to double (2.5 calls setX with 2.5), and String
     * to String. Values of other types, such as nested maps or lists, are skipped, and a whole
     * number beyond the int range is clamped by the int cast.
     */
    public static void setPropertiesWithReflection(@Nullable Object clazz, @Nullable HashMap<String, Object> jsonObject) {
        if (jsonObject == null)
            return;

        for (String key :
                jsonObject.keySet()) {
            Object elementObj = jsonObject.get(key);
            if(elementObj instanceof Boolean){
                setPropertyWithReflection(clazz,key, elementObj, boolean.class);
            } else if( elementObj instanceof Number) {
                double doubleValue = ((Number) elementObj).doubleValue();
                if(doubleValue % 1 == 0 ){
                    setPropertyWithReflection(clazz,key, (int) doubleValue, int.class);
                } else {
                    setPropertyWithReflection(clazz,key, ((Number) elementObj).doubleValue(), double.class);
                }
            } else if (elementObj instanceof String){
                setPropertyWithReflection(clazz,key, elementObj, String.class);
            }
        }
    }
    /**
     * Same rules for a JsonObject, except every value must be a JSON primitive: getAsJsonPrimitive
     * throws for nested objects, arrays and JSON null.
     */
    public static void setPropertiesWithReflection(@Nullable Object clazz, @Nullable JsonObject jsonObject) {
        if (jsonObject == null)
            return;

        for (String key :
                jsonObject.keySet()) {
            JsonElement element = jsonObject.get(key);
            JsonPrimitive elementObj = element.getAsJsonPrimitive();
            if(elementObj.isBoolean()){
                setPropertyWithReflection(clazz,key, elementObj.getAsBoolean(), boolean.class);
            } else if( elementObj.isNumber()) {
                double doubleValue = elementObj.getAsDouble();
                if(doubleValue % 1 == 0 ){
                    setPropertyWithReflection(clazz,key,elementObj.getAsInt(), int.class);
                } else {
                    setPropertyWithReflection(clazz,key, elementObj.getAsDouble(), double.class);
                }
            } else if (elementObj.isString()){
                setPropertyWithReflection(clazz,key, elementObj.getAsString(), String.class);
            }
        }
    }

    /**
     * Resolves the theme's actionBarSize attribute and converts its dimension to pixels with the
     * context's metrics; returns 0 when the theme does not define it.
     */
    public static int getActionBarSize(Context context) {
        TypedValue tv = new TypedValue();
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (context.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)){
            return TypedValue.complexToDimensionPixelSize(tv.data,metrics);
        }
        return 0;
    }

    /**
     * Uses SettingsManager's own static context accessor, not getApplicationContext in this class.
     */
    public static String getStructureId(@StringRes int structure) {
        return SettingsManager.getApplicationContext().getString(structure);
    }

    public static String getStructureUrl(String structureName){
        return  String.format("%1$s_%2$s",NitroApplication.getInstance().getSettingsManager().getStructureRoot(),structureName);
    }


    public static String getStructureUrl(String protocol, String structureName) {
        return getStructureUrl(protocol, NitroApplication.getInstance().getSettingsManager().getStructureRoot(), structureName);
    }

    public static String getStructureUrl(String protocol, String structureRoot, String structureName){
        return  String.format("%1$s://%2$s_%3$s",protocol,structureRoot,structureName);
    }

    public static String getUniqueStructureUrl(String  protocol, String structureRoot, String structureName){
        return String.format("%1$s/%2$s/%3$s",protocol,structureRoot,structureName);
    }

    public static String getUniqueStructureUrl(String protocol,String cid, String structureRoot, String structureName){
        return String.format("%1$s://%2$s/%3$s/%4$s",protocol,cid,structureRoot,structureName);
    }

    /**
     * Splits on '-', '.' or any ASCII letter and pads the first three numbers to four digits each:
     * "1.2.3-beta" gives "000100020003" and "10.0.12" gives "001000000012". Fewer than three parts
     * throw ArrayIndexOutOfBoundsException, and a part above 9999 widens its field.
     */
    public static String semanticVersionToString (String version) {
        String[] nums = version.split("-|\\.|[a-z]|[A-Z]");
        return String.format("%04d%04d%04d", Integer.parseInt(nums[0]), Integer.parseInt(nums[1]), Integer.parseInt(nums[2]));
    }
    /**
     * Host part per java.net.URL; null for null input or for text that java.net.URL rejects, after
     * logging.
     */
    public static String getUrlHost(String clickUrl){
        if(clickUrl == null ) {
            return null;
        }

        try {
            URL url = new URL(clickUrl);
            return url.getHost();

        } catch (MalformedURLException e) {
            e.printStackTrace();
            LoggerManager.debug("ClickUrl %s format error : %s", clickUrl,e.getMessage());
        }
        return null;
    }
    /**
     * Maps the URL's protocol to an action name, and for "action" URLs the host itself is the
     * action. Unknown protocols give null, and so does text that java.net.URL rejects.
     */
    public static String getClickUrlCustomScheme(String clickUrl){
        String scheme = "";
        URL url =  null;
        try {
            url = new URL(clickUrl);
            scheme = url.getProtocol();

        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
        switch (scheme){
            case "app":
                return "performFunction";
            case "http":
            case "https":
                return "openLink";
            case "structureref":
                return "renderStructure";
            case "nav":
                return "navigate";
            case "popup":
                return "showPopup";
            case "action":
                return url.getHost();
           default:
                return null;
        }
    }


    /**
     * Adds every query parameter of the URL stored under urlKey to templateData itself,
     * overwriting keys of the same name, and returns that same map; the value under urlKey is cast
     * to String.
     */
    public static HashMap<String,Object> appendQueryParamsOnData(HashMap<String,Object> templateData, String urlKey) {
        String url = (String) templateData.get(urlKey);
        HashMap<String,Object> urlParams = getUrlParams(url);
        templateData.putAll(urlParams);
        return templateData;
    }

    /**
     * Reads "hasBack" through isTrue, so Boolean true or the text "true" in any case counts; a
     * missing key or null map gives false.
     */
    public static boolean hasBackButton(HashMap data) {
        if (data == null)
            return false;

        return isTrue(data.get("hasBack"));
    }

    /**
     * The URL host names the target as "Class.method": with host "Foo.bar" the class
     * basePackageName.Foo is loaded and its declared method bar is called. The callback is
     * notified afterwards whether or not the call worked, since every failure is caught and
     * logged.
     */
    public static void invokeAppProtocolClickMethod(String clickUrl,String basePackageName, @Nullable Library.ClickCallback clickCallback, Object... parametersValues) {
        try {
            URL url = new URL(clickUrl);
            String[] split = url.getHost().split("\\.");

            String className = String.format("%s.%s",basePackageName, split[0]);
            Class clazz = Class.forName(className);

            // If the class has a getInstance (singleton) then just call getInstance()
            // otherwise for scripts and classes with no singleton create a new instance
            Object instance;
            try {
                // getDeclaredMethod finds a getInstance declared on that class itself at any
                // visibility, and it is invoked with a null receiver as a static method. Any
                // failure there, a missing method included, falls back to the no-argument
                // constructor.
                Method getInstance = clazz.getDeclaredMethod("getInstance");
                getInstance.setAccessible(true);
                instance = getInstance.invoke(null);
            } catch (Exception ex) {
                instance = clazz.newInstance();
                LoggerManager.debug("Instance created from singleton class %s", clazz.getClass().getName());
            }

            // With no extra arguments varargs passes an empty array, not null, which
            // getParamsTypes turns into null types and so also selects the no-argument method.
            // Otherwise lookup uses the runtime classes of the arguments, so an int argument
            // arrives as Integer and matches only an Integer parameter.
            Method methodToInvoke = parametersValues == null ? clazz.getDeclaredMethod(split[1]) : getMethodToInvoke(clazz,split[1],parametersValues);
            methodToInvoke.invoke(instance, parametersValues);
        } catch (Exception e) {
            e.printStackTrace();
            LoggerManager.debug("Error occurred while invoking click method : %s %s",clickUrl,e.getMessage());
        }
        notifyClickCallback(clickCallback);
    }

    public static void notifyClickCallback(Library.ClickCallback clickCallback) {
        // isFinished is called only when a callback was given.
        if(clickCallback != null){
            clickCallback.isFinished();
        }
    }

    /**
     * A null argument array yields null parameter types, which getDeclaredMethod treats as no
     * parameters.
     */
    private static Method getMethodToInvoke(Class clazz, String methodName, Object... parametersValues) throws NoSuchMethodException {
        Class[] classes = parametersValues != null ? getParamsTypes(parametersValues.length, parametersValues) : null;
        return clazz.getDeclaredMethod(methodName,classes);
    }

    /**
     * Returns null for a size of 0 or less; each element must be non-null because its runtime
     * class is read, and size must be at least the number of objects.
     */
    public static Class[] getParamsTypes(int size,Object... objects) {
        Class[] params = size > 0 ? new Class[size] : null;
        if(params == null){
            return null;
        }

        int i = 0;
        for (Object element :
                objects) {
            params[i] = element.getClass();
            i++;
        }
        return params;
    }

    /**
     * Locale.forLanguageTag parses a BCP 47 tag such as "pt-BR"; before Lollipop the whole text is
     * taken as a language code. The name is rendered in the default locale, so "de" gives "German"
     * under an English default.
     */
    public static String getLanguageDisplayName(String languageTag) {
        Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? Locale.forLanguageTag(languageTag)
                : new Locale(languageTag);
        return locale.getDisplayName();
    }

    public static void setEnabled(View view, boolean enabled) {
        if(view != null) {
            view.setEnabled(enabled);
        }
    }

    /**
     * Integer.valueOf on the text form: 12, "12" and "-7" pass, while "12.0", "3000000000" and "
     * 12" fail.
     */
    @Contract("null->false")
    public static boolean isInteger(Object object){
        if(object == null) {
            return false;
        }

        boolean result = true;

        try {
            Integer.valueOf(String.valueOf(object));
        } catch (Exception ex){
            result = false;
        }

        return result;
    }

    public static void disableViewColorIfNotAvailable(ImageView view, HashMap<String, Object> data) {
        if (view != null) {
            // 1.f means view full opacity, 0.f means view 0% opacity (not visible at all).
            // 1.f - global opacity for the view
            // Saturation between 0 and 1.
            float viewSaturation, newViewOpacity;

            // Gray out the view at 70% opacity if the article is not available, otherwise show it normally
            if (ArticleState.isFlaggedAvailable(data) && ArticleState.isAvailableForDevice(data)) {
                // Both ArticleState checks must hold for the unfiltered look; either one failing
                // takes the grayscale branch.
                viewSaturation = UiTransformations.SATURATION_DEFAULT_SCALE;
                newViewOpacity = UiTransformations.VIEW_OPACITY_0_PERCENT;
            } else {
                // Convert the view to grayscale saturation = 0
                viewSaturation = UiTransformations.SATURATION_GRAY_SCALE_COLOR;
                newViewOpacity = UiTransformations.VIEW_OPACITY_30_PERCENT;
            }

            setImageViewColorFilterAndOpacity(view, viewSaturation, newViewOpacity);
        }
    }

    /**
     * Below Lollipop opacity goes on the view's alpha; from Lollipop on it is folded into the
     * color filter, leaving the view's alpha untouched.
     */
    private static void setImageViewColorFilterAndOpacity(ImageView view, float viewSaturation, float newViewOpacity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setImageViewColorFilterAndOpacityUntilApi20(view, viewSaturation, newViewOpacity);
        } else {
            setImageViewColorFilterAndOpacitySinceApi21(view, viewSaturation, newViewOpacity);
        }
    }

    /**
     * Each call replaces both the color filter and the view alpha, so marking an item available
     * again resets its alpha to 1.
     */
    private static void setImageViewColorFilterAndOpacityUntilApi20(ImageView view, float viewSaturation, float newViewOpacity) {
        ColorMatrix colorMatrix = new ColorMatrix();
        // Manipulate the saturation of the color matrix. Scale between 0 (no saturation, grayscale) and 1 normal.
        colorMatrix.setSaturation(viewSaturation);
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);

        // Set a color filter and opacity to the ImageView
        view.setColorFilter(colorFilter);
        view.setAlpha(newViewOpacity);
    }

    private static void setImageViewColorFilterAndOpacitySinceApi21(ImageView view, float viewSaturation, float newViewOpacity) {
        // setScale multiplies only the alpha channel by newViewOpacity, and setConcat combines it
        // with the saturation matrix; the saturation matrix leaves alpha unchanged, so the order
        // of the two does not alter the result.
        ColorMatrix saturationMatrix = new ColorMatrix();
        ColorMatrix alphaMatrix = new ColorMatrix();
        ColorMatrix finalColorMatrix = new ColorMatrix();

        saturationMatrix.setSaturation(viewSaturation);
        alphaMatrix.setScale(1.f, 1.f, 1.f, newViewOpacity);
        finalColorMatrix.setConcat(saturationMatrix, alphaMatrix);

        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(finalColorMatrix);

        // Set a color filter with opacity to the ImageView
        view.setColorFilter(colorFilter);
    }

    public static void setDynamicImage(DynamicImageView imageView,
                                       String imageUrl,
                                       Object placeholder,
                                       int width,
                                       int height,
                                       boolean crossFade){
        // A null URL shows the placeholder as the content itself; otherwise the placeholder is set
        // as alternative content first, then the templated URL with the client-configured image
        // format is loaded, passing crossFade through.
        if(imageUrl == null) {
            imageView.setContent(placeholder);
        } else {
            imageView.setAlternativeContent(placeholder);
            String content = generateImageUrlFromTemplate(imageUrl, width, height);
            imageView.setContent(content, crossFade);
        }
    }

    /**
     * Values for disableViewColorIfNotAvailable: saturation 1 keeps colors and 0 gives grayscale;
     * VIEW_OPACITY_0_PERCENT is 1, full opacity, and VIEW_OPACITY_30_PERCENT is 0.7.
     */
    public interface UiTransformations {
        float SATURATION_DEFAULT_SCALE = 1.f;
        float SATURATION_GRAY_SCALE_COLOR = 0.f;
        float VIEW_OPACITY_0_PERCENT = 1.f;
        float VIEW_OPACITY_30_PERCENT = .7f;
    }

    public static float getScreenWidthInDP() {
        // Uses Resources.getSystem(), the system metrics rather than the app's: 1080 px at density
        // 2.625 is about 411.4 dp.
        DisplayMetrics metrics  = Resources.getSystem().getDisplayMetrics();
        return metrics.widthPixels / metrics.density;
    }

    public static float getScreenHeightInDP() {
        DisplayMetrics metrics  = Resources.getSystem().getDisplayMetrics();
        return metrics.heightPixels / metrics.density;
    }

    public static float getFloatResource(Context context, int resourceId) {
        // Reads the raw typed value, following references; TypedValue.getFloat expects the
        // resource to be of float type.
        TypedValue outValue = new TypedValue();
        context.getResources().getValue(resourceId, outValue, true);
        return outValue.getFloat();
    }

    public static boolean isEmptyContent(Object content){
        // Only null or a value equal to the String "" count as empty; a blank " " or an empty
        // StringBuilder does not.
        return content == null || content.equals("");
    }

    public static boolean isTrue(Object value) {
        // Boolean.parseBoolean of the text form: Boolean.TRUE and "TRUE" give true, while "yes", 1
        // and null give false.
        if (value == null)
            return false;

        String valueAsString = String.valueOf(value);
        return Boolean.parseBoolean(valueAsString);
    }

    public static boolean isTablet() {
        // Large and extra-large screen layouts both count, since the masked size class is compared
        // with >=.
        return (Utils.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String formatDuration(long duration) {
        // duration is in seconds: 3725 gives 1 hour, 62 % 60 = 2 minutes and 5 seconds, so
        // "01:02:05"; 125 gives "02:05" because a zero hour part is left out.
        long hours = TimeUnit.SECONDS.toHours(duration);
        long minutes = TimeUnit.SECONDS.toMinutes(duration) % 60;
        long seconds = TimeUnit.SECONDS.toSeconds(duration) % 60;

        return hours > 0 ? String.format("%02d:%02d:%02d", hours, minutes, seconds) : String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Create a ColorStateList based on the provided color (hex or semantic color name)
     * @param color Hex string format (#000000) or semantic color name
     * @return A ColorStateList with the provided color
     */
    public static ColorStateList createColorSelector(String color) {
        int parsedColor;
        try {
            // The String attribute contains a hex_string value
            parsedColor = Color.parseColor(color);
        } catch (Exception e) {
            // If it's not a hex_string then treat it like a semantic color name
            Resources resources = Utils.getApplicationContext().getResources();
            // A color resource name returns that resource's own ColorStateList, skipping the
            // selected-state list built below; an unknown name falls back to colorAccent.
            int resourceId = resources.getIdentifier(color, "color", Utils.getApplicationContext().getPackageName());
            if (resourceId != 0) {
                return resources.getColorStateList(resourceId);
            } else {
                // Set the color as the default application color
                parsedColor = resources.getColor(R.color.colorAccent);
            }
        }

        // Order matters: ColorStateList uses the first spec that matches and the empty spec
        // matches every state, so it must come after state_selected. Unselected views get color 0,
        // fully transparent.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_selected }, // selected
                new int[] { }  // default state
        };

        int[] colors = new int[] {
                parsedColor,
                0
        };

        return new ColorStateList(states, colors);
    }

    public static void shareArticle (HashMap articleMap) {
        // shareConfig in the client configuration must be a HashMap holding baseUrl and a paths
        // map keyed by content type.
        HashMap config = (HashMap)NitroApplication.getInstance().getSettingsManager().clientConfigurations.value().get("shareConfig");

        String shareTitle;
        // The title prefers "name", then "title", else empty text.
        if (articleMap.containsKey("name"))
            shareTitle = String.valueOf(articleMap.get("name"));
        else if (articleMap.containsKey("title"))
            shareTitle = String.valueOf(articleMap.get("title"));
        else
            shareTitle = "";

        // The share text joins baseUrl, the entry under paths for the article's contentType, and
        // the article id.
        String shareText = String.format("%1s%2s%3s", String.valueOf(config.get("baseUrl")), (String) getObjectForKeyPath(config, "paths." + articleMap.get("contentType")), articleMap.get("id"));
        Intent sharingIntent = Utils.createShareIntent(shareTitle, shareText);
        if (NitroApplication.getCurrentActivity() != null) {
            // Nothing starts when no activity is current; the chooser title comes from the
            // shareTitle client config value.
            NitroApplication.getCurrentActivity().startActivity(Intent.createChooser(sharingIntent, NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig(SHARE_TITLE)));
        }
    }

    public static void shareApp() {
        // Shares the store listing address built from this app's package name, with the app name
        // as subject.
        String subject = Utils.getApplicationContext().getString(R.string.app_name);
        String text = String.format("http://play.google.com/store/apps/details?id=%1$s", Utils.getApplicationContext().getPackageName());

        shareApp(text, subject);
    }

    public static void shareApp(String text, String subject) {
        Intent sharingIntent = Utils.createShareIntent(subject, text);
        if (NitroApplication.getCurrentActivity() != null) {
            NitroApplication.getCurrentActivity().startActivity(Intent.createChooser(sharingIntent, NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig(SHARE_TITLE)));
        }
    }

    /**
     * Plain-text ACTION_SEND with subject and text extras; callers wrap it in a chooser.
     */
    public static Intent createShareIntent(String shareTitle, String shareText) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        sharingIntent.setType("text/plain");
        return sharingIntent;
    }


    public static boolean validateEmail(String email){
        // Full match against Android's Patterns.EMAIL_ADDRESS.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Reads the email address, subject and body from the client configuration and opens the email activity chooser
     */
    public static void sendEmail () {
        // Address, subject and body all come from client configuration.
        String emailServer = NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig(EMAIL);
        String emailSubject = NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig(EMAIL_SUBJECT);
        String emailBody = NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig(EMAIL_BODY);

        // ACTION_SENDTO with a mailto: URI limits the chooser to apps that handle mailto links.
        Intent Email = new Intent(Intent.ACTION_SENDTO);
        Email.setData(Uri.parse(MAILTO_SCHEME + ":" + emailServer));
        Email.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        Email.putExtra(Intent.EXTRA_TEXT, emailBody);

        // Nothing starts without a current activity, and a missing handler is only printed.
        try {
            if (NitroApplication.getCurrentActivity() != null) {
                NitroApplication.getCurrentActivity().startActivity(Intent.createChooser(Email, NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig(SEND_EMAIL_TITLE)));
            }

        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search returning the key of the first value equal to value, or -1 if none; each
     * stored value must be non-null, since equals is called on it.
     */
    public static <V> int keyOfValue(SparseArray<V> array, V value) {
        for (int i = 0; i < array.size(); i++)
            if (array.valueAt(i).equals(value))
                return array.keyAt(i);
        return -1;
    }

    /**
     * Reads a public static int by name from RelativeLayout.LayoutParams, inherited fields
     * included, so "MATCH_PARENT" gives -1; an unknown name returns null.
     */
    public static Integer getLayoutParamValue (String paramName) {
        try {
            return RelativeLayout.LayoutParams.class.getField(paramName).getInt(RelativeLayout.LayoutParams.class);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Wraps a position into 0 to itemCount - 1 after shifting it back by half the page size. With
     * itemCount 5 and pageSize 10, position 7 gives (7 - 5) % 5 = 2, and position 1 gives (1 - 5)
     * % 5 = -4, corrected to |-4 + 5| = 1. itemCount 0 returns 0 before the modulo, and
     * isFirstItem returns position unchanged.
     */
    public static int calculateRealPage(int position, int itemCount, int pageSize, boolean isFirstItem) {
        if (itemCount == 0)
            return 0;

        if (isFirstItem)
            return position;

        int realPage = (position - (pageSize/2)) % itemCount;
        if (realPage >= 0)
            return realPage; // location itemCount should return 0... etc

        return Math.abs(realPage + itemCount);
    }

    /**
     * Adds a <key,value> tuple to the attributes node of the HashMap passed as parameter
     * If the HashMap does not contain an attributes node then it is created.
     *
     * @param body        HashMap to add the <key,value> tuple
     * @param key         New key
     * @param value       New value
     *
     * @return            The updated request body
     */
    public static HashMap<String, Object> addLcmAttributesToBody( HashMap<String, Object> body, String key, String value) {
        // A null key or value returns body unchanged, which may be null. Otherwise body and its
        // attributes list are created when missing and the pair is appended even when the key
        // already exists, so duplicates can build up; an existing attributes value that is not an
        // ArrayList fails the cast.
        if (key != null && value != null) {
            if (body == null)
                body = new HashMap<>();

            ArrayList<HashMap<String, Object>> attributes = (ArrayList<HashMap<String, Object>>) body.get(ATTRIBUTES);
            HashMap<String, Object> newAttribute = new HashMap<>();

            newAttribute.put(ATTRIBUTES_KEY, key);
            newAttribute.put(ATTRIBUTES_VALUE, value);

            if (attributes == null)
                attributes = new ArrayList<>();

            attributes.add(newAttribute);
            body.put(ATTRIBUTES, attributes);
        }

        return body;
    }

    /**
     * Filters the list using the criteria specified.
     * @param list The list which will be filtered.
     * @param filter The Predicate containing the conditions which the items must meet to be included in the return list.
     * @param <T> The type of the elements.
     * @return The filtered list (an empty list if no filtering has occurred).
     */
    @NonNull
    public static <T> List<T> find(@NonNull final Collection<T> list, @NonNull final Predicate<T> filter) {
        // Keeps the iteration order of list.
        final List<T> result = new ArrayList<>();
        for (T element : list ) {
            if (filter.test(element)) {
                result.add(element);
            }
        }
        return result;
    }

    /**
     * Finds the first element that meets the criteria.
     * @param list The list which will be filtered.
     * @param filter The Predicate containing the conditions which the item must meet to be the first match.
     * @param <T> The type of the element.
     * @return The first match or null if no element meets the criteria.
     */
    @Nullable
    public static <T> T findFirst(@NonNull final Collection<T> list, @NonNull final Predicate<T> filter) {
        // Iteration order decides which match is first, and for a HashSet that order is not
        // defined.
        for (T element : list ) {
            if (filter.test(element)) {
                return element;
            }
        }
        return null;
    }

    /**
     * Checks if the element is present in the list.
     * @param list The list in which the function will looking for an element.
     * @param predicate The Predicate containing the criteria which the item must meet to return true.
     * @param <T> The type of the element.
     * @return True if any element meets the criteria, false otherwise.
     */
    @Nullable
    public static <T> boolean contains(@NonNull final Collection<T> list, @NonNull final Predicate<T> predicate) {
        // Stops at the first element that passes.
        for (T element : list ) {
            if (predicate.test(element)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNullOrEmpty(final Collection collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNullOrEmpty(final Map map) {
        return map == null || map.isEmpty();
    }

    /**
     * Walks the view tree depth first and applies the font to every TextView, subclasses such as
     * Button included. Each recursive call has its own try block, so a failure on one child is
     * logged and its siblings are still processed.
     */
    public static void applyFont(final View rootView, String font) {
        try {
            if (rootView instanceof ViewGroup) {
                ViewGroup rootViewGroup = (ViewGroup) rootView;
                for (int i = 0; i < rootViewGroup.getChildCount(); i++)
                    applyFont(rootViewGroup.getChildAt(i), font);
            } else if (rootView instanceof TextView) {
                CalligraphyUtils.applyFontToTextView(rootView.getContext(), (TextView) rootView, font);
            }
        } catch (Exception e) {
            LoggerManager.error(e, "Error while applying font %s", font);
        }
    }

    public static void removeUrlUnderlines(TextView textView) {
        // Copies the text into a new SpannableString, swaps each URLSpan for a URLNoUnderlineSpan
        // with the same URL over the same range, and sets the copy back; the new spans get flags 0
        // rather than the original flags.
        Spannable s = new SpannableString(textView.getText());
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span: spans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            span = new URLNoUnderlineSpan(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        textView.setText(s);
    }

    public static void attributesArrayToHashMap(HashMap result) {
        // Flattens the "attributes" list into result: [{key=color, value=red}] becomes
        // result.color = red and the list is removed. Later entries overwrite earlier ones and any
        // existing top-level key of the same name.
        if (result.containsKey(ATTRIBUTES)) {
            for (HashMap<String, String> attribute : (ArrayList<HashMap<String, String>>) getValueByKey(result, ATTRIBUTES, ArrayList.class)){
                result.put(attribute.get(ATTRIBUTES_KEY), attribute.get(ATTRIBUTES_VALUE));
            }
            result.remove(ATTRIBUTES);
        }
    }

    /**
     * Returns the value of the attribute with the given {@code key} from {@code attrArray},
     * or null if the list is null or empty or no attribute matches.
     */
    @Nullable
    public static String getAttributeValueByName(@Nullable List<HashMap<String, String>> attrArray, @NonNull String key) {
        if (Utils.isNullOrEmpty(attrArray))
            return null;

        // The first entry whose key field equals key wins; its value field may itself be null.
        HashMap<String, String> attrValue = findFirst(attrArray, map -> key.equals(map.get(ATTRIBUTES_KEY)));
        return (attrValue != null) ? attrValue.get(ATTRIBUTES_VALUE) : null;
    }

    public static Locale getDeviceLocale(Context context) {
        // API 24 and newer take the primary entry of the configuration's locale list; older
        // versions read the single deprecated locale field.
        return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                ? context.getResources().getConfiguration().getLocales().get(0)
                : context.getResources().getConfiguration().locale;
    }

    public static void setPaddingStart (View view, int padding) {
        // The argument is in dp and converted with dpToPx, while the other three sides keep their
        // current pixel values; these setters use start and end, so they mirror in right-to-left
        // layouts.
        view.setPaddingRelative(Utils.dpToPx(padding), view.getPaddingTop(), view.getPaddingEnd(), view.getPaddingBottom());
    }

    public static void setPaddingEnd (View view, int padding) {
        view.setPaddingRelative(view.getPaddingStart(), view.getPaddingTop(), Utils.dpToPx(padding), view.getPaddingBottom());
    }

    public static void setPaddingTop (View view, int padding) {
        view.setPaddingRelative(view.getPaddingStart(), Utils.dpToPx(padding), view.getPaddingEnd(), view.getPaddingBottom());
    }

    public static void setPaddingBottom (View view, int padding) {
        view.setPaddingRelative(view.getPaddingStart(), view.getPaddingTop(), view.getPaddingEnd(), Utils.dpToPx(padding));
    }

    public static void setMarginTop (View view, int topMargin) {
        // Only views whose layout params support margins change; requestLayout applies the new
        // value.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin = Utils.dpToPx(topMargin);
            view.requestLayout();
        }
    }

    public static void setMarginBottom (View view,int bottomMargin) {
        setMarginBottom(view, bottomMargin, true);
    }

    /**
     * convertToDimen false stores bottomMargin as pixels without conversion; the two-argument
     * overload always converts from dp.
     */
    public static void setMarginBottom (View view,int bottomMargin, boolean convertToDimen) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin = convertToDimen ? Utils.dpToPx(bottomMargin) : bottomMargin;
            view.requestLayout();
        }
    }

    public static void setMarginLeft (View view, int leftMargin) {
        // Sets the start margin, which lands on the right side in right-to-left layouts.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMarginStart(Utils.dpToPx(leftMargin));
            view.requestLayout();
        }
    }

    public static void setMarginRight (View view, int rightMargin) {
        // Sets the end margin, which lands on the left side in right-to-left layouts.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMarginEnd(Utils.dpToPx(rightMargin));
            view.requestLayout();
        }
    }

    public static PorterDuffColorFilter getDrawableFilter(@ColorRes int colorId) {
        // SRC_ATOP paints the color over the drawable's opaque pixels while keeping its alpha,
        // tinting an icon in one color.
        return new PorterDuffColorFilter(ContextCompat.getColor(getApplicationContext(), colorId), PorterDuff.Mode.SRC_ATOP);
    }

    public static JsonObject mergeJsonObjects( @Nullable JsonObject leftObject, @Nullable JsonObject rightObject) {
        // A null side returns the other object itself, uncopied. Otherwise left is deep-copied and
        // right's members are added on top, so right wins on conflicts: {a:1,b:2} merged with
        // {b:3} gives {a:1,b:3}. Right's values go in by reference, so later changes to them show
        // in the result.
        if (leftObject == null)
            return rightObject;

        if (rightObject == null)
            return leftObject;

        JsonObject result = leftObject.deepCopy();
        for (Map.Entry<String, JsonElement> entry : rightObject.entrySet()) {
            result.add(entry.getKey(), entry.getValue());
        }

        return result;
    }

    /**
     * Get the URI corresponding to a particular file. Adds workarounds for failures of
     * {@code FileProvider.getUriForFile} on Huawei devices: before Android N the file URI is returned,
     * from Android N on the file is copied to the cache directory and the URI of the copy is returned.
     *
     * @param authority the FileProvider authority
     * @param file   file to get URI for
     * @return URI pointing to the file or to its cached copy, or null if the copy failed
     */
    public static Uri getUriForFile(@NonNull Context context, @NonNull String authority, @NonNull final File file) {
        // On the matching manufacturer, FileProvider is tried first on every API level; other
        // devices use FileProvider from API 24 (N) on and a plain file URI before.
        if (HUAWEI_MANUFACTURER.equalsIgnoreCase(Build.MANUFACTURER)) {
            LoggerManager.debug("getUriForFile", "Using a Huawei device Increased likelihood of failure...");
            try {
                return FileProvider.getUriForFile(context, authority, file);
            } catch (IllegalArgumentException iae) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    LoggerManager.debug("Returning Uri.fromFile to avoid Huawei 'external-files-path' bug for pre-N devices", iae);
                    return Uri.fromFile(file);
                }

                LoggerManager.debug("ANR Risk -- Copying the file the location cache to avoid Huawei 'external-files-path' bug for N+ devices", iae);
                FileInputStream fin = null;
                FileOutputStream fos = null;

                File output;
                try {
                    // Get locally cached directory
                    File cacheDir = new File(context.getCacheDir(), HUAWEI_MANUFACTURER);
                    output = new File(cacheDir, file.getName());

                    // Copy the file to the cache
                    fin = new FileInputStream(file);
                    fos = new FileOutputStream(output);
                    IOUtils.copy(fin, fos);

                    LoggerManager.debug("Completed Android N+ Huawei file copy. Attempting to return the cached file");
                    return FileProvider.getUriForFile(context, authority, output);
                } catch (IOException ioe) {
                    LoggerManager.error("Failed to copy the Huawei file. Re-throwing exception", ioe);
                } finally {
                    IOUtils.closeQuietly(fin);
                    IOUtils.closeQuietly(fos);
                }
            }
        } else {
            // On other devices an IllegalArgumentException from FileProvider is not caught and
            // reaches the caller.
            if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
                return FileProvider.getUriForFile(context, authority, file);
            } else {
                return Uri.fromFile(file);
            }
        }
        return null;
    }

    public static String toString(InputStream input) throws IOException {
        // Reads the whole stream with IOUtils in the platform default charset; the stream is not
        // closed here.
        return IOUtils.toString(input);
    }

    /**
     * Create JsonObject with single element identified by given key
     * @param wrapperKey Determined key name of given element. Enclosing JsonObject key.
     * @param wrapped Value of element wrapped inside the JsonObject
     * @return the wrapping JsonObject containing given data under given key
     */
    public static JsonObject getJsonObjectFromJsonElement(String wrapperKey, JsonElement wrapped) {
        JsonObject result = new JsonObject();
        result.add(wrapperKey, wrapped);
        return result;
    }


    /**
     * Get the dependsOnValue property of dependency passed through dependsOn. (true or false value)
     * @param dependency The dependency through which we will get the value.
     * @return The value or null if the value was not found.
     */
    @Nullable
    public static String getDependsOnPropertyValue(@Nullable HashMap<String, Object> dependency) {
        // Example: for {dependsOn=flag, true=A, false=B}, when SettingsManager has a public field
        // flag holding a Property whose value is Boolean.TRUE, the lowercased text "true" selects
        // "A". A null dependency, a missing dependsOn, a non-Boolean value or a missing field give
        // null, and field lookup failures are logged.
        if (dependency == null)
            return null;

        String dependent = (String) dependency.get("dependsOn");

        if (dependent == null)
            return null;

        String value = null;
        SettingsManager settings = NitroApplication.getInstance().getSettingsManager();
        Field dependsOnProperty;
        try {
            dependsOnProperty = settings.getClass().getField(dependent);
            Object propertyValue = dependsOnProperty.get(settings);
            if (propertyValue instanceof Property && ((Property) propertyValue).value() instanceof Boolean) {
                value = (String) dependency.get(String.valueOf(((Property) propertyValue).value()).toLowerCase());
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            LoggerManager.warn(e, "No such property");
        }
        return value;
    }

    /**
     * Returns the public SettingsManager field named dependent when it holds a Property, otherwise
     * null; lookup failures are logged.
     */
    @Nullable
    public static Property getDependsOnProperty(String dependent) {
        if (dependent == null)
            return null;

        SettingsManager settings = NitroApplication.getInstance().getSettingsManager();
        Property value = null;
        Field dependsOnProperty;
        try {
            dependsOnProperty = settings.getClass().getField(dependent);
            Object propertyValue = dependsOnProperty.get(settings);
            if (propertyValue instanceof Property) {
                value = (Property) propertyValue;
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            LoggerManager.warn(e, "No such property");
        }
        return value;
    }

    /**
     * Reads a public static field, inherited ones included, through get(null); missing or
     * inaccessible fields are logged and give null.
     */
    public static Object getClassStaticFieldValue(Class<?> clazz, String fieldName) {
        Object value = null;
        try {
            Field field = clazz.getField(fieldName);
            value = field.get(null);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            LoggerManager.warn(e, "No such field");
        }
        return value;
    }

    /**
     * Returns the "data" extra of the activity's launching intent cast to HashMap, or null without
     * extras; a "data" value of another type throws ClassCastException.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public static HashMap getExtrasData(Activity givenActivity) {
        final Bundle extras = givenActivity.getIntent().getExtras();

        if (extras == null) return null;
        return (HashMap) extras.get("data");
    }

    /**
     * Hex-decodes str with StringUtils.hexToBytes, uses the UTF-8 bytes of key directly as the AES
     * key and those of iv as the IV, and decrypts with the given transformation, so the key must
     * be 16, 24 or 32 bytes and a CBC-style mode needs a 16-byte IV. The listed crypto failures
     * are logged and give null; exceptions outside that list are not caught.
     */
    public static String decryptWithAES(String str, String key, String iv, String algorithm) {
        try {
            // Decode the hex encoded source
            byte[] encryptedSource = StringUtils.hexToBytes(str);
            // AES key
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
            // Transformation specifies algorithm used for encryption/decryption
            Cipher cipher = Cipher.getInstance(algorithm);
            // Initialise for decryption with the given IV
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
            // Decrypt the source data
            byte[] decryptedAttributes = cipher.doFinal(encryptedSource);

            return new String(decryptedAttributes, StandardCharsets.UTF_8);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
                InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
            LoggerManager.debug(String.format("Decryption with AES failed due to %S", e.getMessage()));
            return null;
        }
    }

    public static boolean isUserToken() {
        // True only when the stored access token is non-null and does not start with "C".
        return NitroApplication.getInstance().getSettingsManager().accessToken.value() != null
                && !NitroApplication.getInstance().getSettingsManager().accessToken.value().startsWith("C");
    }

    public static void setIndeterminateProgressTint(@Nullable ProgressBar barCompat, @ColorRes int colorId) {
        // A null bar is ignored. On Lollipop and later, SRC_IN keeps the drawable's shape from its
        // alpha and replaces its colors, changing that drawable object in place.
        if (barCompat == null)
            return;

        // Before Lollipop tint through DrawableCompat, otherwise apply a color filter
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable wrapped = DrawableCompat.wrap(barCompat.getIndeterminateDrawable());
            DrawableCompat.setTint(wrapped, ContextCompat.getColor(barCompat.getContext(), colorId));
            barCompat.setIndeterminateDrawable(DrawableCompat.unwrap(wrapped));
        } else {
            barCompat.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(barCompat.getContext(), colorId), PorterDuff.Mode.SRC_IN);
        }
    }

    public static boolean areDrawablesIdentical(Drawable drawableFirst, Drawable drawableSecond) {
        if (drawableFirst == null || drawableSecond == null)
            return false; //an essential part of the code that otherwise ends up in an exception

        //Fast check due Android sdk method availability
        Drawable.ConstantState stateFirst = drawableFirst.getConstantState();
        Drawable.ConstantState stateSecond = drawableSecond.getConstantState();

        // Equal ConstantState means both drawables share one source, a cheap match; a mismatch
        // proves nothing, so the bitmaps are compared next.
        if (stateFirst != null && stateFirst.equals(stateSecond))
            return true;

        //Long but thorough check
        Bitmap bitmapFirst = getBitmap(drawableFirst);
        Bitmap bitmapSecond = getBitmap(drawableSecond);

        // Bitmap.sameAs needs equal size, config and pixels.
        return bitmapFirst.sameAs(bitmapSecond);
    }

    /**
     * A BitmapDrawable returns its own bitmap, not a copy. Other drawables are drawn onto a new
     * ARGB_8888 bitmap at their intrinsic size, at least 1 by 1, and their bounds are changed to
     * that size as a side effect.
     */
    @NonNull
    public static Bitmap getBitmap(@NonNull Drawable drawableArg) {
        if (drawableArg instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawableArg).getBitmap();
        } else {
            final int width = drawableArg.getIntrinsicWidth();
            final int height = drawableArg.getIntrinsicHeight();

            // Ensure drawable has valid width/height (e.g. (1, 1) for Color Drawables)
            final Bitmap bitmap = Bitmap.createBitmap(width > 0 ? width : 1,
                    height > 0 ? height : 1,
                    Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);

            drawableArg.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawableArg.draw(canvas);

            return bitmap;
        }
    }

    public static Boolean hasSpesificTimeElapsed(long startTime, long durationInMs) {
        // Inclusive: exactly at startTime + durationInMs it already counts as elapsed.
        final long currentTime = System.currentTimeMillis();
        return currentTime >= startTime + durationInMs;
    }

    public static int getScreenOrientation() {
        // Configuration.orientation of the current activity, such as ORIENTATION_PORTRAIT or
        // ORIENTATION_LANDSCAPE, or -1 when no activity is current.
        return NitroApplication.getCurrentActivity() == null ? -1 : NitroApplication.getCurrentActivity().getResources().getConfiguration().orientation;
    }

    public static String getHexColor(Context context, @ColorRes int colorId) {
        // Masks off the alpha byte and prints six lowercase hex digits: the color 0x80FF8800 gives
        // "#ff8800".
        return String.format("#%06x", context.getResources().getColor(colorId) & 0x00ffffff);
    }

    /**
     * Creates a new instance of the class {@code className} in {@code classPackage}
     * and a given array of parameters which defines the parameter types of the class constructor.
     *
     * @param classPackage The package name where looking for the class constructor
     * @param className    the simple name of the class
     * @param paramsType   The types of constructor parameters
     * @param params       The actual constructor's method parameters
     * @return the new instance of the class otherwise null wrong class name
     */
    @Nullable
    public static Object createInstanceOfClassNamed(@Nullable String classPackage, @Nullable String className, Class[] paramsType, Object... params) {
        // An empty package or class name returns null without trying; otherwise they are joined
        // with a dot.
        if (TextUtils.isEmpty(classPackage) || TextUtils.isEmpty(className))
            return null;

        String fullyQualifiedClassName = String.format("%s.%s", classPackage, className);
        return createInstanceOfClassNamed(fullyQualifiedClassName, paramsType, params);
    }

    /**
     * Creates a new instance of the class using the fully qualified {@code className}
     * and a given array of parameters which defines the parameter types of the class constructor.
     *
     * @param className   a {@link String} containing the fully qualified name of the class
     * @param paramsType  The types of constructor parameters
     * @param params      The actual constructor's method parameters
     * @return the new instance of the class otherwise null wrong class name
     */
    @Nullable
    public static Object createInstanceOfClassNamed(@Nullable String className, Class[] paramsType, Object[] params) {
        Object result = null;
        if (TextUtils.isEmpty(className)) {
            return result;
        }
        Class objectRef;
        try {
            objectRef = Class.forName(className);
            objectRef.getDeclaredConstructor(paramsType);
            // The constructor must match paramsType exactly; any failure, including a missing
            // class or constructor or a constructor that throws, is logged under the same message
            // and gives null.
            result = objectRef.getDeclaredConstructor(paramsType).newInstance(params);
        } catch (Exception e) {
            LoggerManager.error(e,"No class found for class name %s", className);
        }

        return result;
    }

    @Nullable
    public static MenuItem getCheckedMenuItem(@NonNull NavigationView navigationView) {
        Menu menu = navigationView.getMenu();

        for  (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            if (menuItem.isChecked()) {
                return menuItem;
            }
        }

        return null;
    }

    /**
     * Allows adding a new value for the pendingChanges settings
     * @param key the key for the value to be added
     * @param value the value to be added
     */
    public static void addPendingChanges(String key, boolean value){
        // An existing map is changed in place and then written back through setValue; a missing
        // map is created first.
        Map<String, Boolean> pendingChanges = NitroApplication.getInstance().getSettingsManager().pendingChanges.value();

        if (pendingChanges == null) {
            pendingChanges = new HashMap<>();
        }

        pendingChanges.put(key, value);
        NitroApplication.getInstance().getSettingsManager().pendingChanges.setValue(pendingChanges );
    }

    public static void openAppPageInGooglePlay(Context context, String appPackageName) {
        // The flags keep the store page out of history and open it as its own document and task.
        // Without an app for market: URIs the store's web page for the same package opens instead,
        // and if that has no handler either the ActivityNotFoundException reaches the caller.
        final Uri marketUri = Uri.parse("market://details?id=" + appPackageName);

        Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If there is no google play installed, we use a browser as a fallback
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    public static int getVisibilityValue(boolean isVisible) {
        // Hidden maps to GONE, so the view also gives up its layout space.
        return isVisible ? View.VISIBLE : View.GONE;
    }
}
