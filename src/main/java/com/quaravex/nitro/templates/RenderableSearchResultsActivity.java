/*
 * Shows search results as a server-rendered structure. The query comes from a search intent, a
 * deep-link extra or saved state, and refreshSearchResultsView sends it to the structure service
 * and renders the response into the container frame. A boolean resource picks standalone mode. In
 * standalone mode the search box and back button are shown, new intents are handled in place, a
 * loading dialog is used and empty result lists are retried with "*". Otherwise an inline loading
 * indicator is used and each new intent relaunches the activity. Touches on the layout post a
 * keyboard_dismiss event that this activity itself receives over the EventBus.
 */
package com.quaravex.nitro.templates;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.db.contentprovider.SearchSuggestionsProvider;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.rendering.DynamicRenderer;
import com.quaravex.nitro.tools.DialogUtils;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RenderableSearchResultsActivity extends RenderableActivity{
    /**
     * Query sent when no keyword is given, and used for retries when a standalone search returns
     * no entries; results for it are never saved to search history.
     */
    public static final String ALL_VALUES_SEARCH_QUERY = "*";
    public static final String SEARCH_QUERY_KEY = "SearchQuery";

    private CustomSearchView mSearchView;
    private RenderableFrameLayout mContainer;
    private Dialog mProgressDialog;
    private boolean mIsStandAloneSearchActivity = false;
    private String mSearchKeyword;
    /**
     * Retry budget for empty standalone results; it drops by one per retry and resets to 2
     * whenever a response with entries does not trigger a retry.
     */
    private int mMaxNumberOfRetries = 2;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SEARCH_QUERY_KEY, mSearchKeyword);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A restored non-empty keyword triggers a fresh request, since only the keyword is put
        // into the saved state.
        mSearchKeyword = savedInstanceState.getString(SEARCH_QUERY_KEY);
        if (!TextUtils.isEmpty(mSearchKeyword)) refreshSearchResultsView(mSearchKeyword);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens here and is undone in onStop; the touch listener below relies on it
        // to get its own keyboard_dismiss events back.
        Utils.registerForEventBus(this);
        mIsStandAloneSearchActivity = getResources().getBoolean(R.bool.standalone_search_activity);

        final RenderableConstraintLayout contentView = (RenderableConstraintLayout) LayoutInflater.from(this).inflate(R.layout.renderable_search_result_layout, null, false);
        setContentView(contentView);
        final RenderableConstraintLayout parentLayout = (RenderableConstraintLayout) findViewById(R.id.parent_layout);
        mContainer = (RenderableFrameLayout) findViewById(R.id.container);
        mSearchView = (CustomSearchView) findViewById(R.id.search_view);
        final ImageButton backButton = (ImageButton) findViewById(R.id.button_back);
        backButton.setOnClickListener(v -> onBackPressed());
        // Returning false leaves the touch unconsumed so normal handling still runs; the event is
        // posted only while some view holds focus.
        parentLayout.setOnTouchListener((v, event) -> {
            if (getCurrentFocus() != null) {
                mSearchView.clearFocus();
                // The false extra tells onKeyboaredDismissed to show the results container again.
                EventBus.getDefault().post(new NitroEvent("keyboard_dismiss", false));
            }
            return false;
        });
        final boolean showStandAloneSearchControls = mIsStandAloneSearchActivity;
        mSearchView.setVisibility(Utils.getVisibilityValue(showStandAloneSearchControls));
        backButton.setVisibility(Utils.getVisibilityValue(showStandAloneSearchControls));
        mProgressDialog = DialogUtils.getLoadingDialog(this, LocalizationManager.getInstance().getTranslatedStringById(R.string.loading), false);
        initDynamicRenderer();
        // ACTION_VIEW intents are handled once the layout is set, and the rest of onCreate is
        // skipped for them.
        if(launchDetails(getIntent())){
            return;
        }
        handleIntent(getIntent());
    }

    @Override
    protected void onStop() {
        super.onStop();
        Utils.unRegisterForEventBus(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Outside standalone mode the activity is finished and relaunched with the new intent, so
        // onCreate processes it from scratch.
        if (!mIsStandAloneSearchActivity) {
            finish();
            startActivity(intent);
        } else {
            if(launchDetails(intent)){
                return;
            }
            handleIntent(intent);
        }
    }

    private void handleIntent(Intent intent) {
        showBackButton();
        // Standalone mode ignores intents other than ACTION_SEARCH; in the other mode any action
        // falls through and searches with whatever keyword is already held.
        if (!Intent.ACTION_SEARCH.equals(intent.getAction()) && mIsStandAloneSearchActivity) {
            return;
        }

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            mSearchKeyword = intent.getStringExtra(SearchManager.QUERY);
            // Falls back to the "id" extra when the standard query extra is absent.
            if (mSearchKeyword == null)
                mSearchKeyword = intent.getStringExtra("id");

            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, SearchSuggestionsProvider.getAuthority(),
                    3);
            suggestions.saveRecentQuery(mSearchKeyword, null);
        }

        final View searchQueryLabel = findViewById(R.id.search_query);
        if (null != searchQueryLabel && !TextUtils.isEmpty(mSearchKeyword)) {
            ((DynamicTextView) searchQueryLabel).setContent(mSearchKeyword);
        }

        // The empty keyword is replaced only after the label update, so the label never shows "*".
        if (TextUtils.isEmpty(mSearchKeyword)) {
            mSearchKeyword = ALL_VALUES_SEARCH_QUERY;
        }
        refreshSearchResultsView(mSearchKeyword);

        // Set after the request has been issued; refreshSearchResultsView builds its own map from
        // the same values rather than reading these.
        this.setRootQueryParams(new HashMap<String, String>() {{
            put("q", mSearchKeyword);
            putAll(getStructureQueryParams(mData));
        }});
    }

    private void refreshSearchResultsView(final String searchKeyword) {

        // Later puts override earlier ones, so keys from clickUrlParams replace q, offset, limit
        // or structure params of the same name. For example, clickUrlParams {"limit":"5"} sends
        // limit 5. The finished map then passes through getCustomParamsForService for the
        // structure service.
        final HashMap<String, String> queryParamsMap = APIManager.getCustomParamsForService("structure", new HashMap<String, String>() {{
            put("q", searchKeyword);
            put("offset", "0");
            putAll(getStructureQueryParams(mData));
            put("limit", String.valueOf(
                    Utils.getPageSize(NitroApplication.getInstance()
                            .getSettingsManager().getDefaultColumnCount())));
            if (null != mData && mData.containsKey("clickUrlParams")) {
                // The clickUrlParams value is turned into text and reparsed as JSON; a value that
                // is not a JSON object makes getAsJsonObject throw.
                final JsonObject jsonObject = new JsonParser().parse(String.valueOf(mData.get("clickUrlParams"))).getAsJsonObject();
                final HashMap<String, String> stringHashMap = com.quaravex.nitro.tools.Utils.toMap(jsonObject);
                if (null != stringHashMap) {
                    for (String key : stringHashMap.keySet()) {
                        put(key, stringHashMap.get(key));
                    }
                }
            }
        }});

        final Object[] params = {Utils.getStructureUrl(getString(R.string.structure_search_id)), true, queryParamsMap};

        // The indicator chosen here must match the one removed in the callback, which branches on
        // the same flag.
        if(mIsStandAloneSearchActivity){
            mProgressDialog.show();
        }else{
            DynamicRenderer.showLoadingIndicator(mContainer);
        }

        APIManager.getInstance().performCall("structure", "structure", (call, response, responseHash, error, responseCode) -> {
            if (mIsStandAloneSearchActivity) {
                mProgressDialog.dismiss();
            } else {
                DynamicRenderer.removeLoadingIndicator(mContainer);
            }

            if (APIManager.ApiManagerCallback.isOK(responseCode) && null != responseHash) {
                Renderable.track("Content List Loaded", "Search");
                // The "*" fallback is never saved, so retries and empty searches stay out of
                // search history.
                if(!searchKeyword.equals(ALL_VALUES_SEARCH_QUERY))
                  saveSearchQuery(searchKeyword);
                getRenderDelegate().setJson(responseHash);
                HashMap<String, Object> responseMap = com.quaravex.nitro.tools.Utils.toMap((JsonObject) responseHash);
                @SuppressWarnings("unchecked")
                ArrayList<Object> entries = (ArrayList<Object>) com.quaravex.nitro.tools.Utils.getObjectForKeyPath(responseMap, "substructure.0.substructure.0.data.entries");
                NitroApplication.getInstance()
                        .getFlavorDelegate().trackSearchResults(mSearchKeyword, responseMap, entries);
                if(findViewById(R.id.search_query) != null){
                    // The query label is shown only when at least one entry came back.
                    findViewById(R.id.search_query).setVisibility(Utils.getVisibilityValue(entries != null && entries.size() > 0));
                }
                // With no entries, retry with all values, but only a limited number of times
                if (null != entries) {
                    // With a budget of 2, an empty result retries "*" (2 to 1), an empty retry
                    // retries again (1 to 0), and a third empty result resets the budget to 2 and
                    // stops, so one chain makes at most three calls.
                    if (entries.size() == 0 && this.mIsStandAloneSearchActivity && mMaxNumberOfRetries > 0) {
                        refreshSearchResultsView(ALL_VALUES_SEARCH_QUERY);
                        mMaxNumberOfRetries--;
                    } else {
                        mMaxNumberOfRetries = 2;
                    }
                }
                // Every successful response reaches this point, including an empty one that has
                // just started a retry, and setQueryParameters receives the exact map sent with
                // it.
                setQueryParameters(queryParamsMap);
                mContainer.setJson(responseHash);
                mContainer.render(Utils.getStructureUrl(getString(R.string.structure_search_id)), mIsStandAloneSearchActivity, result -> {});
                mSearchView.clearFocus();
                hideProgressIndicator();
            } else {
                Renderable.track("Content List Failed to Load with reason", "Search");
                // Reached both for a non-OK code and for an OK code with no response body.
                showErrorDialog(R.string.generic_error_title, R.string.generic_error_message);
                hideProgressIndicator();
            }
        }, params);

    }

    private void saveSearchQuery(final String searchKeyword) {
        // Saving needs both the support_search_history boolean resource and a signed-in user;
        // otherwise it returns silently.
        if(!Utils.getBooleanResourceByName("support_search_history", false)) return;
        boolean isSignedIn = (Boolean) Utils.getPropertyValue(NitroApplication.getInstance().getSettingsManager().signedIn, false);
        if(!isSignedIn) return;
        HashMap<String, String> params = new HashMap<>();
        params.put("searchQuery", searchKeyword);
        // The outcome is only logged; nothing in the UI waits on it.
        APIManager.getInstance().performCall("gatewayUserData",
                "saveSearchQuery", (call, response, responseHash, error, responseCode) ->{
            if (APIManager.ApiManagerCallback.isOK(responseCode)) {
                LoggerManager.debug("Search query '%s' saved successfully", searchKeyword);
            } else {
                LoggerManager.debug("Failed to save query '%s' with error %s", searchKeyword, error != null ? error.toString() : (responseHash != null ? responseHash.toString() : ""));
            }
        }, params);
    }

    public ArrayList<String> getStructureIds() {
        return new ArrayList<String>() {{
            add(Utils.getStructureId(R.string.structure_search_id));
        }};
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        NitroApplication.getInstance().getAnalyticsManager().trackEvent("Search", "Back button Tapped");
    }

    /**
     * Lets a handler that takes a View reach the same back handling and analytics tracking.
     */
    public void onBackPressed(View view){
        onBackPressed();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboaredDismissed(NitroEvent nitroEvent){
        // Other event types on the bus are ignored.
        if(nitroEvent.getEventType().equals("keyboard_dismiss")){
            Utils.hideKeyboard(this);
            // The extra is cast straight to boolean, so keyboard_dismiss events must carry a
            // Boolean.
            boolean isKeybordVisible = (boolean) nitroEvent.getExtraData();
            if(!isKeybordVisible){
                mContainer.setVisibility(View.VISIBLE);
                // In standalone mode a container with no children gets a "*" search when it
                // becomes visible.
                if(this.mIsStandAloneSearchActivity && mContainer.getChildCount() == 0) {
                    refreshSearchResultsView(ALL_VALUES_SEARCH_QUERY);
                }
            }else{
                // INVISIBLE hides the results but keeps their space in the layout.
                mContainer.setVisibility(View.INVISIBLE);
            }
        }
    }

    private boolean launchDetails(Intent intent) {
        boolean isDeepLinkResponse = Intent.ACTION_VIEW.equals(intent.getAction());
        if(isDeepLinkResponse) {
            String extraData = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
            // EXTRA_DATA_KEY holds a JSON object whose entries become a string map.
            HashMap<String, String> data = Utils.toMap(Utils.getGson().fromJson(extraData, JsonObject.class));
            // A SearchQuery key means the link is a search to run here; any other payload goes to
            // Library.handleClick as a click URL, and outside standalone mode the activity then
            // closes.
            if(data.containsKey(SEARCH_QUERY_KEY)) {
                refreshSearchResultsView(data.get(SEARCH_QUERY_KEY));
                mSearchView.setQuery(data.get(SEARCH_QUERY_KEY), false);
                return true;
            } else {
                Library.handleClick(this, null, "clickUrl", new HashMap<>(data));
                if(!this.mIsStandAloneSearchActivity){
                    this.finish();
                }
            }
        }
        // True for every ACTION_VIEW intent, whether or not it held a search, so callers skip
        // handleIntent for all of them.
        return isDeepLinkResponse;
    }

    /**
     * Requests to render a URL do nothing here; results arrive only through
     * refreshSearchResultsView.
     */
    @Override
    public void renderURL(String url, HashMap params) {
    }

    @Override
    protected String getScreenTitle() {
        if(getIntent() == null) return super.getScreenTitle();
        // For search intents the title is the query. As a side effect mSearchKeyword is
        // overwritten with it, even when the extra is null.
        if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
            mSearchKeyword = getIntent().getStringExtra(SearchManager.QUERY);
            return mSearchKeyword;
        }
        return super.getScreenTitle();
    }
}
