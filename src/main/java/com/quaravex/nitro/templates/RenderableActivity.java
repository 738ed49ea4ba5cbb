package com.quaravex.nitro.templates;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.NitroDialog;
import com.quaravex.nitro.R;
import com.quaravex.nitro.analytics.AnalyticsEvent;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.event.ActivityResultEvent;
import com.quaravex.nitro.event.permissions.PermissionResultEvent;
import com.quaravex.nitro.interfaces.Refreshable;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.managers.ApplicationManager;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.managers.UserManager;
import com.quaravex.nitro.model.NavigationConfiguration;
import com.quaravex.nitro.rendering.DynamicRenderer;
import com.quaravex.nitro.tools.DialogUtils;
import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of the app's screens, and the screen that shows any structure no other activity claims.
 * Structures are rendered by a {@link DynamicRenderer} into the window's content view.
 *
 * Started for a URL (see DynamicRenderer.getIntentByActivityClass), it reads the extras "url",
 * "data" (the clicked item, kept in mData) and "query" (a search text, sent as the "q" query
 * parameter), and renders the URL's structure through renderURL. Screens that load their own
 * structure in onCreate override renderURL with an empty body.
 */
public class RenderableActivity extends AppCompatActivity implements Renderable, Refreshable {

    private static final String EXTRA_URL = "url";
    private static final String EXTRA_DATA = "data";
    private static final String QUERY_PARAM_SEARCH = "q";

    protected DynamicRenderer mRenderDelegate = null;

    /**
     * The "data" extra, or null when the screen was started without one.
     */
    protected HashMap<String, Object> mData;

    /**
     * Set by UserManager once it has shown the device limit popup on this screen.
     */
    public boolean deviceLimitShown = false;

    private HashMap<String, String> mRootQueryParams;
    private String mRefreshUrl;
    private Object[] mRefreshParameters;
    private boolean mShowBackButton = false;
    private int mCurrentScrollViewStatus = RecyclerView.SCROLL_STATE_IDLE;
    private JsonArray mNavigationItems;
    private final List<Renderable> mLifecycleObservers = new ArrayList<>();

    public RenderableActivity() {
        // Required empty public constructor: ApplicationManager creates every declared activity by
        // reflection to read its structure ids.
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String url = intent.getStringExtra(EXTRA_URL);
        mData = (HashMap<String, Object>) intent.getSerializableExtra(EXTRA_DATA);
        // A link the screen is opened with (a deep link, a push notification's url) carries the
        // screen's data in its query, such as the id of the game to show.
        if (intent.getData() != null) {
            mData = mData == null ? new HashMap<>() : mData;
            mData.putAll(Utils.getUrlParams(intent.getData().toString()));
        }

        // The structure query parameters of the data and the search text go with every structure
        // this screen requests.
        HashMap<String, String> rootQueryParams = getStructureQueryParams(mData);
        String query = intent.getStringExtra(SearchManager.QUERY);
        if (query != null) {
            rootQueryParams.put(QUERY_PARAM_SEARCH, query);
        }
        if (!rootQueryParams.isEmpty()) {
            mRootQueryParams = rootQueryParams;
        }

        Utils.registerForEventBus(this);

        // This runs before the screen becomes the current one: data that asks for a dialog
        // finishes this screen, and the dialog opens on the screen below.
        ApplicationManager.processRenderableActivityData(url, mData, this);
        if (!isFinishing()) {
            NitroApplication.setCurrentActivity(this);
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass has set its content view and data by now.
        applyActionBarSettings();
    }

    /**
     * Creates the delegate that renders structures into the window's content view. Screens call
     * it after setContentView, and again after a new one. That content view stays the same across
     * setContentView calls, so an existing delegate is kept: a refresh started through it then
     * replaces the one still running, and no stale response is rendered twice.
     */
    public void initDynamicRenderer() {
        if (mRenderDelegate == null) {
            mRenderDelegate = new DynamicRenderer(this, this);
        }
    }

    @Override
    public DynamicRenderer getRenderDelegate() {
        return mRenderDelegate;
    }

    /**
     * Renders the structure of the URL on this screen, with the root query parameters.
     */
    public void renderURL(String url, HashMap data) {
        initDynamicRenderer();
        HashMap<String, String> params = new HashMap<>();
        if (mRootQueryParams != null) {
            params.putAll(mRootQueryParams);
        }
        refreshWithURL(url, true, result -> {
        }, APIManager.getCustomParamsForService("structure", params));
    }

    @Override
    public void refreshWithURL(String url, Boolean updateExistingStructure, @Nullable RenderCallback renderCallback, @Nullable Object... parameters) {
        refreshWithURL(url, updateExistingStructure, false, renderCallback, parameters);
    }

    /**
     * Remembers the URL and parameters, so refreshWithURL(boolean) can load them again.
     */
    @Override
    public void refreshWithURL(String url, Boolean updateExistingStructure, boolean clearContainer, @Nullable RenderCallback renderCallback, @Nullable Object... parameters) {
        mRefreshUrl = url;
        mRefreshParameters = parameters;
        getRenderDelegate().refreshWithURL(url, updateExistingStructure, clearContainer, renderCallback, parameters);
    }

    /**
     * Loads the screen again, e.g. after a login changed what it shows. The structure last
     * requested through refreshWithURL is requested again; with clearContainer its new rendering
     * replaces the old one. A screen that did not load a structure that way is recreated.
     */
    public void refreshWithURL(boolean clearContainer) {
        if (mRenderDelegate != null && mRefreshUrl != null) {
            refreshWithURL(mRefreshUrl, true, clearContainer, result -> {
            }, mRefreshParameters);
        } else {
            recreate();
        }
    }

    /**
     * Null until the delegate exists, since some screens never create one.
     */
    @Override
    public String getRootStructureName() {
        return mRenderDelegate != null ? mRenderDelegate.getRootStructureName() : null;
    }

    @Override
    public HashMap<String, String> getQueryParameters() {
        return mRenderDelegate != null ? mRenderDelegate.getQueryParameters() : null;
    }

    /**
     * The query parameters sent with every structure of this screen, also when a part of it is
     * reloaded. Null when there are none.
     */
    public HashMap<String, String> getRootQueryParams() {
        return mRootQueryParams;
    }

    public void setRootQueryParams(HashMap<String, String> rootQueryParams) {
        mRootQueryParams = rootQueryParams;
    }

    /**
     * The "structureQueryParams" of the data, given as a map or as a JSON object text. Never
     * null: no data or no such entry gives an empty map.
     */
    protected HashMap<String, String> getStructureQueryParams(HashMap data) {
        HashMap<String, String> params = new HashMap<>();
        Object structureQueryParams = data != null ? data.get(STRUCTURE_QUERY_PARAMS) : null;
        Map<?, ?> map = null;
        if (structureQueryParams instanceof Map) {
            map = (Map<?, ?>) structureQueryParams;
        } else if (structureQueryParams != null) {
            map = Utils.toMap(Utils.toJsonObject(String.valueOf(structureQueryParams)));
        }
        if (map != null) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                params.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        return params;
    }

    public HashMap getData() {
        return mData;
    }

    // region Refreshable

    /**
     * The window's content view, where the structures, the loading indicator and the failed view
     * go.
     */
    @NonNull
    @Override
    public View getRefreshView() {
        return findViewById(android.R.id.content);
    }

    @Override
    public void showRefreshView(boolean refreshViewVisible) {
        // The content stays visible while loading: the indicator is drawn over it.
    }

    @Override
    public View getEmptyView() {
        return findViewById(android.R.id.empty);
    }

    protected void showProgressIndicator() {
        DynamicRenderer.showLoadingIndicator(this);
    }

    protected void hideProgressIndicator() {
        DynamicRenderer.removeLoadingIndicator(this);
    }

    // endregion

    // region dialogs

    protected void showErrorDialog(@StringRes int titleRes, @StringRes int messageRes) {
        DialogUtils.showDialog(DialogUtils.getAlertDialog(this, titleRes, messageRes, R.string.dialog_ok), this, false);
    }

    /**
     * An error dialog without a title.
     */
    protected void showErrorDialog(@StringRes int messageRes) {
        showErrorDialog(-1, messageRes);
    }

    public void drawDeviceLimitPopup() {
        NitroApplication.getInstance().getUserManager().showPopup(this, UserManager.DEVICE_LIMIT_REACHED_POPUP, false, NitroDialog.ButtonOrientation.HORIZONTAL, null, null);
    }

    // endregion

    // region action bar

    /**
     * Shows the back button in the action bar, now or as soon as the screen has one.
     */
    protected void showBackButton() {
        mShowBackButton = true;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * A toolbar set by a rendered structure takes the screen's back button and title.
     */
    @Override
    public void setSupportActionBar(@Nullable Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        applyActionBarSettings();
    }

    private void applyActionBarSettings() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Without a back button the home button is the logo, which can be tapped too.
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(mShowBackButton);
        }
        setTitle(getScreenTitle());
    }

    /**
     * The title of the item this screen shows, else the app name.
     */
    protected String getScreenTitle() {
        return getScreenTitle(new String[]{TITLE, "name"});
    }

    /**
     * The first non-empty value of mData under the keys, localised, else the app name.
     */
    protected String getScreenTitle(String[] keys) {
        if (mData != null) {
            for (String key : keys) {
                String title = Utils.getLocalizedString(mData.get(key));
                if (!TextUtils.isEmpty(title)) {
                    return title;
                }
            }
        }
        return LocalizationManager.getInstance().getTranslatedStringById(R.string.app_name);
    }

    /**
     * The key of mData whose value fills the "%s" of a page title tracked for this screen, or null.
     */
    protected String getTrackingPageTitleKeyInData() {
        return null;
    }

    /**
     * Navigation items come from the structures (Renderable.setNavigation) or from the screen
     * itself. Each one becomes an action of the action bar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NavigationConfiguration navigationConfiguration) {
        mNavigationItems = navigationConfiguration != null ? navigationConfiguration.getNavigationItems() : null;
        invalidateOptionsMenu();
    }

    /**
     * One action per navigation item: its "title" (localised) and "icon" (a drawable name). A tap
     * handles the item like any click with its "clickUrl".
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mNavigationItems != null) {
            for (int i = 0; i < mNavigationItems.size(); i++) {
                if (!mNavigationItems.get(i).isJsonObject()) {
                    continue;
                }
                HashMap<String, Object> item = Utils.toMap(mNavigationItems.get(i).getAsJsonObject());
                MenuItem menuItem = menu.add(Menu.NONE, i, i, Utils.getLocalizedString(item.get(TITLE)));
                Drawable icon = item.get("icon") instanceof String ? Utils.getDrawableByName((String) item.get("icon")) : null;
                if (icon != null) {
                    menuItem.setIcon(icon);
                }
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The home button goes back on a screen with a back button. Elsewhere it is the logo, and a
     * tap on it takes the tab navigation to its home tab.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (mShowBackButton) {
                onBackPressed();
            } else {
                EventBus.getDefault().post(new ActionBarLogoClickEvent());
            }
            return true;
        }
        if (mNavigationItems != null && item.getItemId() >= 0 && item.getItemId() < mNavigationItems.size()) {
            Library.handleClick(this, null, CLICK_URL, Utils.toMap(mNavigationItems.get(item.getItemId()).getAsJsonObject()));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Goes to the home screen, dropping the screens above it; on the home screen itself, to its
     * home tab.
     */
    public void handleHomeButton() {
        Class<? extends Activity> homeActivityClass = NitroApplication.getInstance().getHomeActivityClass();
        if (homeActivityClass.isInstance(this)) {
            EventBus.getDefault().post(new ActionBarLogoClickEvent());
            return;
        }
        Intent intent = new Intent(this, homeActivityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    // endregion

    // region analytics

    /**
     * Page views whose title takes parameters (tracking configs with hasParams) are tracked by the
     * screen, which fills the title's "%s" with its data, e.g. "Category %s" with the category's
     * title.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAnalyticsEvent(AnalyticsEvent event) {
        HashMap<String, Object> trackingConfig = new HashMap<>(event.getTrackingConfig());
        String key = getTrackingPageTitleKeyInData();
        Object pageTitle = trackingConfig.get("pageTitle");
        if (pageTitle instanceof String && key != null && mData != null && mData.get(key) != null) {
            trackingConfig.put("pageTitle", String.format((String) pageTitle, Utils.getLocalizedString(mData.get(key))));
        }
        Renderable.track(trackingConfig);
    }

    // endregion

    // region tutorial

    public boolean hasTutorialOverlay() {
        return false;
    }

    /**
     * The last scroll state (RecyclerView.SCROLL_STATE_*) of a list on this screen.
     */
    public int getCurrentScrollViewStatus() {
        return mCurrentScrollViewStatus;
    }

    public void setCurrentScrollViewStatus(int state) {
        mCurrentScrollViewStatus = state;
    }

    // endregion

    // region lifecycle

    public void registerActivityLifecycleObserver(Renderable renderable) {
        if (!mLifecycleObservers.contains(renderable)) {
            mLifecycleObservers.add(renderable);
        }
    }

    public void unregisterActivityLifecycleObserver(Renderable renderable) {
        mLifecycleObservers.remove(renderable);
    }

    /**
     * As in RenderableFragment, the direct Renderable children of the content view, which pass the
     * call on to theirs, then the registered observers.
     */
    private List<Renderable> getLifecycleRenderables() {
        List<Renderable> renderables = new ArrayList<>();
        ViewGroup contentView = findViewById(android.R.id.content);
        for (int i = 0; contentView != null && i < contentView.getChildCount(); i++) {
            if (contentView.getChildAt(i) instanceof Renderable) {
                renderables.add((Renderable) contentView.getChildAt(i));
            }
        }
        for (Renderable observer : mLifecycleObservers) {
            if (!renderables.contains(observer)) {
                renderables.add(observer);
            }
        }
        return renderables;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered while started, so only visible screens take the navigation and page events.
        Utils.registerForEventBus(this);
        for (Renderable renderable : getLifecycleRenderables()) {
            renderable.onStartActivity();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        NitroApplication.setCurrentActivity(this);
        // Each screen a signed-in user comes to registers the device; a reached limit shows the
        // device limit popup on it.
        NitroApplication.getInstance().getApplicationManager().registerDevice();
        for (Renderable renderable : getLifecycleRenderables()) {
            renderable.onResumeActivity();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (Renderable renderable : getLifecycleRenderables()) {
            renderable.onPauseActivity();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (Renderable renderable : getLifecycleRenderables()) {
            renderable.onStopActivity();
        }
        unRegisterFromEventBus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (Renderable renderable : getLifecycleRenderables()) {
            renderable.onDestroyActivity();
        }
        mLifecycleObservers.clear();
        unRegisterFromEventBus();
    }

    protected void unRegisterFromEventBus() {
        Utils.unRegisterForEventBus(this);
    }

    /**
     * Results come to the subscribers of ActivityResultEvent (views and helpers that started an
     * activity for a result).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EventBus.getDefault().post(new ActivityResultEvent(requestCode, resultCode, data));
    }

    /**
     * Granted only when every requested permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0;
        for (int grantResult : grantResults) {
            granted &= grantResult == PackageManager.PERMISSION_GRANTED;
        }
        EventBus.getDefault().post(new PermissionResultEvent(granted, requestCode, Arrays.asList(permissions)));
    }

    // endregion
}
