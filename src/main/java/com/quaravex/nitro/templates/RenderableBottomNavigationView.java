/*
 * Hosts a bottom tab bar whose items come from the "substructure" array of a JSON configuration,
 * and swaps a RenderableFragment for each tab into the tab container, creating each fragment
 * lazily. Every selection, whether from a tap or from setSelectedItemId, passes through
 * selectTabWithIndex. That method first runs the tab's prerequisite actions and commits the
 * fragment only on a second pass, after they report success. Connectivity and the
 * restricted-access setting decide which items stay enabled, and a configured offline tab stays
 * reachable while offline. EventBus events and observed visibility properties trigger tab
 * refreshes and show or hide an overlay banner found in the hosting activity.
 */
package com.quaravex.nitro.templates;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.interfaces.Observing;
import com.quaravex.nitro.interfaces.Refreshable;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.tools.Action;
import com.quaravex.nitro.tools.Property;
import com.quaravex.nitro.tools.Utils;
import com.quaravex.nitro.tutorial.EnableTutorialEvent;

import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.Nullable;

public class RenderableBottomNavigationView extends RenderableConstraintLayout implements Refreshable, Renderable {
    /**
     * Tag used to look up the overlay banner inside the hosting RenderableActivity's refresh view.
     */
    private static final String BANNER_OVERLAY_TAG = "overlayBanner";
    private BottomNavigationView mBottomNavigationView = null;
    private FrameLayout mContainer = null;
    /**
     * Fragments cached by tab position; each is created on its first selection and reused
     * afterwards.
     */
    private HashMap<Integer, RenderableFragment> mTabs = new HashMap<>();
    /**
     * Set to true by the prerequisite callback just before it reselects the same item, which lets
     * the next pass commit; reset to false at the end of every pass.
     */
    private boolean isPrerequisitesSatisfied = false;
    /**
     * One JSON object per tab; a tab's index here is also its menu item id and its position in the
     * menu.
     */
    JsonArray mMenuItemConfigurations = null;
    /**
     * Position of the last tab whose fragment was committed; starts at 0.
     */
    private int mSelectedIndex = 0;
    /**
     * Kept as a string and parsed wherever it is used, so it must hold an integer string before
     * the offline, download-event or prerequisite paths run.
     */
    private String mOfflineTabIndex;
    private List<Integer> mRestrictedTabsIndexes;
    /**
     * Cached once getBannerView finds it.
     */
    private RenderableOverlayBanner mBannerView;

    public RenderableBottomNavigationView(@NonNull Context context) {
        super(context);
        _init();
    }

    public RenderableBottomNavigationView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        _init();
    }

    public RenderableBottomNavigationView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _init();
    }

    @Override
    public View getRefreshView() {
        return this;
    }

    @Override
    public void onResumeActivity() {
        // Connectivity may differ after a resume, so enabled states and the offline fallback are
        // evaluated again.
        checkRestrictedAccess();
    }

    @Override
    public View getEmptyView() {
        return findViewById(android.R.id.empty);
    }

    /**
     * Returns the result for the navigation listener, where false keeps the bar from moving its
     * selection. On the first pass for a tab it returns false while prerequisites run; the
     * callback then reselects the item, and that second pass commits the fragment.
     */
    private Boolean selectTabWithIndex(int position) {
        RenderableFragment currentFragment = mTabs.get(position);
        if (currentFragment == null) {
            // The position indexes the same "substructure" array that setMenu used, so a menu item
            // id maps directly to a tab entry.
            JsonObject tabData = mRenderDelegate.getJson().get("substructure").getAsJsonArray().get(position).getAsJsonObject();
            String tabTitle = null;
            if (tabData.has("name")) {
                tabTitle = tabData.get("name").getAsString();
            }
            JsonObject renderRequestQueryParamJson = null;
            // A "renderRequestQueryParam" string in data.customProperties is parsed as a JSON
            // object and passed to the fragment as a map of request parameters.
            JsonObject dataCustomProperties = (JsonObject) Utils.getObjectForKeyPath(tabData, String.format("%s.%s", "data", "customProperties"));
            if (dataCustomProperties != null && dataCustomProperties.has("renderRequestQueryParam")) {
                renderRequestQueryParamJson = new JsonParser().parse(dataCustomProperties.get("renderRequestQueryParam").getAsString()).getAsJsonObject();
            }
            currentFragment = RenderableFragment.newInstance(getRootStructureName(), tabTitle, null, renderRequestQueryParamJson == null ? null : Utils.toMap(renderRequestQueryParamJson));
            mTabs.put(position, currentFragment);
        }
        // If the activity is finishing or the container is not in the hierarchy, nothing is
        // committed, but the method still returns true.
        if (!isActivityFinished() && findViewById(R.id.tab_container) != null) {
            if (!handleTabPrerequisites(position)) {
                return false;
            }
            FragmentTransaction ft = ((FragmentActivity) getContext()).getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.tab_container, currentFragment);
            ft.commit();
            if (null != currentFragment) {
                mSelectedIndex = position;
                refreshTab(currentFragment);
                handleBannerOverlay(currentFragment);
            }
        }
        // Reset so that the next selection of any tab runs its prerequisites again.
        isPrerequisitesSatisfied = false;
        return true;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initDynamicRenderer();
        mBottomNavigationView = findViewById(R.id.tab_bar);
        // Item ids were assigned as array indexes in setMenu, so the id is passed on as the
        // position.
        mBottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            EventBus.getDefault().post(new EnableTutorialEvent(false));
            return selectTabWithIndex(item.getItemId());
        });
        mContainer = findViewById(R.id.tab_container);
        // Does nothing unless a fragment is already cached for mSelectedIndex.
        handleBannerOverlay(mTabs.get(mSelectedIndex));
        Utils.registerForEventBus(this);
    }

    /**
     * Needs mBottomNavigationView, so it must run after onFinishInflate. Each entry must have
     * data.customProperties with "title" and "image"; entry i becomes a menu item with id i.
     */
    public void setMenu(JsonObject menuConfiguration) {
        Menu menu = mBottomNavigationView.getMenu();
        mMenuItemConfigurations = menuConfiguration.get("substructure").getAsJsonArray();
        for (int i = 0; i < mMenuItemConfigurations.size(); i++) {
            JsonObject tabData = mMenuItemConfigurations.get(i).getAsJsonObject();
            JsonObject customProperties = tabData.get("data").getAsJsonObject().get("customProperties").getAsJsonObject();
            String tabTitle = Utils.getLocalizedString(customProperties.get("title").getAsString());
            String imageName = customProperties.get("image").getAsString();
            MenuItem menuItem = menu.add(Menu.NONE, i, Menu.NONE, tabTitle);
            menuItem.setIcon(Utils.getDrawableResByName(imageName));
        }
    }

    @Override
    public void setJson(Object json) {
        // The menu is built before the delegate receives the JSON, so items exist before values
        // are applied.
        setMenu((JsonObject) json);
        mRenderDelegate.setJson(json);
    }

    @Override
    public void render(String name, RenderCallback callback) {
        // Sets the structure names and applies JSON values; no tab is selected here.
        setRootStructureName(name);
        setStructureName(getRenderDelegate().getJson().has("name") ? getRenderDelegate().getJson().get("name").getAsString() : null);
        getRenderDelegate().setValuesFromJson(getRenderDelegate().getJson());
    }

    public RenderableFragment setSelectedIndex(String selectedIndex) {
        return setSelectedIndex(Integer.parseInt(selectedIndex));
    }

    /**
     * Indexes outside the configured range are ignored. A valid index is routed through the item
     * listener, and therefore through the prerequisite flow; the return value is always null.
     */
    public RenderableFragment setSelectedIndex(int selectedIndex) {
        if (selectedIndex >= 0 && selectedIndex < mMenuItemConfigurations.size()) {
            MenuItem menuItem = mBottomNavigationView.getMenu().getItem(selectedIndex);
            mBottomNavigationView.setSelectedItemId(menuItem.getItemId());
        }
        return null;
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    /**
     * When offline, the offline tab is selected and every other item is disabled.
     */
    public void setOfflineSelectedIndex(String offlineTabIndex) {
        mOfflineTabIndex = offlineTabIndex;
        if (!Utils.isOnline()) {
            setSelectedIndex(mOfflineTabIndex);
            MenuItem menuItem = mBottomNavigationView.getMenu().getItem(Integer.parseInt(offlineTabIndex));
            mBottomNavigationView.setSelectedItemId(menuItem.getItemId());
            updateTabsClickState(false);
        }
    }

    public void setRestrictedTabsIndexes(String tabIndexesListString) {
        // Expects a JSON array string; each element is turned into its string form and parsed as
        // an Integer menu position.
        List<Object> untypedTabIndexes = Utils.toList(Utils.toJsonArray(tabIndexesListString));
        mRestrictedTabsIndexes = new ArrayList<>();
        for (Object untypedTabIndex : untypedTabIndexes) {
            mRestrictedTabsIndexes.add(Integer.valueOf(String.valueOf(untypedTabIndex)));
        }
        checkRestrictedAccess();
    }

    /**
     * Looks up the banner lazily. It stays null if the activity is not a RenderableActivity or has
     * no tagged banner, and the lookup is tried again on the next call.
     */
    private RenderableOverlayBanner getBannerView() {
        if (mBannerView != null) {
            return mBannerView;
        }
        Activity activity = getActivity(this);
        if (activity instanceof RenderableActivity) {
            View bannerView = ((RenderableActivity) activity).getRefreshView().findViewWithTag(BANNER_OVERLAY_TAG);
            if (bannerView instanceof RenderableOverlayBanner) {
                mBannerView = (RenderableOverlayBanner) bannerView;
            }
        }
        return mBannerView;
    }

    /**
     * Reloads only fragments that have a render delegate and are marked always-reload.
     */
    private void refreshTab(RenderableFragment fragment) {
        if (fragment != null
                && fragment.getRenderDelegate() != null
                && fragment.isAlwaysReload()) {
            fragment.refreshWithURL();
        }
    }

    /**
     * Index-based variant, used to reload the offline tab after download and delete events.
     */
    private void refreshTab(int index) {
        if (mTabs.get(index) != null
                && mTabs.get(index).getRenderDelegate() != null
                && mTabs.get(index).isAlwaysReload()) {
            mTabs.get(index).refreshWithURL();
        }
    }

    /**
     * Applies the state to every item except the offline tab, which is left unchanged.
     */
    private void updateTabsClickState(boolean clickable) {
        for (int i = 0; i < mBottomNavigationView.getMenu().size(); i++) {
            if (i != Integer.parseInt(mOfflineTabIndex)) {
                mBottomNavigationView.getMenu().getItem(i).setEnabled(clickable);
            }
        }
    }

    private void updateTabsClickState(boolean clickable, List<Integer> tabIndexes) {
        for (Integer tabIndex : tabIndexes) {
            mBottomNavigationView.getMenu().getItem(tabIndex).setEnabled(clickable);
        }
    }

    /**
     * First every item is enabled or disabled by connectivity. When offline, it jumps to the
     * offline tab and skips the restriction step; when online, the restricted tabs are disabled
     * afterwards, which overrides the enable just applied.
     */
    private void checkRestrictedAccess() {
        updateTabsClickState(Utils.isOnline());
        if (!Utils.isOnline()) {
            setSelectedIndex(mOfflineTabIndex);
            return;
        }
        if (NitroApplication.getInstance().getSettingsManager().isRestrictedAccessEnabled() && mRestrictedTabsIndexes != null) {
            updateTabsClickState(false, mRestrictedTabsIndexes);
        }
    }

    /**
     * Runs on the main thread as an EventBus subscriber and is also called directly. It changes
     * the banner only when the given layout's structure name matches the container of the selected
     * tab.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBannerOverlay(RenderableFrameLayout renderableFrameLayout) {
        // Called on every pass; the isRegistered check keeps each property from being observed
        // twice.
        subscribeForVisibilityProperty();
        RenderableFragment selectedFragment = mTabs.get(mSelectedIndex);
        if (selectedFragment == null || !(selectedFragment.getContainer() instanceof RenderableFrameLayout)) {
            return;
        }
        if (((RenderableFrameLayout) selectedFragment.getContainer()).getStructureName().equals(renderableFrameLayout.getStructureName())) {
            if (!renderableFrameLayout.isShowOverlay()) {
                if (getBannerView() != null) {
                    getBannerView().setVisibility(View.GONE);
                }
            } else {
                showBannerOverlay();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNitroEventReceived(NitroEvent nitroEvent) {
        switch (nitroEvent.getEventType()) {
            case "connectivity_change":
                checkRestrictedAccess();
                break;
            case "download_cancel":
            case "download_finish":
            case "article_delete":
                refreshTab(Integer.parseInt(mOfflineTabIndex));
                break;
            case "header_tab_navigation":
                if (Utils.isOnline()) {
                    // Extra data of true asks for the position equal to the number of cached tabs,
                    // and anything else asks for 0. setSelectedIndex ignores a position that is
                    // out of range.
                    setSelectedIndex(nitroEvent.getExtraData() != null && (boolean) nitroEvent.getExtraData() ? mTabs.size() : 0);
                }
                break;
        }
    }

    /**
     * Resolves a fragment to its container and forwards the call only when that container is a
     * RenderableFrameLayout.
     */
    private void handleBannerOverlay(RenderableFragment volatileRenderableFragment) {
        if (volatileRenderableFragment != null
                && volatileRenderableFragment.getContainer() != null
                && volatileRenderableFragment.getContainer() instanceof RenderableFrameLayout) {
            handleBannerOverlay((RenderableFrameLayout) volatileRenderableFragment.getContainer());
        }
    }

    /**
     * Each entry in the banner's visibility list holds a Property under "property". A change posts
     * a re-evaluation for the selected tab onto the view's message queue.
     */
    private void subscribeForVisibilityProperty() {
        if (getBannerView() != null
                && getBannerView().getVisibilityProperty() != null) {
            List<HashMap> visibilityPropertyList = (List<HashMap>) (List) getBannerView().getVisibilityProperty();
            for (HashMap visibilityItem : visibilityPropertyList) {
                Property property = (Property) visibilityItem.get("property");
                if (property != null && !property.isRegistered(this)) {
                    property.observe(this, EnumSet.of(Property.NotificationFlag.CHANGED), (Observing<Boolean>)
                            changed -> post(() ->
                                    handleBannerOverlay(mTabs.get(mSelectedIndex))));
                }
            }
        }
    }

    private void showBannerOverlay() {
        if (getBannerView() == null) return;
        // The banner decides its own final visibility.
        getBannerView().handleVisibility();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Utils.registerForEventBus(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters before the superclass detaches, so no further events reach a detached view.
        Utils.unRegisterForEventBus(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Utils.unRegisterForEventBus(this);
    }

    /**
     * Returns true only when the flag was already set by a successful prerequisite run. Otherwise
     * it starts the asynchronous prerequisite actions and returns false.
     */
    private boolean handleTabPrerequisites(int position) {
        JsonObject tabCustomProperties = mRenderDelegate.getJson().get("substructure").getAsJsonArray().get(position).getAsJsonObject().get("data").getAsJsonObject().get("customProperties").getAsJsonObject();
        HashMap<String, Object> tabDataSet = Utils.toMap(tabCustomProperties);
        if (!isPrerequisitesSatisfied) {
            // Disabled while the actions run, so repeated taps cannot start them again.
            mBottomNavigationView.getMenu().getItem(position).setEnabled(false);
            Deque<Action> action = Action.valueOfIfKnown((String) (tabDataSet.get("prerequisites")));
            Library.processActions(action, mBottomNavigationView, tabDataSet, retValue -> {
                // Re-enabled only when online or when this is the offline tab, which preserves the
                // offline restriction.
                if (Utils.isOnline() || position == Integer.parseInt(mOfflineTabIndex)) {
                    mBottomNavigationView.getMenu().getItem(position).setEnabled(true);
                }
                if (retValue) {
                    isPrerequisitesSatisfied = true;
                    MenuItem menuItem = mBottomNavigationView.getMenu().getItem(position);
                    // Reselecting calls the listener again, and with the flag now true the
                    // fragment gets committed.
                    mBottomNavigationView.setSelectedItemId(menuItem.getItemId());
                }
            });
            return false;
        }
        return true;
    }

    private void _init() {

    }

}
