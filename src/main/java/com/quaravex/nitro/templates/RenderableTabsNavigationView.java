/*
 * Builds a tab bar and a non-swipeable pager from a JSON structure whose substructure array lists
 * one item per tab, and keeps tab selection in step with NavigationEvents on the event bus. After
 * inflation finds the tab layout and pager, setJson hands the JSON to the render delegate and then
 * walks the substructure. Each item yields a tab, a RenderableFragment cached by position, an
 * optional navigation id and its custom properties. The pager adapter shares the fragment list
 * with this view and keeps titles in a parallel list. A user tap tracks the click and posts a
 * NavigationEvent with the tab's id, while an incoming NavigationEvent or logo click selects the
 * matching tab with the listener detached, so it does not post again.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quaravex.nitro.R;
import com.quaravex.nitro.interfaces.Refreshable;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.model.NavigationEvent;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RenderableTabsNavigationView extends RenderableLinearLayout implements Refreshable, Renderable {
    private static final String TAG = RenderableTabsNavigationView.class.getSimpleName();
    /**
     * Maps tab position to the navigation id from that item's customProperties; positions without
     * an id have no entry, so taps on them post no event.
     */
    private SparseArray<String> ids = new SparseArray<String>();
    /**
     * Position selected on a logo click; it stays null, and logo clicks do nothing, until
     * setHomeTabIndex receives an integer string.
     */
    private Integer mHomeTabIndex = null;
    private DynamicTabLayout mTabLayoutView = null;
    private CustomViewPager mViewPager = null;
    /**
     * Cache of fragments by tab position, filled by selectTabWithIndex so each position gets one
     * fragment.
     */
    private SparseArray<RenderableFragment> mTabs = new SparseArray<RenderableFragment>();
    /**
     * This same list object is handed to the adapter, so the adapter's addFragment grows this list
     * too.
     */
    private List<RenderableFragment> mFragments  = new ArrayList<>();
    /**
     * Holds each created tab's customProperties object, which may be null, by position;
     * trackTabClick reads it.
     */
    private HashMap<Integer, Object> tabCustomProperties = new HashMap<>();
    private CustomFragmentPagerAdapter mCustomFragmentPagerAdapter = null;
    /**
     * Runs for user or pager-driven selection only; setSelectedIndex detaches it while selecting
     * from code.
     */
    TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            String id = ids.get(tab.getPosition());
            // Tracking runs even when the tab has no id; only the event post depends on the id.
            trackTabClick(tab.getPosition());
            if (id != null) {
                Utils.postToEventBus(new NavigationEvent(id), RenderableTabsNavigationView.this);
            }
            else {
                Log.w(TAG, "onTabSelected: Id is null");
            }
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }
    };
    private JsonArray mTabItemsConfigurations = null;

    public RenderableTabsNavigationView(Context context) {
        super(context);
    }

    public RenderableTabsNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RenderableTabsNavigationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public View getEmptyView() {
        return findViewById(android.R.id.empty);
    }

    /**
     * Returns the cached fragment for index, or creates one from substructure item index; with
     * nothing cached and an index at or past the array's size it returns null. It reads the
     * substructure from the render delegate, so setJson must have stored the JSON first.
     */
    private RenderableFragment selectTabWithIndex(int index) {
        RenderableFragment renderableFragment = mTabs.get(index);
        JsonArray substructure = mRenderDelegate.getJson().get("substructure").getAsJsonArray();
        if (renderableFragment == null && substructure.size() > index) {
            JsonObject itemJson = mRenderDelegate.getJson().get("substructure").getAsJsonArray().get(index).getAsJsonObject();
            // get fragment structure
            String fragmentName = itemJson.has("name") ? itemJson.get("name").getAsString() : null;
            JsonObject customPropertiesObject =  (JsonObject) Utils.getObjectForKeyPath(itemJson, String.format("%s.%s", "data", "customProperties"));

            // Recorded only when the fragment is first created, and this map is all that
            // trackTabClick reads.
            tabCustomProperties.put(index, customPropertiesObject);

            JsonObject queryParams = null;
            // renderRequestQueryParam holds a JSON string, not an object: the string {"page":"2"}
            // is parsed into an object and passed on through Utils.toMap as query parameters;
            // without it the fragment gets null.
            if (customPropertiesObject != null && customPropertiesObject.has("renderRequestQueryParam")) {
                queryParams = new JsonParser().parse(customPropertiesObject.get("renderRequestQueryParam").getAsString()).getAsJsonObject();
            }
            renderableFragment = RenderableFragment.newInstance(getRootStructureName(), fragmentName, null, queryParams == null ? null : Utils.toMap(queryParams));

            // keep reference to the created fragment so that we don't create it twice!
            mTabs.put(index, renderableFragment);
        }
        return renderableFragment;
    }

    /**
     * Does nothing unless the tab's customProperties has trackingConfig; that value is read as a
     * string, turned into a map by Utils.toMap and sent through Renderable.trackPageEvent.
     */
    protected void trackTabClick(int position) {
        JsonObject customPropertiesTrackingParams = (JsonObject) tabCustomProperties.get(position);
        if(customPropertiesTrackingParams == null) {
            return;
        }
        JsonElement trackingConfigJsonElem = customPropertiesTrackingParams.get("trackingConfig");
        if(trackingConfigJsonElem == null) {
            return;
        }
        Renderable.trackPageEvent(this, Utils.toMap(trackingConfigJsonElem.getAsString()));
    }

    @Override
    protected void onFinishInflate() {
        // Must run before setJson, since setTabsFragments uses the tab layout, pager and adapter
        // created here; the context has to be a FragmentActivity or the cast throws
        // ClassCastException. Swiping stays off until setSwipable turns it on.
        super.onFinishInflate();
        initDynamicRenderer();
        mTabLayoutView = findViewById(R.id.tab_layout_container);
        mViewPager = findViewById(R.id.pager);
        mCustomFragmentPagerAdapter = new CustomFragmentPagerAdapter(
                ((FragmentActivity)(getContext())).getSupportFragmentManager(), mFragments);
        mTabLayoutView.addOnTabSelectedListener(onTabSelectedListener);
        mViewPager.setSwipeable(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNavigationEvent(NavigationEvent event) {
        // Turns the event's id back into a position through the ids map and selects it; this view
        // also receives the events that its own taps post.
        setSelectedIndex(Utils.keyOfValue(ids, event.getId()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActionBarLogoClickEvent(ActionBarLogoClickEvent event) {
        if(mHomeTabIndex != null) {
            setSelectedIndex(mHomeTabIndex);
        }
    }

    // selects the tab without notifying the tab selection listener
    private void setSelectedIndex(int index) {
        TabLayout.Tab tab = mTabLayoutView.getTabAt(index);

        if(mTabLayoutView != null) {
            // Detaching the listener keeps code-driven selection from tracking a click or posting
            // another NavigationEvent; it is re-added afterwards whether or not a tab exists at
            // index, and an index with no tab selects nothing.
            mTabLayoutView.removeOnTabSelectedListener(onTabSelectedListener);
            if(tab != null) {
                tab.select();
            }

            mTabLayoutView.addOnTabSelectedListener(onTabSelectedListener);
        }
    }

    /**
     * A non-numeric string is logged and ignored; "2" selects the third tab.
     */
    public void setSelectedIndex(String indexValue) {
        try {
            int index = Integer.parseInt(indexValue);
            setSelectedIndex(index);
        } catch (NumberFormatException nfe) {
            Log.w(TAG, "setSelectedIndex: failed to parse number");
        }
    }

    @Override
    public void setJson(Object json) {
        // The delegate must hold the JSON before setTabsFragments runs, because selectTabWithIndex
        // reads substructure from it.
        mRenderDelegate.setJson(json);
        JsonObject jsonObject  = (JsonObject) json;
        setTabsFragments(jsonObject);
    }

    public void setSwipable(String value) {
        // attempt to convert to a boolean value
        boolean swipable = Utils.getBooleanValue(value, false);

        // The parsed flag, with false as the default passed to Utils.getBooleanValue, turns pager
        // swiping on or off.
        mViewPager.setSwipeable(swipable);
    }

    @Override
    public void render(String structureName, RenderCallback renderCallback) {
        // Sets names and applies JSON values through the delegate; tabs and fragments were already
        // built by setJson.
        setRootStructureName(structureName);

        String mStructureName = getRenderDelegate().getJson().has("name") ? getRenderDelegate().getJson().get("name").getAsString() : null;
        setStructureName(mStructureName);
        getRenderDelegate().setValuesFromJson(getRenderDelegate().getJson());

        Utils.applyFont(mTabLayoutView, getResources().getString(R.string.CUSTOM_TAB_FONT));
    }


    /**
     * For item i, title and id come from its data.customProperties, and the tab, fragment and
     * title are added at the same index i, so positions line up across ids, mTabs and the adapter.
     */
    private void setTabsFragments(JsonObject jsonObject) {
        mTabItemsConfigurations = jsonObject.get("substructure").getAsJsonArray();
        for(int i = 0; i < mTabItemsConfigurations.size(); i++) {
            JsonElement customProperties = Utils.getObjectForKeyPath(mTabItemsConfigurations.get(i).getAsJsonObject(), "data.customProperties");
            JsonElement tabTitle = null;
            JsonElement tabId = null;

            if(customProperties != null) {
                tabTitle = customProperties.getAsJsonObject().get("title");
                tabId = customProperties.getAsJsonObject().get("id");

            }
            String title = tabTitle != null ? tabTitle.getAsString() : null;
            String id = tabId != null ? tabId.getAsString() : null;
            mTabLayoutView.addTab(mTabLayoutView.newTab().setText(title));

            mCustomFragmentPagerAdapter.addFragment(selectTabWithIndex(i), title);

            if(id != null) {
                ids.put(i, id);
            }
        }

        // The adapter is set only after every fragment is added; setupWithViewPager then fills the
        // tab layout from the adapter's page titles and links tab selection to the pager.
        mViewPager.setAdapter(mCustomFragmentPagerAdapter);
        mTabLayoutView.setupWithViewPager(mViewPager);

        // Custom tab views are built only when the root has selectedTabTextColor, and only after
        // setupWithViewPager so getTabAt(i) returns the tabs it created; each shows the item's
        // image URL and the adapter's title, coloured by Utils.createColorSelector.
        if(Utils.getObjectForKeyPath(jsonObject, "data.customProperties.selectedTabTextColor") != null) {

            String selectedTextColor = Utils.getObjectForKeyPath(jsonObject, "data.customProperties.selectedTabTextColor").getAsString();

            for(int i = 0; i < mTabItemsConfigurations.size(); i++) {
                JsonObject json = mTabItemsConfigurations.get(i).getAsJsonObject();
                String imageUrl = Utils.getObjectForKeyPath( json, "data.customProperties.image").getAsString();
                View customTabView = LayoutInflater.from(getContext()).inflate(R.layout.renderable_custom_tab_item, null);
                DynamicImageView tabImageView = customTabView.findViewById(R.id.tab_image);
                tabImageView.setContent(imageUrl);
                DynamicTextView tabTextView = customTabView.findViewById(R.id.tab_title);
                tabTextView.setContent(mCustomFragmentPagerAdapter.mTabNames.get(i));
                tabTextView.setTextColor(Utils.createColorSelector(selectedTextColor));
                mTabLayoutView.getTabAt(i).setCustomView(customTabView);
            }
        }
    }

    public void setTabGravity(String gravity) {
        if(!TextUtils.isEmpty(gravity)) {
            // The string is passed as a field name of TabLayout to Utils.getClassStaticFieldValue;
            // a null result leaves gravity unchanged, otherwise the value is cast to int.
            Object fieldValue = Utils.getClassStaticFieldValue(TabLayout.class, gravity);
            if(fieldValue != null) {
                mTabLayoutView.setTabGravity((int) fieldValue);
            }

        }
    }

    public void setTabMode(String tabMode) {
        if(!TextUtils.isEmpty(tabMode)) {
            // Same lookup as setTabGravity, applied to the tab mode.
            Object fieldValue = Utils.getClassStaticFieldValue(TabLayout.class, tabMode);
            if(fieldValue != null) {
                mTabLayoutView.setTabMode((int) fieldValue);
            }
        }
    }

    public void setTabPaddingLeft(String paddingStart) {
        if(!TextUtils.isEmpty(paddingStart)) {
            // Empty or null input is ignored; otherwise the parsed integer goes to
            // Utils.setPaddingStart as it is.
            Utils.setPaddingStart(mTabLayoutView, Integer.parseInt(paddingStart));
        }
    }

    public void setTabPaddingRight(String paddingEnd) {
        if(!TextUtils.isEmpty(paddingEnd)) {
            // Same handling as setTabPaddingLeft, for the end side.
            Utils.setPaddingEnd(mTabLayoutView, Integer.parseInt(paddingEnd));
        }
    }

    public void setTabBackgroundColor(String color) {
        try {
            // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB; an unparseable string
            // throws IllegalArgumentException, which is logged and leaves the colour as it was.
            int colorAsInt = Color.parseColor(color);
            mTabLayoutView.setBackgroundColor(colorAsInt);

        } catch (IllegalArgumentException e) {
            LoggerManager.warn(e, "Invalid Tab background color value");
        }
    }

    public void setTabRippleColor(String color) {
        try {
            int colorAsInt = Color.parseColor(color);
            // The single colour becomes a ColorStateList used for every state.
            mTabLayoutView.setTabRippleColor(ColorStateList.valueOf(colorAsInt));

        } catch (IllegalArgumentException e) {
            LoggerManager.warn(e, "Invalid Tab tabRippleColor color value");
        }
    }

    public void setOffscreenPageLimit(String limit) {
        try {
            // Non-numeric input is logged and the pager keeps its current limit.
            mViewPager.setOffscreenPageLimit(Integer.parseInt(limit));
        }
        catch (NumberFormatException ex) {
            LoggerManager.warn(ex, "offscreenPageLimit is not a valid int");
        }
    }

    public void setHomeTabIndex(String indexValue) {
        // Empty or non-integer input leaves the home index as it was.
        if(TextUtils.isEmpty(indexValue) || !Utils.isInteger(indexValue)) {
            return;
        }

        mHomeTabIndex = Integer.parseInt(indexValue);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the unregister in onDetachedFromWindow, so the subscriber methods receive
        // events only between attach and detach.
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

    /**
     * Pager adapter over the fragment list passed in, with titles in a parallel list; both grow
     * only through addFragment, which keeps position i of each list paired.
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
            String label = mTabNames.get(position);
            // The stored label can be null when an item has no title; it is passed through
            // Utils.getLocalizedString before display.
            return Utils.getLocalizedString(label);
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
}
