/*
 * Builds Android views from a JSON structure description inside an Activity or Fragment container,
 * loading that structure from the API when online or from the stored configuration structure when
 * offline. refreshWithURL checks the URL scheme, shows a loading indicator, cancels any earlier
 * call and then takes the online or offline path; both paths end in renderStructure, which stores
 * the JSON and calls render. render copies the structure's custom properties onto the container by
 * reflection, then inflates one layout per known substructure template and renders each child with
 * the same root structure name and callback. The render state moves from REFRESHING through
 * RENDERING to DONE, or to FAILED, where a retry view re-runs the same refresh. Static helpers
 * turn structure URLs into activity intents, and convertItemsToEntries reshapes several item lists
 * into one common "entries" array.
 */
package com.quaravex.nitro.rendering;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quaravex.nitro.Article;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.interfaces.Refreshable;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.managers.ApplicationManager;
import com.quaravex.nitro.managers.DataManager;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.managers.SettingsManager;
import com.quaravex.nitro.managers.UserManager;
import com.quaravex.nitro.tools.LoadingIndicator;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.Utils;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.jetbrains.annotations.Nullable;

import retrofit2.Call;

/**
 * The container view is resolved once in the constructor and kept, so each renderer draws only
 * into the container it was built for.
 */
public class DynamicRenderer implements Renderable {
    /**
     * Starts as NONE and changes only through setRenderState.
     */
    private RenderState mRenderState = RenderState.NONE;
    /**
     * Values handed in through the Renderable setters; this class only stores and returns them.
     */
    private String clickUrl, hasBack, clickUrlParams, localProvider;
    private String structureCustomScheme;
    private final Refreshable mContainer;
    private final ViewGroup mContainerView;
    /**
     * The structure last given to setJson; the two-argument render reads it, so setJson must come
     * first or render has no object to read.
     */
    private JsonObject mJsonObject = null;
    private HashMap<String, String> mQueryParams;
    private HashMap<String, Object> mTrackingConfig;
    private Context mContext = null;

    /**
     * Handle returned by performCall, kept so that a later refresh can cancel it; isRefreshing
     * treats any stored handle as in flight.
     */
    private Call<?> mCall = null;

    private Gson mGson = new Gson();
    private HashMap<String, String> structureQueryParams;
    /**
     * Static and shared by every instance: loaded once from the asset, then extended with the
     * application's custom templates. Each entry maps a public template name to a definition
     * holding a "layout" resource name.
     */
    private static JsonObject mTemplateDefinitions;
    private String mStructureName = "";
    private String mRootStructureName = "";
    private String mStructureId = "";

    public enum RenderState {
        NONE, REFRESHING, RENDERING, DONE, FAILED;

    }

    /**
     * An Activity resolves to its content root and a Fragment to its root view. Any other
     * container must itself be a ViewGroup. A Fragment whose view does not exist yet gives null,
     * which fails the assertion.
     */
    private ViewGroup getContainerView(){
        Object view = mContainer;

        if(mContainer instanceof Activity)
            view = ((Activity)mContainer).findViewById(android.R.id.content);
        else if(mContainer instanceof Fragment)
            view = ((Fragment)mContainer).getView();

        Assert.assertTrue("Container must be a ViewGroup",(view instanceof ViewGroup));

        return (ViewGroup)view;
    }


    /**
     * Synchronized so that two instances created at the same moment cannot both read and extend
     * the asset; later calls return the cached object.
     */
    private static synchronized JsonObject getTemplateDefinitions() {
        if (mTemplateDefinitions == null) {
            mTemplateDefinitions = (JsonObject) Utils.readAssetFile("TemplateDefinitions.json", true);
            mTemplateDefinitions = NitroApplication.getInstance().addCustomTemplatesDefinition(mTemplateDefinitions);
        }
        return mTemplateDefinitions;
    }

    @Override
    public APIManager getAPIManager() {
        return APIManager.getInstance();
    }
    /****************************
     *  CONSTRUCTORS
     *******************************/
    public DynamicRenderer(@NonNull Refreshable mContainer, Context mContext) {
        this.mContainer = mContainer;
        // Runs in the constructor, so a Fragment container must already have its view when the
        // renderer is created.
        this.mContainerView = getContainerView();
        this.mContext = mContext;
        // Stores the same cached object back into the static field, which ensures the definitions
        // are loaded before getInternalTemplateName reads them.
        mTemplateDefinitions = getTemplateDefinitions();
    }

    @Override
    public void setJson(Object json) {
        this.mJsonObject = Utils.toJsonObject(json);
    }

    @Override
    public JsonObject getJson() {
        return this.mJsonObject;
    }

    /****************************
     *  SETTERS AND GETTERS
     *******************************/
    @Override
    public void setQueryParameters(HashMap<String, String> map) {
        this.mQueryParams = map;
    }

    @Override
    public HashMap<String, String> getQueryParameters() {
        return this.mQueryParams;
    }

    @Override
    public String getClickUrl() {
        return clickUrl;
    }

    @Override
    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    @Override
    public String getHasBack() {
        return hasBack;
    }

    @Override
    public void setHasBack(String hasBack) {
        this.hasBack = hasBack;
    }

    @Override
    public String getStructureCustomScheme() {
        return structureCustomScheme;
    }

    @Override
    public void setStructureCustomScheme(String structureCustomScheme) {
        this.structureCustomScheme = structureCustomScheme;
    }

    @Override
    public String getClickUrlParams() {
        return clickUrlParams;
    }

    @Override
    public void setClickUrlParams(String clickUrlParams) {
        this.clickUrlParams = clickUrlParams;
    }

    @Override
    public HashMap<String, String> getStructureQueryParams() {
        return structureQueryParams;
    }

    /**
     * Parses a JSON object string into a string map through Gson's TypeToken, for example
     * {"a":"1"} gives a=1. A null string leaves the previous map unchanged.
     */
    @Override
    public void setStructureQueryParams(String jsonString) {
        if (jsonString != null) {

            Type type = new TypeToken<HashMap<String, String>>() {
            }.getType();
            HashMap<String, String> hashMap = mGson.fromJson(jsonString, type);
            this.structureQueryParams = hashMap;
        }
    }

    @Override
    public void setStructureQueryParams(Object paramatersObject) {
        // Chooses the overload by runtime type; an object that is neither a HashMap nor a String
        // is ignored and the current map is kept.
        if (paramatersObject instanceof HashMap)
            setStructureQueryParams((HashMap<String, String>) paramatersObject);
        else if (paramatersObject instanceof String)
            setStructureQueryParams((String) paramatersObject);
    }

    public void setStructureQueryParams(HashMap<String, String> structureQueryParams) {
        this.structureQueryParams = structureQueryParams;
    }

    @Override
    public String getLocalProvider() {
        return this.localProvider;
    }

    @Override
    public void setLocalProvider(String localProvider) {
        this.localProvider = localProvider;
    }

    @Override
    public HashMap<String, Object> getTrackingConfig() {
        return mTrackingConfig;
    }


    public void setTrackingConfig(HashMap<String, Object> trackingConfig) {
        this.mTrackingConfig = trackingConfig;
    }


    /***************************
     *  NETWORK
     *******************************/

    boolean isRefreshing() {
        return mCall != null;
    }

    void cancelRefresh() {
        // After cancelling, the pending response callback finds the call cancelled and only
        // forwards the error.
        if (mCall != null) mCall.cancel();

    }

    @Override
    public void refreshWithURL(String url, Boolean extendFromBottom, RenderCallback renderCallback, Object... params) {
        // Same refresh with clearContainer set to false, so old views stay until new ones are
        // added.
        refreshWithURL(url, extendFromBottom, false, renderCallback, params);

    }

    @Override
    public void refreshWithURL(String url, Boolean extendFromBottom, boolean clearContainer, RenderCallback renderCallback, Object... params) {
        // A null URL returns at once, without any indicator, state change or callback.
        if (url == null) return;

        DynamicRenderer.showLoadingIndicator(mContainer);

        // Removes a failed view left by an earlier attempt, so that retries do not stack several
        // of them.
        View failedView = mContainer.getRefreshView().findViewById(R.id.refresh_failed_view);
        if (failedView != null) {
            ((ViewGroup) mContainer.getRefreshView()).removeView(failedView);
        }
        mContainer.showEmptyView(false);

        // Cancels the older call so that its response cannot render over the result of this
        // refresh.
        if (isRefreshing()) cancelRefresh();

        setRenderState(RenderState.REFRESHING);
        URL parsedUrl = validateUrl(url);
        // The callback gets an exception here and the render state changes to FAILED.
        if (parsedUrl == null) {
            // ERROR URL not supported
            removeLoadingIndicator(mContainer);
            setRenderState(RenderState.FAILED);
            // renderCallback must be non-null here and in each later branch, because it is called
            // without a check.
            renderCallback.onResult(new Exception("Scheme not supported"));
            return;
        }
        LoggerManager.debug("protocol %s", parsedUrl.getProtocol());
        String urlPath = null;
        String endPoint;
        String apiMethod=null;
        if (parsedUrl.getProtocol().equals("structureref")) {
            endPoint = "structure";
            urlPath = parsedUrl.getHost() + parsedUrl.getPath();
            apiMethod = "structure";
        } else {
            endPoint = parsedUrl.getHost();
        }


        Object[] extendedParams;

        // The API call receives urlPath and extendFromBottom first, then the caller's params; with
        // params [map] this gives [urlPath, extendFromBottom, map]. If that first param is a
        // non-empty HashMap, it also becomes the query parameters.
        if (params != null && params.length > 0) {
            extendedParams = new Object[params.length + 2];

            extendedParams[0] = urlPath;
            extendedParams[1] = extendFromBottom;
            System.arraycopy(params, 0, extendedParams, 2, params.length);
            if ((params[0] instanceof HashMap) && !((HashMap) params[0]).isEmpty()) {
                HashMap<String, String> defaultParams = (HashMap<String, String>) params[0];
                setQueryParameters(defaultParams);
            }
        } else {
            extendedParams = new Object[]{urlPath, extendFromBottom};
        }

        String rootStructureName = null;
        String fragmentText = String.format("/%s", "fragment");
        // The root structure name is the part of the path before "/fragment": "home/fragment/news"
        // gives "home". Without that marker it stays null, and render then uses the structure's
        // own name.
        if (urlPath != null && urlPath.contains(fragmentText)) {
            rootStructureName = urlPath.substring(0, urlPath.indexOf(fragmentText));
        }

        // Offline, the indicator is removed at once and the structure is looked up in the stored
        // configuration instead of being requested.
        if (!Utils.isOnline()) {
            removeLoadingIndicator(mContainer);
            //handle offline mode

            if (SettingsManager.getInstance().configStructure.value() == null) {
                // no structure exists

                showFailedView(url, extendFromBottom, renderCallback, params);

            } else {
                // structure exists

                JsonElement structureElement = Utils.getStructureById(SettingsManager.getInstance().configStructure.value(),urlPath);
                // This test matches "fragment" anywhere in the path, without the slash. The
                // container is cleared before the lookup result is checked, so a fragment path
                // with no stored structure leaves no children and gets the failed view.
                if (urlPath != null && urlPath.contains("fragment")) {
                    mContainerView.removeAllViews();
                }

                if (structureElement != null) {
                    renderStructure(url, extendFromBottom, renderCallback, structureElement, params, rootStructureName);
                } else {
                    // The failed view is added only when nothing was rendered before, so earlier
                    // content stays visible offline.
                    boolean hasContent = mContainerView.getChildCount() != 0;
                    if (!hasContent) {
                        showFailedView(url, extendFromBottom, renderCallback, params);
                    } else {
                        setRenderState(RenderState.FAILED);
                        renderCallback.onResult(new Exception("Structure not found"));
                    }

                }


            }

        } else {
            // Copied to a final local because the lambda below can only capture an effectively
            // final variable, and rootStructureName is reassigned above.
            String finalRootStructureName = rootStructureName;
            this.mCall = getAPIManager().performCall(endPoint, apiMethod, (call, response, responseObject, error, statusCode) -> {
                // A cancelled call only passes its error on and leaves the indicator and state
                // alone, since the newer refresh now controls them.
                if (call != null && call.isCanceled()) {
                    renderCallback.onResult(error);
                    return;
                }
                removeLoadingIndicator(mContainer);
                // Clearing waits for the response, so the old content stays visible while loading
                // and is replaced only when the result arrives.
                if (clearContainer) mContainerView.removeAllViews();
                // Success needs all three: a response object, no error and a status code that isOK
                // accepts; anything else shows the failed view.
                boolean resultIsOk = responseObject != null && error == null && APIManager.ApiManagerCallback.isOK(statusCode);
                if (resultIsOk) {
                    renderStructure(url, extendFromBottom, renderCallback, responseObject, params, finalRootStructureName);
                } else {
                    LoggerManager.debug("Error %s", error == null ? "" : error.toString());
                    showFailedView(url, extendFromBottom, renderCallback, params);
                }


            }, extendedParams);
        }

    }

    /**
     * Sets FAILED and adds the retry view but does not call renderCallback; callers that need the
     * callback call it themselves.
     */
    private void showFailedView(String url, Boolean extendFromBottom, RenderCallback renderCallback, Object[] params) {
        setRenderState(RenderState.FAILED);
        addFailedView(url, extendFromBottom, renderCallback, params);
    }

    /**
     * Stores the response as the current JSON and renders it. The lambda is also handed to each
     * inflated child's render, so it can run for nested renders as well as for this one.
     */
    private void renderStructure(String url, Boolean extendFromBottom, RenderCallback renderCallback, Object responseObject, Object[] params, String rootStructureName) {
        setRenderState(RenderState.RENDERING);
        setJson(responseObject);
        render(rootStructureName, result -> {
            // A null result counts as a failure. The render shown here passes back the structure
            // it rendered, so it reaches this point with a non-null result.
            if (result != null) {
                setRenderState(RenderState.DONE);
            } else {
                showFailedView(url, extendFromBottom, renderCallback, params);
            }
            renderCallback.onResult(result);
        });
    }

    /**
     * The retry action re-runs refreshWithURL with the same arguments through the overload that
     * does not clear the container. A null view from the flavor delegate means nothing is added.
     */
    private void addFailedView(String url, Boolean extendFromBottom, RenderCallback renderCallback, Object... params) {
        mContainer.showRefreshView(false);
        mContainer.showEmptyView(false);
        View failedView = NitroApplication.getInstance().getFlavorDelegate().getConfigurableFailedView(this.mContainer, () ->
                refreshWithURL(url, extendFromBottom, renderCallback, params));
        if (failedView != null) ((ViewGroup) mContainer.getRefreshView()).addView(failedView);
    }

    /**
     * The indicator is looked up by id first, so repeated calls add at most one. The refresh view
     * is hidden while the indicator shows.
     */
    public static void showLoadingIndicator(Refreshable refreshable) {
        LoadingIndicator indicator = ((ViewGroup) refreshable.getRefreshView()).findViewById(R.id.loading_indicator);
        if (indicator == null) {
            indicator = Utils.getLoadingIndicator((ViewGroup) refreshable.getRefreshView());
            refreshable.showRefreshView(false);
            ((ViewGroup) refreshable.getRefreshView()).addView(indicator);
        }
    }

    /**
     * The refresh view is shown again in every case; the indicator is removed only if one is
     * present.
     */
    public static void removeLoadingIndicator(Refreshable refreshable) {
        refreshable.showRefreshView(true);
        LoadingIndicator indicator = ((ViewGroup) refreshable.getRefreshView()).findViewById(R.id.loading_indicator);
        if (indicator != null)
            ((ViewGroup) refreshable.getRefreshView()).removeView(indicator);

    }

    /***************************
     *  RENDER
     *******************************/
    public String getInternalTemplateName(String template) {
        // Unknown templates return null, and render then skips that substructure. Known ones must
        // hold a "layout" string.
        if (!mTemplateDefinitions.has(template)) {
            LoggerManager.warn("Template definition for '" + template + "' not found");
            return null;
        }

        JsonObject definition = mTemplateDefinitions.get(template).getAsJsonObject();
        return definition.get("layout").getAsString();
    }

    /***************************
     * RENDER STATE
     *******************************/
    void setRenderState(RenderState state) {
        this.mRenderState = state;
    }

    RenderState getRenderState() {
        return this.mRenderState;
    }

    @Override
    public void setStructureName(String name) {
        this.mStructureName = name;
    }

    @Override
    public String getStructureName() {
        return this.mStructureName;
    }


    @Override
    public void setStructureId(String id) {
        this.mStructureId = id;
    }

    @Override
    public String getStructureId() {
        return this.mStructureId;
    }

    @Override
    public void setRootStructureName(String name) {
        this.mRootStructureName = name;
    }

    @Override
    public String getRootStructureName() {
        return this.mRootStructureName;
    }
    /***************************
     * RENDER PROCESS
     *******************************/

    @Override
    public void render(String rootStructureName, RenderCallback callback) {
        // Renders the JSON stored by setJson.
        render(rootStructureName, this.mJsonObject, callback);
    }

    @Override
    public void render(String rootStructureName, boolean clearContainer, RenderCallback callback) {
        if (clearContainer) {
            // Clears the view returned by getContainerView again, not the cached field.
            getContainerView().removeAllViews();
        }
        render(rootStructureName, this.mJsonObject,callback);
    }

    private void render(String rootStructureName, JsonObject json, RenderCallback callback) {
        Assert.assertNotNull("No valid context provided", this.mContext);
        LayoutInflater inflater = LayoutInflater.from(this.mContext);

        // extract values
        String name = json.has("name") ? json.get("name").getAsString() : "";
        setStructureName(name);
        String id = json.has("id") ? json.get("id").getAsString() : "";
        setStructureId(id);
        // With no root name given, this structure's own name becomes the root, and each inflated
        // child is given that same root.
        if (rootStructureName == null)
            rootStructureName = name;
        setRootStructureName(rootStructureName);

        // apply values to container
        setValuesFromJson(json);

        // inflate substructure
        if (json.has("substructure")) {
            JsonArray array = json.get("substructure").getAsJsonArray();
            for (JsonElement element : array) {
                JsonObject subJson = (JsonObject) element;
                // substructures with a translation map get their item lists converted to entries
                String translationMapKeyPath = "data.customProperties.translationMap";
                // When a substructure has a translation map, the data of its first nested
                // substructure has its item lists converted to "entries" before the child renders.
                // This assumes that nested array is present, non-empty and holds a "data" object.
                if (Utils.getObjectForKeyPath(subJson, translationMapKeyPath) != null) {
                    JsonObject data = subJson.get("substructure").getAsJsonArray().get(0).getAsJsonObject().get("data").getAsJsonObject();
                    convertItemsToEntries(data);
                }
                if (subJson.has("template")) {
                    String template = subJson.get("template").getAsString();
                    LoggerManager.debug("DynamicRenderer  Substructure %s", template);
                    template = getInternalTemplateName(template);
                    // Unknown templates and layout names with no resource id (0) are skipped
                    // without error.
                    if (template == null) continue;
                    LoggerManager.debug("DynamicRenderer Found substructure %s", template);
                    int resourceId = Utils.getLayoutIdByName(template);
                    if (resourceId == 0) continue;

                    LoggerManager.debug("DynamicRenderer Found resource id for %s", template);
                    try {
                        // Inflated with attachToRoot false and then added explicitly, so the
                        // returned view is the layout's root. That root must implement Renderable;
                        // a failed cast or any error while rendering the child is caught and
                        // logged, and the loop goes on.
                        Renderable renderDelegate = (Renderable) inflater.inflate(resourceId, mContainerView, false);
                        mContainerView.addView((View) renderDelegate);
                        renderDelegate.setRootStructureName(rootStructureName);
                        renderDelegate.setJson(subJson);
                        renderDelegate.render(rootStructureName, callback);
                    } catch (Exception e) {
                        LoggerManager.error(e,e.getMessage());
                    }
                }
            }
        }

		// call callback function
        if (callback != null) callback.onResult(json);

    }

    /**
     * Reads data.customProperties from a JSON string or JsonObject. For
     * {"data":{"customProperties":{"title":"X"}}} the container first gets the whole map {title=X}
     * as its "data" property, then the same keys one by one. Without customProperties nothing is
     * set.
     */
    public void setValuesFromJson(Object json) {
        if (json == null) return;

        // Any argument that is neither a String nor a JsonObject fails the cast here.
        JsonObject jsonObject = json instanceof String ? mGson.fromJson((String) json, JsonObject.class) : (JsonObject) json;
        ViewGroup container = getContainerView();

        String path = String.format("%s.%s", "data", "customProperties");
        JsonObject customPropertiesJson = (JsonObject) Utils.getObjectForKeyPath(jsonObject, path);
        if (customPropertiesJson == null) return;

        // set the data object with all custom properties
        Map<String, Object> map = Utils.toMap(customPropertiesJson);
        Utils.setPropertyWithReflection(container, "data", map, HashMap.class);

        // set the remaining properties one by one through their setters
        Utils.setPropertiesWithReflection(container, customPropertiesJson);
    }

    /****************************
     *  HELPER FUNCTIONS
     *******************************/

    public static URL validateUrl(String url) {

        // Only these four schemes are accepted. A parse exception gives null, just as an unlisted
        // scheme does.
        List<String> validSchemes = Arrays.asList("structureref", "app", "popup", "action");
        URL parsedUrl = null;
        try {
            parsedUrl = new URL(url);
            if (validSchemes.indexOf(parsedUrl.getProtocol()) == -1) parsedUrl = null;
        } catch (Exception e) {
        }

        return parsedUrl;
    }

    /**
     * Does nothing when no intent can be built, for example for an invalid URL.
     */
    public static void renderUrl(Context context, String url, HashMap<String, Object> data) {
        Intent intent = getIntentToRenderURL(context,url,data);
        if(intent == null) return;
        context.startActivity(intent);
    }

    public static Intent getIntentToRenderURL(Context context, String url, HashMap<String, Object> data) {
        URL parsedUrl = validateUrl(url);
        Intent intent = null;
        if (parsedUrl == null) return intent;
        try {
            String activityClassName = ApplicationManager.getClassMapper().get(parsedUrl.getHost());
            if (activityClassName == null)
                activityClassName = NitroApplication.getInstance().getDefaultActivity();

            // An unknown class name throws here; it is logged and null is returned.
            Class activityClass = Class.forName(activityClassName);
            intent = getIntentByActivityClass(context, url, data, activityClass);
        } catch (Exception e) {
            LoggerManager.error(e, "Render URL");
        }
        return intent;
    }

    @NonNull
    public static Intent getIntentByActivityClass(Context context, String url, HashMap<String, Object> data, Class activityClass) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra("url", url);
        intent.putExtra("data", data);

        if (data != null && data.containsKey("query") && url != null && url.equals("structureref://search")) {
            intent.putExtra("query", (String) data.get("query"));
            intent.setAction(Intent.ACTION_SEARCH);
        }
        // The flavor delegate runs last, so it sees every extra set above and can replace any of
        // them under the same key.
        NitroApplication.getInstance().getFlavorDelegate().appendExtraDataToActivityIntent(intent, context, url, data, activityClass);
        return intent;
    }


    /**
     * Only the first key present is handled, in the order wallet, subscriptions, transactions,
     * subscriptionTypes, collectionEntries. The original list is removed from data and replaced in
     * place by an "entries" array, rebuilt from the edited maps through a Gson round trip.
     */
    public void convertItemsToEntries(JsonObject data) {
        if (data.has("wallet")) {
            // The JSON is turned into maps so that each item can be edited as a HashMap; these
            // edits reach data only through the re-serialized "entries".
            Map<String, Object> dataMap = Utils.toMap(data);
            ArrayList<HashMap<String, Object>> entries = Utils.getValueByKey(dataMap, "wallet", ArrayList.class);

            if (entries != null) {
                for (HashMap<String, Object> itemMap : entries) {
                    // Each wallet item is rewritten by Article.walletToArticle and stored in
                    // DataManager before the list is renamed.
                    Article.walletToArticle(itemMap);
                    DataManager.getInstance().storeArticle(itemMap);
                }
                data.remove("wallet");
                data.add("entries", mGson.fromJson(mGson.toJson(entries), JsonArray.class));
            }
        } else if (data.has("subscriptions")) {
            Map<String, Object> dataMap = Utils.toMap(data);
            ArrayList<HashMap<String, Object>> entries = Utils.getValueByKey(dataMap, "subscriptions", ArrayList.class);

            if (entries != null) {
                for (HashMap<String, Object> payload : entries) {
                    // The title comes from the nested subscriptionType.name and is set only when
                    // that name is non-empty.
                    String title = (String) Utils.getObjectForKeyPath(payload, "subscriptionType.name");
                    if (!TextUtils.isEmpty(title)) {
                        payload.put("title", title);
                    }

                    // The values are copied to the new keys; the original created and price keys
                    // stay in place.
                    if (payload.containsKey("created"))
                        payload.put("releaseDate", payload.get("created"));


                    if (payload.containsKey("price"))
                        payload.put("prices", payload.get("price"));

                }
                data.remove("subscriptions");
                data.add("entries", mGson.fromJson(mGson.toJson(entries), JsonArray.class));
            }
        } else if (data.has("transactions")) {
            Map<String, Object> dataMap = Utils.toMap(data);
            ArrayList<HashMap<String, Object>> entries = Utils.getValueByKey(dataMap, "transactions", ArrayList.class);
            if (entries != null) {
                for (HashMap<String, Object> payload : entries) {

                    // Transactions are mapped the same way: transactionType to title,
                    // transactionDate to releaseDate and price to prices, keeping the original
                    // keys.
                    if (payload.containsKey("transactionType"))
                        payload.put("title", payload.get("transactionType"));

                    if (payload.containsKey("transactionDate"))
                        payload.put("releaseDate", payload.get("transactionDate"));


                    Object price = Utils.getValueByKey(payload, "price", Object.class);
                    if (price != null)
                        payload.put("prices", price);

                }
                data.remove("transactions");
                data.add("entries", mGson.fromJson(mGson.toJson(entries), JsonArray.class));

            }

        } else if (data.has("subscriptionTypes")) {
            Map<String, Object> dataMap = Utils.toMap(data);
            ArrayList<HashMap<String, Object>> entries = Utils.getValueByKey(dataMap, "subscriptionTypes", ArrayList.class);
            if (entries != null) {
                // The app language picks the suffixed keys, so with "en" the title is read from
                // "name_en".
                String lang = NitroApplication.getInstance().getSettingsManager().getLanguage();
                for (HashMap<String, Object> payload : entries) {

                    if (payload.containsKey("id"))
                        payload.put("purchaseIdentifier", payload.get("id"));

                    Utils.attributesArrayToHashMap(payload);
                    Object amount = Utils.getValueByKey(payload, "amount");
                    // The same three conditions are checked again inside
                    // getSubscriptionTypeHeadlineString; amount has to be a String for the cast.
                    if (!TextUtils.isEmpty((String) amount) && payload.containsKey("durationUnit_" + lang) && payload.containsKey("currency_" + lang)) {
                        payload.put("headline", getSubscriptionTypeHeadlineString(lang, payload));
                    }

                    if (payload.containsKey("name_" + lang))
                        payload.put("title", payload.get("name_" + lang));

                    if (payload.containsKey("description_" + lang))
                        payload.put("description", payload.get("description_" + lang));

                    // The platforms form a comma-separated list: "IN_APP,OTHER" labels the right
                    // button from IN_APP and the left one from OTHER. Further entries are ignored,
                    // and without this value neither button is set.
                    String payment_platforms = (String) Utils.getValueByKey(payload, "payment_platform", Object.class);

                    if (payment_platforms != null) {
                        String[] payment_platform_array = payment_platforms.split(",");

                        payload.put("rightActionButton", LocalizationManager.getInstance().getTranslatedStringById(R.string.subscribe_action_button_title));
                        payload.put("rightActionButtonLabel", this.getSubscriptionPaymentMethodInfo(payment_platform_array[0]));


                        if (payment_platform_array.length > 1) {
                            payload.put("leftActionButton", LocalizationManager.getInstance().getTranslatedStringById(R.string.subscribe_action_button_title));
                            payload.put("leftActionButtonLabel", this.getSubscriptionPaymentMethodInfo(payment_platform_array[1]));
                        }
                    }
                }
                data.remove("subscriptionTypes");
                data.add("entries", mGson.fromJson(mGson.toJson(entries), JsonArray.class));

            }

        } else if (data.has("collectionEntries")) {
            Map<String, Object> dataMap = Utils.toMap(data);

            ArrayList<HashMap<String, Object>> entries = Utils.getValueByKey(dataMap, "collectionEntries", ArrayList.class);
            if (entries != null) {
                // Collection entries are only renamed to "entries", with no per-item changes.
                data.remove("collectionEntries");
                data.add("entries", mGson.fromJson(mGson.toJson(entries), JsonArray.class));
            }
        }

    }

    /**
     * Returns null unless amount and both language-suffixed keys are present. With currency USD,
     * amount 9.99 and unit month the result is "USD  9.99 / month"; for "ar" the amount comes
     * first, giving "9.99  USD / month".
     */
    public String getSubscriptionTypeHeadlineString(String lang, HashMap<String, Object> payload) {
        Object amount = Utils.getValueByKey(payload, "amount");
        if (TextUtils.isEmpty((String) amount) || !payload.containsKey("durationUnit_" + lang) || !payload.containsKey("currency_" + lang)) {
            return null;
        }
        String headlinePattern = "%1$s  %2$s / %3$s";


        if ("ar".equals(lang)) {
            headlinePattern = "%2$s  %1$s / %3$s";
        }

        return String.format(headlinePattern, payload.get("currency_" + lang), Utils.getValueByKey(payload, "amount"), payload.get("durationUnit_" + lang));
    }

    public String getSubscriptionPaymentMethodInfo(String enumString) {
        return getSubscriptionPaymentMethodInfo(enumString, null);
    }

    public String getSubscriptionPaymentMethodInfo(String enumString, @Nullable HashMap<String, Object> extraInfo) {

        // An empty or null value gets the general subscription label.
        if (TextUtils.isEmpty(enumString))
            return LocalizationManager.getInstance().getTranslatedStringById(R.string.lcm_subscription_label);

        // IN_APP gets the Apple label when extraInfo has platform-Type "APPLE", otherwise the
        // in-app label. The one-argument overload passes no extraInfo, so it always gets the
        // in-app label; every other method gets the general label.
        UserManager.PaymentMethod paymentMethod = UserManager.PaymentMethod.valueOfIfKnown(enumString);
        switch (paymentMethod) {
            case IN_APP:
                if (extraInfo != null && extraInfo.containsKey("platform-Type") && "APPLE".equals(String.valueOf(extraInfo.get("platform-Type"))))
                    return LocalizationManager.getInstance().getTranslatedStringById(R.string.app_purchase_apple_in_app_subscription_label);
                else
                    return LocalizationManager.getInstance().getTranslatedStringById(R.string.in_app_subscription_label);
            default:
                return LocalizationManager.getInstance().getTranslatedStringById(R.string.lcm_subscription_label);
        }
    }


    /**
     * The renderer is its own render delegate.
     */
    @Override
    public DynamicRenderer getRenderDelegate() {
        return this;
    }
}
