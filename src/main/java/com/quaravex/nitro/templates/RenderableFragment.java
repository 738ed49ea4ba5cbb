/*
 * Shows a server-described layout inside a fragment. The factory methods write the JSON structure
 * to a cache file and put that file path, the root name, the structure name and optional query
 * parameters in the arguments bundle. onCreate reads these back, and onViewCreated builds a
 * DynamicRenderer over the inflated RenderableFrameLayout that either renders the cached JSON or
 * fetches the structure by URL. The inflated layout is kept across view recreations, so a later
 * onViewCreated with a live delegate returns early unless a forced render is pending. Event bus
 * messages can force a refetch of a matching structure, or refresh when connectivity returns in
 * offline mode, and lifecycle callbacks are passed on to each direct Renderable child.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.interfaces.Refreshable;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.rendering.DynamicRenderer;
import com.quaravex.nitro.tools.FileUtils;
import com.quaravex.nitro.tools.Utils;

import java.util.HashMap;
import java.util.UUID;

import junit.framework.Assert;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link RenderableFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RenderableFragment extends Fragment implements Renderable, Refreshable {

    /**
     * Argument bundle keys; the JSON key stores the path of the cache file, not the JSON text
     * itself.
     */
    private static final String ARG_ROOT_NAME = "root_name";
    private static final String JSON = "json";
    private static final String STRUCTURE_NAME = "structure_name";

    private static final String RENDER_REQUEST_QUERY_PARAM = "renderRequestQueryParam";

    protected DynamicRenderer mRenderDelegate = null;

    private String mJson;
    private String mJsonFilePath;
    private String mRootName;
    private String mStructureName;
    /**
     * Extra query parameters sent with structure requests; onReloadEvent creates the map if it is
     * absent so that it can add omitCache.
     */
    private HashMap<String, String> mRenderRequestQueryParam;
    /**
     * When true, the next onViewCreated rebuilds the delegate and refetches even if a delegate
     * already exists; it is reset to false at the end of that pass.
     */
    protected boolean mForceRender;
    TextView mTextView;
    /**
     * Inflated once and reused by later onCreateView calls, so the rendered children survive when
     * the fragment's view is recreated.
     */
    private RenderableFrameLayout mRenderableFrameLayout;

    @Override
    public View getRefreshView() {
        return Utils.getLoadingIndicator(null);
    }

    @Override
    public View getEmptyView() {
        // getView() is null before onCreateView returns and after the view is destroyed, so this
        // must only be called while the view exists.
        return getView().findViewById(android.R.id.empty);
    }

    /**
     * Replaces the delegate with one bound to the current view and carries over the old delegate's
     * JSON and structure name, so a rebuild keeps the data already loaded.
     */
    public void initDynamicRenderer() {
        // Fails when the root view does not implement Refreshable, because the view is cast to
        // that type on the next lines.
        Assert.assertTrue("Content view of RenderableFragment needs to be a Refreshable", getView() instanceof Refreshable);
        JsonObject currentJson = null;
        if (mRenderDelegate != null) {
            currentJson = mRenderDelegate.getJson();
            mStructureName = mRenderDelegate.getStructureName();
        }
        // init delegate
        mRenderDelegate = new DynamicRenderer((Refreshable) getView(), getActivity());

        if (currentJson != null) {
            mRenderDelegate.setJson(currentJson);
        }
        if (mStructureName != null) {
            mRenderDelegate.setStructureName(mStructureName);
        }
    }

    @Override
    public DynamicRenderer getRenderDelegate() {
        return mRenderDelegate;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param rootName Parameter 1.
     * @param json     Parameter 2.
     * @return A new instance of RenderableFragment.
     */
    public static RenderableFragment newInstance(String rootName, JsonElement json) {
        String structureName = null;
        // Uses the root object's "name" as the structure name; getAsJsonObject throws if the root
        // is not a JSON object.
        if (json.getAsJsonObject().get("name") != null) {
            structureName = json.getAsJsonObject().get("name").getAsString();
        }
        return newInstance(rootName, structureName, json, null);
    }

    public static RenderableFragment newInstance(String rootName, String structureName, JsonElement json) {
        return newInstance(rootName, structureName, json, null);
    }

    public static RenderableFragment newInstance(String rootName, String structureName, JsonElement json, HashMap<String, String> renderRequestQueryParam) {
        RenderableFragment fragment = new RenderableFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ROOT_NAME, rootName);
        // Without JSON no path is stored, and onCreate then passes a null path to
        // FileUtils.readFile.
        if(json != null) {
            args.putString(JSON, saveJsonToFile(json));
        }

        if (structureName != null) {
            args.putString(STRUCTURE_NAME, structureName);
        }
        if (renderRequestQueryParam != null) {
            args.putSerializable(RENDER_REQUEST_QUERY_PARAM, renderRequestQueryParam);
        }
        fragment.setArguments(args);
        return fragment;
    }

    private static String saveJsonToFile(JsonElement json) {
        // The cast assumes the root is a JSON object; its "id" is used as the cache entry name,
        // and a root with no id gets a random UUID instead.
        JsonObject rootItem  = (JsonObject) json;
        String rootId  = rootItem.has("id")? rootItem.get("id").getAsString(): UUID.randomUUID().toString();
        return FileUtils.saveToCache(rootId, Utils.getGson().toJson(json), "fragment_bundles");
    }

    public TextView titleTextView() {
        return mTextView;
    }

    public RenderableFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mJsonFilePath = getArguments().getString(JSON);
            // Reloads the structure text from the cache file written by saveJsonToFile.
            mJson = FileUtils.readFile(mJsonFilePath);
            mRootName = getArguments().getString(ARG_ROOT_NAME);
            mStructureName = getArguments().getString(STRUCTURE_NAME);
            if (getArguments().containsKey(RENDER_REQUEST_QUERY_PARAM)) {
                mRenderRequestQueryParam = (HashMap<String, String>) getArguments().get(RENDER_REQUEST_QUERY_PARAM);
            }
        }
        // Registers for NitroEvent messages; onDestroy unregisters, and finalize does so as well.
        Utils.registerForEventBus(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (mRenderableFrameLayout != null) {
            mForceRender = mRenderableFrameLayout.isAlwaysReload();
        }
        if (mRenderableFrameLayout == null) {
            mRenderableFrameLayout = (RenderableFrameLayout) inflater.inflate(R.layout.renderable_fragment, container, false);
        }
        return mRenderableFrameLayout;
    }

    public View getContainer() {
        return mRenderableFrameLayout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // if delegate isn't null
        if (mRenderDelegate != null && !mForceRender) {
            return;
        }
        initDynamicRenderer();
        mRenderDelegate.setRootStructureName(mRootName);
        // Fetch by URL when forced, or when the arguments gave no JSON and no JSON was carried
        // over from an earlier delegate.
        if (mForceRender || (TextUtils.isEmpty(mJson) && mRenderDelegate.getJson() == null)) {
            // otherwise we used a URL to build this fragment
            mRenderDelegate.setStructureName(mStructureName);
            refreshWithURL();
        } else {
            if (mJson != null && !TextUtils.isEmpty(mJson)) {
                // we reuse the same render
                mRenderDelegate.setJson(mJson);
                // The structure name then comes from the JSON's own "name" field, or null when
                // there is none, replacing any name from the arguments.
                mRenderDelegate.setStructureName(mRenderDelegate.getJson().has("name") ? mRenderDelegate.getJson().get("name").getAsString() : null);
            }
            // render the data and pass the actions along
            mRenderDelegate.render(mRootName, result -> {
            });
        }
        // The layout gets the same root and structure names as the delegate, so its reload checks
        // use the current structure.
        mRenderableFrameLayout.setRootStructureName(mRootName);
        mRenderableFrameLayout.setStructureName(mRenderDelegate.getStructureName());
        mForceRender = false;
        mRenderableFrameLayout.setUseReloadDelegate(false);
    }

    protected void refreshWithURL() {
        // Both branches request the same unique structure URL; the second also sends custom
        // service parameters built from the query map.
        if (mRenderRequestQueryParam == null) {
            mRenderDelegate.refreshWithURL(Utils.getUniqueStructureUrl("structureref", mRootName, "fragment", mStructureName), true, true, result -> {
            });
        } else {
            mRenderDelegate.refreshWithURL(Utils.getUniqueStructureUrl("structureref", mRootName, "fragment", mStructureName), true, true, result -> {
            }, APIManager.getCustomParamsForService("structure", mRenderRequestQueryParam));
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Utils.unRegisterForEventBus(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private OnFragmentInteractionListener mListener;



    /**
     * Runs on the main thread; every event goes to both handlers, and each one checks the event
     * type itself.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNitroEventReceived(NitroEvent data) {
        onReloadEvent(data);
        onConnectivityChanged(data);
    }

    private void onReloadEvent(NitroEvent data) {
        // Acts only on reload_fragment events whose extra data is a DynamicRenderer.
        if (data.getEventType().equals("reload_fragment") && data.getExtraData() != null
                && data.getExtraData() instanceof DynamicRenderer) {

            DynamicRenderer dynamicRenderer = (DynamicRenderer) data.getExtraData();
            // Matches by structure name, so a reload sent by any renderer with the same structure
            // name also refetches this fragment.
            if (mRenderDelegate != null && mRenderDelegate.getStructureName() != null && mRenderDelegate.getStructureName().equals(dynamicRenderer.getStructureName())) {
                mStructureName = mRenderDelegate.getStructureName();
                mForceRender = true;
                if (mRenderRequestQueryParam == null) {
                    mRenderRequestQueryParam = new HashMap<>();
                }
                // always fetch the fragment structure from the server
                mRenderRequestQueryParam.put("omitCache", "true");
                mRenderDelegate.refreshWithURL(Utils.getUniqueStructureUrl("structureref", mRootName, "fragment", mStructureName), true, true, result -> {
                }, APIManager.getCustomParamsForService("structure", mRenderRequestQueryParam));
            }
        }
    }

    public void onConnectivityChanged(NitroEvent data) {
        // Refreshes only in offline mode, on a connectivity_change event whose extra data reads as
        // true.
        if (NitroApplication.getInstance().getFlavorDelegate().isOfflineModeEnabled()) {
            if ("connectivity_change".equals(data.getEventType()) && Utils.getBooleanValue(data.getExtraData(), false)) {
                refreshWithURL();
            }
        }
    }

    ViewGroup getContentView() {
        return mRenderableFrameLayout;
    }
    

    public boolean isAlwaysReload() {
        // The layout is null before the first onCreateView, and in that case the fragment reports
        // no reload.
        if (mRenderableFrameLayout == null) {
            return false;
        }
        return mRenderableFrameLayout.isAlwaysReload();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only direct children of the layout are notified; the loop needs the layout to have been
        // inflated already.
        ViewGroup viewGroup = getContentView();
        for (int j = 0; j < viewGroup.getChildCount(); j++) {
            View childView = viewGroup.getChildAt(j);
            if (childView instanceof Renderable) {
                ((Renderable) childView).onStartActivity();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewGroup viewGroup = getContentView();
        for (int j = 0; j < viewGroup.getChildCount(); j++) {
            View childView = viewGroup.getChildAt(j);
            if (childView instanceof Renderable) {
                ((Renderable) childView).onResumeActivity();
            }
        }

        // A layout flagged always-reload refetches its structure on every resume.
        if (mRenderableFrameLayout != null && mRenderableFrameLayout.isAlwaysReload()) {
            refreshWithURL();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ViewGroup viewGroup = getContentView();
        for (int j = 0; j < viewGroup.getChildCount(); j++) {
            View childView = viewGroup.getChildAt(j);
            if (childView instanceof Renderable) {
                ((Renderable) childView).onPauseActivity();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ViewGroup viewGroup = getContentView();
        for (int j = 0; j < viewGroup.getChildCount(); j++) {
            View childView = viewGroup.getChildAt(j);
            if (childView instanceof Renderable) {
                ((Renderable) childView).onStopActivity();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters first, so no event handler runs while the children are being torn down.
        Utils.unRegisterForEventBus(this);
        ViewGroup viewGroup = getContentView();
        for (int j = 0; j < viewGroup.getChildCount(); j++) {
            View childView = viewGroup.getChildAt(j);
            if (childView instanceof Renderable) {
                ((Renderable) childView).onDestroyActivity();
            }
        }
    }

    @Override
    public void showRefreshView(boolean refreshViewVisible) {
    }
}
