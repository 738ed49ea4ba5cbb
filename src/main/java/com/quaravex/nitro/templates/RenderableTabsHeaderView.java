/*
 * Builds a tabbed header from a JSON structure whose "substructure" array describes one page per
 * entry. setJson sets the two header buttons, adds a tab and a lazily created RenderableFragment
 * for each entry to a ViewPager, and only then attaches the tab selection listener. In a
 * right-to-left layout the tabs are laid out left-to-right in reverse order, and getTabPosition
 * mirrors indexes between visual position and substructure index. mTabs, ids and the restricted
 * indexes are keyed by substructure index, while the adapter and tab views are in visual order.
 * Selecting a tab posts a NavigationEvent; incoming events, received only while the view is
 * attached, select tabs, refresh the offline tab or re-apply offline and restricted click states.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.interfaces.Refreshable;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.model.NavigationEvent;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RenderableTabsHeaderView extends RenderableConstraintLayout implements Refreshable, Renderable {
    private DynamicTabLayout mTabLayoutView = null;
    private CustomViewPager mViewPager = null;
    /**
     * Fragments cached by substructure index and filled on demand by selectTabWithIndex, so each
     * entry gets at most one fragment.
     */
    private SparseArray<RenderableFragment> mTabs = new SparseArray<>();
    /**
     * Navigation ids from each entry's data.customProperties.id, keyed by substructure index;
     * entries without an id have no key, so lookups for them return null.
     */
    private SparseArray<String> ids = new SparseArray<>();
    /**
     * Pages in visual order; this same list object is handed to the adapter, whose addFragment
     * appends to it.
     */
    private List<RenderableFragment> mFragments = new ArrayList<>();
    private CustomFragmentPagerAdapter mCustomFragmentPagerAdapter = null;
    /**
     * Tab index as text, used as the selection when offline or when the selected tab is
     * restricted.
     */
    private String mOfflineTabIndex;
    /**
     * Substructure indexes whose tabs are disabled while restricted access is on.
     */
    private List<Integer> mRestrictedTabsIndexes;
    /**
     * Holds the substructure array in its original order while tabs are added; in a right-to-left
     * layout it is then reversed, so index i matches visual tab i.
     */
    private JsonArray mTabItemsConfigurations = null;
    private DynamicImageButton mDynamicButtonLeft;
    private DynamicImageButton mDynamicButtonRight;

    public RenderableTabsHeaderView(Context context) {
        super(context);
    }

    public RenderableTabsHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RenderableTabsHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public View getEmptyView() {
        return findViewById(android.R.id.empty);
    }

    /**
     * Returns the cached fragment for a substructure index, or builds one from that entry's name
     * and query parameters and caches it; returns null when nothing is cached and the index is
     * past the end of the array.
     */
    private RenderableFragment selectTabWithIndex(int position) {

        String name = null;
        JsonObject tabJSON;

        RenderableFragment fragment = mTabs.get(position);

        JsonArray array = mRenderDelegate.getJson().get("substructure").getAsJsonArray();
        if (fragment == null && array.size() > position) {
            tabJSON = mRenderDelegate.getJson().get("substructure").getAsJsonArray().get(position).getAsJsonObject();
            if(tabJSON.has("name")) {
                name = tabJSON.get("name").getAsString();
            }

            JsonObject activePath = (JsonObject)Utils.getObjectForKeyPath(tabJSON, String.format("%s.%s", "data", "customProperties"));
            JsonObject parameters = null;
            if (activePath != null && activePath.has("renderRequestQueryParam")) {
                // The query parameters arrive as JSON text, so they are parsed here and must form
                // a JSON object, or getAsJsonObject throws.
                parameters = new JsonParser().parse(activePath.get("renderRequestQueryParam").getAsString()).getAsJsonObject();
            }
            fragment = RenderableFragment.newInstance(getRootStructureName(), name, null, parameters == null ? null : Utils.toMap(parameters));
            mTabs.put(position, fragment);
        }

        return fragment;
    }

    private void refreshTab(TabLayout.Tab tab) {
        refreshTab(tab.getPosition());
    }

    /**
     * Takes a visual position and mirrors it to a substructure index; the fragment reloads only
     * when it exists, has a render delegate and asks to always reload.
     */
    private void refreshTab(int position) {
        if (mTabs.get(getTabPosition(position)) != null && mTabs.get(getTabPosition(position)).getRenderDelegate() != null && mTabs.get(getTabPosition(position)).isAlwaysReload()) {
            mTabs.get(getTabPosition(position)).refreshWithURL();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initDynamicRenderer();
        mDynamicButtonLeft = ((DynamicImageButton) findViewById(R.id.button_action_left));
        mDynamicButtonRight = ((DynamicImageButton) findViewById(R.id.button_action_right));
        mTabLayoutView = ((DynamicTabLayout) findViewById(R.id.tab_layout_container));
        mViewPager = (CustomViewPager) findViewById(R.id.pager);
        // The context must be a FragmentActivity, because its support fragment manager backs the
        // pager adapter.
        mCustomFragmentPagerAdapter = new CustomFragmentPagerAdapter(((FragmentActivity) getContext()).getSupportFragmentManager(), mFragments);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNavigationEvent(NavigationEvent event) {
        // The event id is looked up among the stored tab ids to get a substructure index, which is
        // mirrored to a visual position before the tab is selected.
        setSelectedIndex(getTabPosition(Utils.keyOfValue(ids, event.getId())));
    }

    /**
     * The listener is detached around tab.select(), so a selection driven by a NavigationEvent
     * does not post another NavigationEvent, track a click or refresh the tab.
     */
    private void setSelectedIndex(int index) {
        TabLayout.Tab tab = mTabLayoutView.getTabAt(index);
        if (mTabLayoutView != null) {
            mTabLayoutView.removeOnTabSelectedListener(onTabSelectedListener);
            if (tab != null) {
                tab.select();
            }
            mTabLayoutView.addOnTabSelectedListener(onTabSelectedListener);
        }
    }

    public void setSelectedIndex(String tabIndex) {
        if (Utils.isOnline()) {
            setSelectedTabIndex(tabIndex);
        }
    }

    /**
     * The index is stored even when online, because checkRestrictedAccess and the download events
     * use it later; when already offline it is selected at once and all tabs are disabled.
     */
    public void setOfflineSelectedIndex(String offlineSelectedIndex) {
        mOfflineTabIndex = offlineSelectedIndex;
        if (!Utils.isOnline()) {
            setSelectedTabIndex(mOfflineTabIndex);
            updateTabsClickState(false);
        }
    }

    /**
     * Null or non-numeric text only logs a warning, since Integer.parseInt throws
     * NumberFormatException in both cases.
     */
    private void setSelectedTabIndex(String mOfflineTabIndex) {
        try {
            setSelectedIndex(Integer.parseInt(mOfflineTabIndex));
        } catch (NumberFormatException e) {
            LoggerManager.warn("setSelectedIndex: failed to parse number");
        }
    }

    /**
     * Takes a JSON array as text and converts each element, through its string form, to an
     * Integer; an element whose text is not an integer makes Integer.valueOf throw.
     */
    public void setRestrictedTabsIndexes(String data) {
        JsonArray jsonArray = Utils.toJsonArray(data);
        List<Object> restrictedIndexList = Utils.toList(jsonArray);
        mRestrictedTabsIndexes = new ArrayList<>();
        for (Object restrictedIndex : restrictedIndexList) {
            mRestrictedTabsIndexes.add(Integer.valueOf(String.valueOf(restrictedIndex)));
        }
        checkRestrictedAccess();

    }

    /**
     * Enables all tabs when online and disables them when offline. Because every call first
     * enables all tabs while online, the listed tabs stay disabled only while restricted access
     * remains on in settings.
     */
    private void checkRestrictedAccess() {
        updateTabsClickState(Utils.isOnline());
        if (!Utils.isOnline()) {
            setSelectedTabIndex(mOfflineTabIndex);
        } else {
            if (NitroApplication.getInstance().getSettingsManager().isRestrictedAccessEnabled()) {
                if (mRestrictedTabsIndexes != null) {
                    changeTabsClickState(false, mRestrictedTabsIndexes);
                    // If the selected tab is restricted, selection moves to the offline tab. If
                    // mOfflineTabIndex does not parse as an integer, the selection is kept.
                    if (mRestrictedTabsIndexes.contains(getTabPosition(mTabLayoutView.getSelectedTabPosition()))) {
                        setSelectedTabIndex(mOfflineTabIndex);
                    }
                }
            }
        }
    }

    @Override
    public void setJson(Object json) {
        mRenderDelegate.setJson(json);

        setHeaderIcons(((JsonObject) json));
        setTabsFragments(((JsonObject) json));
        // Attached only after the tabs are built, so selections made during setup do not reach the
        // listener.
        mTabLayoutView.addOnTabSelectedListener(onTabSelectedListener);

        // Swiping defaults to on. The value is compared as text, so a Boolean and a string both
        // work; any value other than "true" or "false" is logged and leaves swiping on.
        Object value = Utils.getObjectForKeyPath(Utils.toMap((JsonObject) json), String.format("%s.%s.swipable", "data", "customProperties"));
        mViewPager.setSwipeable(true);
        if (value != null) {
            if (value.toString().equals("true") || value.toString().equals("false")) {
                mViewPager.setSwipeable(Boolean.parseBoolean(value.toString()));
            } else {
                LoggerManager.error("RenderableTabsNavigation", "Argument \"swipable\" must be \"true\" or \"false\". Received " + value.toString() + ". Setting to true by default");
            }
        }

    }

    @Override
    public void render(String rootStructureName, RenderCallback callback) {
        // Records the root structure name and applies the values from the JSON stored by setJson.
        setRootStructureName(rootStructureName);
        getRenderDelegate().setValuesFromJson(getRenderDelegate().getJson());
    }

    /**
     * For each button, sets the image from data.customProperties and, when a click URL key is
     * present, a listener that tracks the click with that side's tracking key before passing the
     * URL on.
     */
    private void setHeaderIcons(JsonObject element) {

        HashMap<String, Object> customProperties = Utils.toMap((JsonObject) Utils.getObjectForKeyPath(element, "data.customProperties"));
        if (customProperties.containsKey("leftImage")) {
            mDynamicButtonLeft.setContent(customProperties.get("leftImage"));
        }
        if (customProperties.containsKey("rightImage")) {
            mDynamicButtonRight.setContent(customProperties.get("rightImage"));
        }

        if (customProperties.containsKey("leftButtonClickUrl")) {
            mDynamicButtonLeft.setOnClickListener(v -> {
                Renderable.trackClickEvent(customProperties, "leftButtonClickTrackingConfig");
                Library.handleClick(getContext(), RenderableTabsHeaderView.this, "buttonClickUrl", getButtonClickUrl(customProperties, "leftButtonClickUrl"));
            });
        }
        if (customProperties.containsKey("rightButtonClickUrl")) {
            mDynamicButtonRight.setOnClickListener(v -> {
                Renderable.trackClickEvent(customProperties, "rightButtonClickTrackingConfig");
                Library.handleClick(getContext(), RenderableTabsHeaderView.this, "buttonClickUrl", getButtonClickUrl(customProperties, "rightButtonClickUrl"));
            });
        }
    }

    @NotNull
    private HashMap<String, Object> getButtonClickUrl(HashMap customProperties, String buttonKey) {
        return new HashMap<String, Object>() {
            {
                if (customProperties != null && customProperties.containsKey(buttonKey)) {
                    put("buttonClickUrl", customProperties.get(buttonKey));
                }
            }
        };
    }

    //Set the header tabs. Get the JSON data and Title
    private void setTabsFragments(JsonObject element) {
        mTabItemsConfigurations = element.get("substructure").getAsJsonArray();

        // Tabs are added for getTabPosition(i), so in a right-to-left layout with 3 entries they
        // come in the order 2, 1, 0, and the adapter holds its pages in that visual order.
        for (int i = 0; i < mTabItemsConfigurations.size(); i++) {
            addTabsToViewPager(getTabPosition(i));
        }

        mViewPager.setAdapter(mCustomFragmentPagerAdapter);
        // setupWithViewPager rebuilds the tabs from the adapter's page titles, so the displayed
        // titles come from getPageTitle.
        mTabLayoutView.setupWithViewPager(mViewPager);
        // The key path must resolve, because getAsString is called on the result directly.
        String selectedTabTextColor = Utils.getObjectForKeyPath(element, "data.customProperties.selectedTabTextColor").getAsString();

        int layoutDirection = getResources().getConfiguration().getLayoutDirection();
        // The strip is forced left-to-right because the order was already reversed. ViewPager
        // clamps setCurrentItem(count) to the last page, which with 3 entries is page 2 and holds
        // entry 0.
        if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            mTabLayoutView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            mViewPager.setCurrentItem(mCustomFragmentPagerAdapter.getCount());
            mTabItemsConfigurations = Utils.reverseJsonArray(mTabItemsConfigurations);
        }

        addTabsIcons(selectedTabTextColor, mTabItemsConfigurations);
    }

    /**
     * Mirrors the index in a right-to-left layout and leaves it unchanged otherwise; with 4
     * entries, 1 maps to 2 and 0 maps to 3. The mapping is its own inverse, so it converts in
     * either direction.
     */
    private int getTabPosition(int position) {
        int layoutDirection = getResources().getConfiguration().getLayoutDirection();
        return layoutDirection == View.LAYOUT_DIRECTION_RTL ? mTabItemsConfigurations.size() - position - 1 : position;
    }

    private void updateTabsClickState(boolean clickState) {
        // The first child of the TabLayout is taken as the strip with one view per tab; the
        // mirrored loop index still visits every child once.
        LinearLayout linearLayout = (LinearLayout) mTabLayoutView.getChildAt(0);
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            linearLayout.getChildAt(getTabPosition(i)).setEnabled(clickState);
        }
    }

    /**
     * withIndexes holds substructure indexes, which are mirrored to the visual positions of the
     * tab views.
     */
    private void changeTabsClickState(boolean clickState, List<Integer> withIndexes) {
        LinearLayout linearLayout = (LinearLayout) mTabLayoutView.getChildAt(0);
        for (Integer index : withIndexes) {
            linearLayout.getChildAt(getTabPosition(index)).setEnabled(clickState);
        }
    }

    /**
     * Takes a substructure index. A missing title stays null, and the entry's fragment and title
     * are appended to the adapter together.
     */
    private void addTabsToViewPager(int position) {
        String title = null;
        String id = null;

        Object customProperties = Utils.getObjectForKeyPath(mTabItemsConfigurations.get(position).getAsJsonObject(), "data.customProperties");
        JsonElement titleElement = null;
        JsonElement customID = null;
        if (customProperties != null) {
            titleElement = ((JsonElement) customProperties).getAsJsonObject().get("title");
            customID = ((JsonElement) customProperties).getAsJsonObject().get("id");
        }
        if (titleElement != null) {
            title = titleElement.getAsString();

        }
        if (customID != null) {
            id = customID.getAsString();
        }
        mTabLayoutView.addTab(mTabLayoutView.newTab().setText(title));
        mCustomFragmentPagerAdapter.addFragment(selectTabWithIndex(position), title);

        if (id != null) {
            ids.put(position, id);
        }
    }

    /**
     * The single instance that setJson attaches and that setSelectedIndex detaches and
     * re-attaches.
     */
    TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // ids is keyed by substructure index, so the visual position is mapped through
            // getTabPosition.
            String navigationTabEventID = ids.get(getTabPosition(tab.getPosition()));
            if (navigationTabEventID != null) {
                Utils.postToEventBus(new NavigationEvent(navigationTabEventID), RenderableTabsHeaderView.this);
            } else {
                LoggerManager.debug("onTabSelected: Id is null");
            }

            // Tracking reads trackingConfig from the selected fragment's own
            // data.customProperties, and runs only once that fragment has a render delegate.
            RenderableFragment renderableFragment = mTabs.get(getTabPosition(tab.getPosition()));
            if (renderableFragment != null && renderableFragment.getRenderDelegate() != null) {
                JsonObject clickTrackingConfig = (JsonObject) Utils.getObjectForKeyPath(renderableFragment.getJson(), String.format("%s.%s", "data", "customProperties"));
                Renderable.trackClickEvent(Utils.toMap(clickTrackingConfig), "trackingConfig");
            }

            refreshTab(tab);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            refreshTab(tab);
        }
    };

    //Add the tab icons on each title string
    private void addTabsIcons(String textColor, JsonArray substructure) {
        // In a right-to-left layout substructure is the reversed array, so index i lines up with
        // visual tab i and with adapter title i. Each entry must have data.customProperties.image.
        for (int i = 0; i < substructure.size(); i++) {

            String imageUrl = Utils.getObjectForKeyPath(substructure.get(i).getAsJsonObject(), "data.customProperties.image").getAsString();
            // Inflated without a parent, then installed as the tab's custom view, which holds its
            // icon and title.
            View customTabItemView = LayoutInflater.from(getContext()).inflate(R.layout.renderable_custom_tab_item, null);

            DynamicImageView customTabIcon = (DynamicImageView) customTabItemView.findViewById(R.id.tab_image);
            customTabIcon.setContent(imageUrl);

            DynamicTextView dynamicTabTitle = (DynamicTextView) customTabItemView.findViewById(R.id.tab_title);
            dynamicTabTitle.setContent(mCustomFragmentPagerAdapter.mTabNames.get(i));
            dynamicTabTitle.setTextColor(Utils.createColorSelector(textColor));
            mTabLayoutView.getTabAt(i).setCustomView(customTabItemView);
        }
    }

    /**
     * Takes the limit as text; non-numeric text is logged and the pager keeps its current limit.
     */
    public void setOffscreenPageLimit(String limit) {
        try {
            mViewPager.setOffscreenPageLimit(Integer.parseInt(limit));
        } catch (NumberFormatException e) {
            LoggerManager.debug("setOffscreenPageLimit %s", e);
        }
    }

    /**
     * Serves pages from the shared visual-order list; titles are kept in a parallel list, so index
     * i in both lists belongs to the same page.
     */
    class CustomFragmentPagerAdapter extends FragmentStatePagerAdapter {

        private List<RenderableFragment> mFragments;
        private List<String> mTabNames;

        public CustomFragmentPagerAdapter(FragmentManager fm, List<RenderableFragment> fragments) {
            super(fm);
            mFragments = fragments;
            mTabNames = new ArrayList<>();
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return Utils.getLocalizedString(mTabNames.get(position));
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        public void addFragment(RenderableFragment fragment, String title) {
            mFragments.add(fragment);
            mTabNames.add(title);
        }
    }

    //==================================================================================
    //      EventBus Subscribes on the events from Library
    //==================================================================================
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNitroEventReceived(NitroEvent event) {
        int currentTabPosition = 0;
        switch (event.getEventType()) {
            case "header_tab_navigation": {
                // Online, the extra data must be a Boolean: true targets getCount(), which
                // ViewPager clamps to the last page, and false targets page 0. Offline, the
                // current page is kept and nothing is set.
                currentTabPosition = Utils.isOnline() ? (Boolean)event.getExtraData() ? mCustomFragmentPagerAdapter.getCount() : 0 : mViewPager.getCurrentItem();
                if (Utils.isOnline()) {
                    mViewPager.setCurrentItem(currentTabPosition);
                }
                break;
            }
            // With no break, connectivity_change falls through to restricted_access and re-applies
            // the offline and restricted click states.
            case "connectivity_change": {
            }
            case "restricted_access": {
                checkRestrictedAccess();
                break;
            }
            case "download_cancel":
            case "download_finish":
            case "article_delete":
                // Refreshes the offline tab. Nothing is refreshed while mOfflineTabIndex is unset;
                // otherwise it must hold a number, because Integer.valueOf throws on non-numeric
                // text and nothing catches it here.
                if (mOfflineTabIndex != null) {
                    refreshTab(Integer.valueOf(mOfflineTabIndex));
                }
                break;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Events from the bus are delivered only while the view is attached; detaching unregisters
        // it.
        Utils.registerForEventBus(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Utils.unRegisterForEventBus(this);
    }

    @NonNull
    @Override
    public View getRefreshView() {
        return this;
    }
}
