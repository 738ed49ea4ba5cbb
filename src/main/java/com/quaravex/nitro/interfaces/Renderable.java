/*
 * Defines objects that render server-driven structures: most default methods forward state such as
 * structure names, JSON, query parameters, click URLs and tracking config to the DynamicRenderer
 * from getRenderDelegate, so an implementer mainly supplies that delegate. render calls
 * onFinishRender as soon as the delegate's render call returns. The navigation and tracking
 * helpers parse JSON or map config, then either post EventBus messages or call the application's
 * analytics manager. The lifecycle callbacks walk a ViewGroup's direct children and recurse into
 * those that are Renderable. isActivityFinished finds the hosting Activity for a view, fragment or
 * activity.
 */
package com.quaravex.nitro.interfaces;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.analytics.AnalyticsEvent;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.model.NavigationConfiguration;
import com.quaravex.nitro.rendering.DynamicRenderer;
import com.quaravex.nitro.templates.RenderableCell;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public interface Renderable extends ConfigurableView {

    String TITLE = "title";

    String ID = "id";
    String STRUCTURE_ROOT = "structureRoot";
    String STRUCTURE_UNIQUE_PATH = "fragment";
    String SUBSTRUCTURE = "substructure";
    String SUBSTRUCTURE_NAME = "name";
    String ENTRIES = "entries";
    String COLLECTIONENTRIES = "collectionEntries";
    String IS_API = "is_api";
    String IS_DIALOG = "isDialog";
    /**
     * Also read by trackEvent below as the key whose value holds a nested tracking map.
     */
    String TRACKING_CONFIG = "trackingConfig";
    String EVENT_TRACKING_CONFIG = "eventTrackingConfig";
    String TEMPLATE = "template";
    String HAS_BACK = "hasBack";
    String DATA = "data";


    String STRUCTURE = "structure";
    String PREREQUISITE_PARAM = "prerequisites";
    String LOCAL_PROVIDER = "localProvider";
    String OFFLINE_LOCAL_PROVIDER = "offlineLocalProvider";
    String IS_ONLINE_REQUIRED = "isOnlineRequired";

    String IMAGE_LEFT_CONTENT = "leftImage";
    String IMAGE_RIGHT_CONTENT = "rightImage";
    String BUTTON_LEFT_CLICK_URL = "leftButtonClickUrl";
    String BUTTON_RIGHT_CLICK_URL = "rightButtonClickUrl";
    String BUTTON_CLICK_URL = "buttonClickUrl";
    String LEFT_BUTTON_CLICK_TRACKING_CONFIG = "leftButtonClickTrackingConfig";
    String RIGHT_BUTTON_CLICK_TRACKING_CONFIG = "rightButtonClickTrackingConfig";
    String CLICK_TRACKING_CONFIG = "clickTrackingConfig";
    String EXPAND_ITEM_POSITION = "expandItemPosition";

    String CLICK_URL = "clickUrl";
    String STRUCTURE_CUSTOM_SCHEME = "structureref";
    String ACTION_CUSTOM_SCHEME = "action";
    String NAV_CUSTOM_SCHEME = "nav";
    String POPUP_CUSTOM_SCHEME = "popup";
    String STRUCTURE_QUERY_PARAMS = "structureQueryParams";
    String CLICK_URL_PARAMS = "clickUrlParams";

    String APP_CUSTOM_SCHEME = "app";
    String HTTP_SCHEME = "http";
    String HTTPS_SCHEME = "https";

    String RENDER_REQUEST_QUERY_PARAM = "renderRequestQueryParam";

    String RESULT_COUNT = "x-result-count";
    String API_NAME = "apiName";
    String ARTICLES = "articles";

    String LIMIT = "limit";
    String OFFSET = "offset";
    String TOTAL = "total";

    String URL = "url";
    String NAVIGATION = "navigation";
    String NAV_CUSTOM_ARGS = "navArgs";
    String CUSTOM_PROPERTIES = "customProperties";

    /**
     * Every forwarding default below calls this, so it must return a non-null delegate before any
     * of them is used.
     */
    DynamicRenderer getRenderDelegate();

    default void setStructureName(String structureName) {
        getRenderDelegate().setStructureName(structureName);
    }

    default String getStructureName() {
        return getRenderDelegate().getStructureName();
    }

    default void setRootStructureName(String rootStructureName) {
        getRenderDelegate().setRootStructureName(rootStructureName);
    }

    default String getRootStructureName() {
        return getRenderDelegate().getRootStructureName();
    }

    default void setJson(Object json) {
        getRenderDelegate().setJson(json);
    }

    default JsonObject getJson() {
        return getRenderDelegate().getJson();
    }

    default void setQueryParameters(HashMap<String, String> parameters) {
        getRenderDelegate().setQueryParameters(parameters);
    }

    default HashMap<String, String> getQueryParameters() {
        return getRenderDelegate().getQueryParameters();
    }

    default APIManager getAPIManager() {
        return getRenderDelegate().getAPIManager();
    }

    default String getStructureId() {
        return getRenderDelegate().getStructureId();
    }

    default void setStructureId(String structureId) {
        getRenderDelegate().setStructureId(structureId);
    }

    default void refreshWithURL(String url, Boolean updateExistingStructure, @Nullable RenderCallback renderCallback, @Nullable Object... parameters) {
        getRenderDelegate().refreshWithURL(url, updateExistingStructure, renderCallback, parameters);
    }

    default void refreshWithURL(String url, Boolean updateExistingStructure, boolean renderImmediately, @Nullable RenderCallback renderCallback, @Nullable Object... parameters) {
        getRenderDelegate().refreshWithURL(url, updateExistingStructure, renderImmediately, renderCallback, parameters);
    }

    /**
     * onFinishRender runs right after the delegate's render call returns; if the delegate delivers
     * its result later through renderCallback, the hook can run before that result arrives.
     */
    default void render(String rootStructureName, RenderCallback renderCallback) {
        getRenderDelegate().render(rootStructureName, renderCallback);
        onFinishRender();
    }

    default void render(String rootStructureName, boolean showSpinner, RenderCallback renderCallback) {
        getRenderDelegate().render(rootStructureName, showSpinner, renderCallback);
        onFinishRender();
    }

    /**
     * No-op hook that both render overloads call after the delegate's render returns.
     */
    default void onFinishRender() {
        // called after render; override as needed
    }

    default String getClickUrl() {
        return getRenderDelegate().getClickUrl();
    }

    default void setClickUrl(String clickUrl) {
        getRenderDelegate().setClickUrl(clickUrl);
    }

    default String getHasBack() {
        return getRenderDelegate().getHasBack();
    }

    default void setHasBack(String hasBack) {
        getRenderDelegate().setHasBack(hasBack);
    }

    default String getStructureCustomScheme() {
        return getRenderDelegate().getStructureCustomScheme();
    }

    default void setStructureCustomScheme(String url) {
        getRenderDelegate().setStructureCustomScheme(url);
    }

    default String getClickUrlParams() {
        return getRenderDelegate().getClickUrlParams();
    }

    default HashMap<String, String> getStructureQueryParams() {
        return getRenderDelegate().getStructureQueryParams();
    }

    default void setStructureQueryParams(String structureQueryParams) {
        getRenderDelegate().setStructureQueryParams(structureQueryParams);
    }

    default void setStructureQueryParams(Object structureQueryParams) {
        getRenderDelegate().setStructureQueryParams(structureQueryParams);
    }

    default void setClickUrlParams(String clickUrlParams) {
        getRenderDelegate().setClickUrlParams(clickUrlParams);
    }

    default String getLocalProvider() {
        return getRenderDelegate().getLocalProvider();
    }

    default void setLocalProvider(String localProvider) {
        getRenderDelegate().setLocalProvider(localProvider);
    }

    /**
     * Ignored when navigation is null, when no live hosting Activity is found, or when the
     * implementer is a RenderableCell; otherwise a non-empty "json" array is posted as a
     * NavigationConfiguration.
     */
    default void setNavigation(@Nullable String navigation) {
        LoggerManager.debug("Renderable %s", "has navigation: " + navigation);
        if (!isActivityFinished() && navigation != null && canViewSetNavigation()) {
            // All backslashes are removed first, so an escaped string such as {\"json\":[...]}
            // parses as an object; backslashes inside values are lost as well.
            JsonObject navigationJson = Utils.getGson().fromJson(navigation.replace("\\", ""), JsonObject.class);
            if (navigationJson != null && navigationJson.has("json")) {
                // Gson's getAsJsonArray throws when "json" holds something other than an array.
                JsonArray jsonArray = navigationJson.get("json").getAsJsonArray();
                if (jsonArray != null && jsonArray.size() > 0) {
                    EventBus.getDefault().post(new NavigationConfiguration(jsonArray));
                }
            }
        }
    }

    default boolean canViewSetNavigation() {
        // we should not set navigation for cell
        return !(this instanceof RenderableCell);
    }


    /**
     * Only View implementers store the tag; for any other implementer the call does nothing.
     */
    default void setViewTag(String viewTag) {
        if (this instanceof View) {
            LoggerManager.debug("ViewTag : " + viewTag);
            View view = (View) this;
            view.setTag(viewTag);
        }
    }

    /**
     * Returns null for non-View implementers and for views whose tag is missing or not a String.
     */
    default String getViewTag() {
        if (this instanceof View) {
            View view = (View) this;
            if (view.getTag() instanceof String) {
                return (String) view.getTag();
            }
        }
        return null;
    }



    /**
     * Walks the ContextWrapper chain through getBaseContext until an Activity is found; returns
     * null if the chain ends without one, as with the application context.
     */
    default Activity getActivity(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * The regex escape splits on literal dots: "header.title" gives ["header", "title"].
     */
    default String[] getViewTagPath(String viewTagPath) {
        if (viewTagPath == null) {
            return null;
        }
        return viewTagPath.split("\\.");
    }

    /**
     * Only the last segment is searched, via findViewWithTag over this view and its descendants,
     * so "header.title" finds any view tagged "title" beneath this one, whatever the earlier
     * segments are.
     */
    default View getViewByViewTagPath(String viewTagPath) {
        if (this instanceof View) {
            String[] tagPaths = getViewTagPath(viewTagPath);
            if (tagPaths == null || tagPaths.length == 0) {
                return null;
            }
            View parentView = (View)this;
            return parentView.findViewWithTag(tagPaths[tagPaths.length - 1]);
        }
        return null;
    }

    /**
     * Track page event from hashmap
     *
     * @param trackConfig : renderable whose json supplies the bundle parameters
     */
    static void trackPageEvent(Renderable trackConfig, HashMap<String, Object> map) {
        // Tracks only when both pageTitle and pageCategory are present; their values are cast to
        // String, so a value of another type throws ClassCastException. The bundle data may be
        // null.
        if (map == null) {
            return;
        }

        String title = (String) map.get("pageTitle");
        String category = (String) map.get("pageCategory");

        if (title != null && category != null) {
            NitroApplication.getInstance().getAnalyticsManager().trackPageEvent(category, title, getBundleData(trackConfig, map));
        }

    }

    /**
     * method to generate bundle parameters
     */
    @Nullable
    static Map<String, Object> getBundleData(@NonNull Renderable trackConfig, @NonNull HashMap<String, Object> map) {
        // Needs a "payload" map holding "mapping" and "pathToData"; if any of them, the renderer
        // JSON or the selected object is missing, the result is null.
        Map payload = (Map) map.get("payload");
        if (payload == null) {
            return null;
        }
        Map mapping = (Map) payload.get("mapping");
        if (Utils.isNullOrEmpty(mapping)) {
            return null;
        }
        String pathToData = (String) payload.get("pathToData");
        if (TextUtils.isEmpty(pathToData)) {
            return null;
        }
        JsonObject json = trackConfig.getRenderDelegate().getJson();
        if (json == null) {
            return null;
        }

        JsonElement element = Utils.getObjectForKeyPath(json, pathToData);
        if (!(element instanceof JsonObject)) {
            return null;
        }
        JsonObject jsonObject = element.getAsJsonObject();
        Map trackingMapData = new HashMap<>();
        // Each mapping key is a path inside the selected object and its value is the output name;
        // for example, if pathToData selects {"id":7} and mapping is {"id":"articleId"}, the
        // result is {"articleId":"7"}. Missing or non-primitive values are skipped, so the map can
        // come back empty.
        Set<Map.Entry> entrySet = mapping.entrySet();

        for (Map.Entry next : entrySet) {
            JsonElement elementReturned = Utils.getObjectForKeyPath(jsonObject, (String) next.getKey());
            if (elementReturned != null && elementReturned.isJsonPrimitive()) {
                trackingMapData.put(next.getValue(), elementReturned.getAsString());
            }
        }
        return trackingMapData;
    }

    default HashMap<String, Object> getTrackingConfig() {
        return getRenderDelegate().getTrackingConfig();
    }

    /**
     * Parses the JSON into a map and stores it on the delegate before deciding how to track, so
     * the page event below reads the stored config back from the delegate.
     */
    default void setTrackingConfig(String trackingConfig) {
        if (trackingConfig == null) {
            return;
        }
        HashMap<String, Object> map = Utils.toMap(Utils.getGson().fromJson(trackingConfig, JsonObject.class));
        getRenderDelegate().setTrackingConfig(map);

        // With true passed as the fallback, a config without "automaticTracking" is tracked;
        // hasParams falls back to false.
        boolean automaticTracking = Utils.getBooleanValue(map, "automaticTracking", true);
        if (!automaticTracking) {
            return;
        }

        boolean hasParams = Utils.getBooleanValue(map, "hasParams", false);
        // With parameters the whole map is posted as an AnalyticsEvent on the EventBus; otherwise
        // the page event is tracked at once.
        if (hasParams) {
            EventBus.getDefault().post(new AnalyticsEvent(map));
        } else {
            trackPageEvent(this, getRenderDelegate().getTrackingConfig());
        }
    }

    /**
     * Needs both pageTitle and pageCategory keys; their values are cast to String before being
     * passed on.
     */
    static void track(HashMap<String, Object> map) {
        if (map == null) {
            return;
        }

        if (map.containsKey("pageTitle") && map.containsKey("pageCategory")) {
            track((String) map.get("pageTitle"), (String) map.get("pageCategory"));
        }

    }

    /**
     * The value under key may be a HashMap used as is; any other value goes through String.valueOf
     * and is parsed with Utils.toMap.
     */
    static void trackClickEvent(HashMap map, String key) {
        if (map == null) {
            return;
        }
        if (map.containsKey(key)) {
            HashMap<String, Object> hashMap = null;
            if (map.get(key) instanceof HashMap) {
                hashMap = (HashMap<String, Object>) map.get(key);
            } else {
                hashMap = Utils.toMap(String.valueOf(map.get(key)));
            }
            trackEventByConfig(hashMap);
        }
    }


    /**
     * Returns silently if either argument is null; otherwise it builds the page bundle and tracks
     * it through the analytics manager.
     */
    static void track(String pageTitle, String pageCategory) {
        if (pageCategory == null || pageTitle == null) {
            return;
        }

        Bundle bundle = NitroApplication.getInstance().getAnalyticsManager().createPageParamBundle(pageCategory, pageTitle);
        NitroApplication.getInstance().getAnalyticsManager().trackPageEvent(bundle);
    }

    /**
     * The map must not be null, and the value under TRACKING_CONFIG must be a HashMap or the cast
     * throws ClassCastException.
     */
    static void trackEvent(HashMap map) {
        if (!map.containsKey(TRACKING_CONFIG)) {
            return;
        }
        trackEventByConfig((HashMap) map.get(TRACKING_CONFIG));
    }

    /**
     * A String is parsed into a map first. Anything else is cast to HashMap, which picks the
     * HashMap overload at compile time, so the call does not loop back here; an object of another
     * type throws ClassCastException.
     */
    static void trackEventByConfig(Object obj) {

        if (obj == null) {
            return;
        }
        if (obj instanceof String) {
            trackEventByConfig(Utils.toMap(obj.toString()));
        } else {
            trackEventByConfig((HashMap) obj);
        }

    }

    static void trackEventByConfig(HashMap map) {

        if (map == null) {
            return;
        }

        // Both keys are required; values go through String.valueOf, so numbers or other types are
        // accepted.
        if (map.containsKey("eventCategory") && map.containsKey("eventTitle")) {
            NitroApplication.getInstance().getAnalyticsManager().trackEvent(String.valueOf(map.get("eventCategory")), String.valueOf(map.get("eventTitle")));
        }
    }


    /**
     * The map must not be null; if it has trackingEventCategory, the whole map is passed along as
     * article details.
     */
    static void trackPageCategory(HashMap<String, Object> hashMap, String eventTitle) {

        if (hashMap.containsKey("trackingEventCategory")) {
            NitroApplication.getInstance().getAnalyticsManager().trackEventWithArticleDetails(String.valueOf(hashMap.get("trackingEventCategory")), eventTitle, hashMap);
        }

    }

    /**
     * Propagates the activity start to child renderables.
     */
    default void onStartActivity() {
        if (!(this instanceof ViewGroup)) {
            return;
        }
        ViewGroup viewGroup = (ViewGroup)this;
        for (int i=0;i < viewGroup.getChildCount();++i) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof Renderable) {
                Renderable childRenderable = (Renderable)child;
                childRenderable.onStartActivity();
            }
        }
    }

    /**
     * Propagates the activity pause to child renderables.
     */
    default void onPauseActivity() {
        if (!(this instanceof ViewGroup)) {
            return;
        }
        ViewGroup viewGroup = (ViewGroup)this;
        for (int i=0;i < viewGroup.getChildCount();++i) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof Renderable) {
                Renderable childRenderable = (Renderable)child;
                childRenderable.onPauseActivity();
            }
        }
    }

    /**
     * Propagates the activity resume to child renderables.
     */
    default void onResumeActivity() {
        if (!(this instanceof ViewGroup)) {
            return;
        }
        ViewGroup viewGroup = (ViewGroup)this;
        for (int i=0;i < viewGroup.getChildCount();++i) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof Renderable) {
                Renderable childRenderable = (Renderable)child;
                childRenderable.onResumeActivity();
            }
        }
    }

    /**
     * Propagates the activity stop to child renderables.
     */
    default void onStopActivity() {
        if (!(this instanceof ViewGroup)) {
            return;
        }
        ViewGroup viewGroup = (ViewGroup)this;
        for (int i=0;i < viewGroup.getChildCount();++i) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof Renderable) {
                Renderable childRenderable = (Renderable)child;
                childRenderable.onStopActivity();
            }
        }
    }

    /**
     * Propagates the activity destruction to child renderables.
     */
    default void onDestroyActivity() {
        if (!(this instanceof ViewGroup)) {
            return;
        }
        ViewGroup viewGroup = (ViewGroup)this;
        for (int i=0;i < viewGroup.getChildCount();++i) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof Renderable) {
                Renderable childRenderable = (Renderable)child;
                childRenderable.onDestroyActivity();
            }
        }
    }

    /**
     * Treats the activity as finished when none can be found, and returns true for implementers
     * that are not a View, Fragment or Activity, which makes setNavigation skip them.
     */
    default boolean isActivityFinished() {
        if (this instanceof View) {
            Activity activity = getActivity((View)this);
            return activity == null || activity.isFinishing();
        }else if (this instanceof Fragment) {
            return ((Fragment) this).getActivity() == null || (((Fragment) this).getActivity().isFinishing());
        }else if (this instanceof Activity) {
            return ((Activity)this).isFinishing();
        }
        return true;
    }

    /**
     * Receives the result passed on by the delegate's render and refresh methods.
     */
    interface RenderCallback {
        void onResult(Object result);
    }


}
