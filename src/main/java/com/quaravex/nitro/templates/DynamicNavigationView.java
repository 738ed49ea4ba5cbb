/*
 * Builds a navigation drawer's header and menu at run time from JSON, and keeps item visibility
 * and enablement in step with subscription and sign-in state. setMenuData and setHeaderData parse
 * the JSON with Gson into the nested model classes below, then fill the NavigationView's Menu and
 * header views. Each created MenuItem is mapped to its model in the items map, which drives click
 * handling, event-bus selection and later updates. While the view is attached, it listens on the
 * event bus and observes the two settings properties; each change re-evaluates only the items
 * whose "dependsOn" rule names that setting.
 */
package com.quaravex.nitro.templates;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.model.NavigationEvent;
import com.quaravex.nitro.tools.CustomTypefaceSpan;
import com.quaravex.nitro.tools.Property;
import com.quaravex.nitro.tools.Utils;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

public class DynamicNavigationView extends NavigationView implements DynamicView {
    private static final String TAG = "DynamicNavigationView";

    /**
     * Dependency names matched by DependingProperty's pattern and passed to updateItems; the
     * switch in getPropertyValue compares against these exact strings.
     */
    private static final String SUBSCRIBED = "subscribed";
    private static final String SIGNED_IN = "signedIn";

    /**
     * Keyed by the MenuItem instances created in buildMenu, so two items with the same id string
     * still get separate entries; buildMenu rebuilds the map each time it runs.
     */
    private Map<MenuItem, DynamicNavigationMenuItem> items = new HashMap<>();

    public DynamicNavigationView(Context context) {
        super(context);
        _init();
    }

    public DynamicNavigationView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        _init();
    }

    public DynamicNavigationView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _init();
    }

    /**
     * Passing null removes the tint list, so each icon keeps its own colors unless a color filter
     * is set on it later, as buildMenu does.
     */
    private void _init() {
        // Will display the icons in their original colors
        this.setItemIconTintList(null);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The listener is set after inflation, so it replaces any listener set earlier; items not
        // found in the map return false and are not shown as selected.
        this.setNavigationItemSelectedListener(menuItem -> {
            DynamicNavigationMenuItem item = items.get(menuItem);
            if (item == null) {
                return false; // Won't display the selected state for this item
            }

            // An onClickEvent takes priority over the id, and a NavigationEvent is posted only
            // when there is no click event. The drawer then closes, which requires this view's
            // direct parent to be a DrawerLayout.
            String clickEvent = item.getOnClickEvent();
            if (clickEvent != null) {
                handleClickEvent(item, clickEvent);
            } else if (item.getId() != null) {
                Utils.postToEventBus(new NavigationEvent(item.getId()), this);
            } else {
                Log.w(TAG, "No handler for Drawer item click.");
            }

            ((DrawerLayout)this.getParent()).closeDrawer(GravityCompat.START);

            // to display the selected state for the item
            return true;
        });
    }

    private void handleClickEvent(DynamicNavigationMenuItem item, @NonNull String clickEvent) {
        Uri uri = Uri.parse(clickEvent);
        if (uri.getScheme() != null) { // clickEvent is an url
            // The item's data is copied first and "clickUrl" is put last, so a "clickUrl" key
            // inside the data is overwritten by the click event.
            Library.handleClick(getContext(), null, "clickUrl", new HashMap<String, Object>() {{
                if (item.getData() != null)
                    putAll(item.getData());
                put("clickUrl", clickEvent);
            }});
        } else // custom action
            Library.handleClick(getContext(), clickEvent, null, null);
    }

    @Override
    public void setContent(Object content) {}

    /**
     * Parse and build errors, including exceptions thrown by the header setup methods, are caught
     * here and only logged, so a bad header leaves the drawer without that header.
     */
    public void setHeaderData(Object data) {
        try {
            String json = data.toString();
            DynamicNavigationMenuHeader header = Utils.getGson().fromJson(json, DynamicNavigationMenuHeader.class);
            buildHeader(header);
        } catch (Exception e) {
            Log.e(TAG, "Error while building menu:", e);
        }
    }

    /**
     * Returns without adding anything when the type is missing or unknown, or when there is no
     * content.
     */
    private void buildHeader(DynamicNavigationMenuHeader header) {
        if (header == null) return;

        DynamicNavigationMenuHeader.HeaderType headerType = header.getType();
        if (headerType == null || header.getContent() == null) return;

        View headerView = null;
        RenderableWebView webView = null;

        // HTML and URL both inflate the same web view layout, which inflateHeaderView also adds as
        // a header; the content must be a JSON string primitive for getAsString.
        switch (headerType) {
            case HTML:
                webView = (RenderableWebView) inflateHeaderView(R.layout.renderable_web_view);
                webView.loadHtml(header.getContent().getAsString());
                // Software layering is applied to both web view cases.
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                break;
            case URL:
                webView = (RenderableWebView) inflateHeaderView(R.layout.renderable_web_view);
                webView.loadUrl(header.getContent().getAsString());
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                break;
            // The VIEW steps run in order: create and add the view, apply layout and reflected
            // properties, pass the data, then attach the click handler. Later steps read the view
            // returned by the first step.
            case VIEW:
                JsonObject objects = header.getContent().getAsJsonObject();
                if (objects == null) return;

                headerView = createHeaderView(objects);
                setupHeaderViewProperties(headerView, objects);
                setupHeaderViewData(headerView, objects);
                setupHeaderViewClick(headerView, objects);

                break;
        }
    }

    /**
     * Create the view to show. View is created either based on layoutName or className. In case of className, the view
     * is instantiated and added as a header view.
     *
     * @param objects JsonObject to read element from
     * @return the created view
     */
    private View createHeaderView(JsonObject objects) {
        // Returns null when neither key is present, when the layout name does not resolve
        // (resource id 0), or when the class cannot be instantiated.
        View view;

        // "layoutName" wins when both keys are present; inflateHeaderView both inflates the layout
        // and adds it to the header.
        JsonElement layoutName = objects.get("layoutName");
        if (layoutName != null) {
            String name = layoutName.getAsString();

            if (name == null)
                return null;

            Utils.getLayoutIdByName(name);
            int resourceId = Utils.getLayoutIdByName(name);

            if (resourceId == 0)
                return null;

            view = inflateHeaderView(resourceId);
        } else {
            JsonElement className = objects.get("className");
            if (className != null) {
                // The class name is resolved relative to this class's package and must have a
                // constructor that takes a single Context.
                Package pkg = this.getClass().getPackage();
                if (pkg == null)
                    return null;

                Class<?>[] argumentTypes = { Context.class };
                Object[] arguments = { getContext() };

                view = (View) Utils.createInstanceOfClassNamed(pkg.getName(), className.getAsString(), argumentTypes, arguments);

                if (view == null)
                    return null;

                // Views built by reflection are not attached by inflation, so they are added
                // explicitly here.
                addHeaderView(view);
            } else
                return null;
        }
        return view;
    }

    /**
     * The data can be passed to the view if it implements Renderable or DynamicView. For a Renderable, the data
     * is passed to setJson(data).
     *
     * @param view The view to add passing data
     * @param objects JsonObject to read element from
     */
    private void setupHeaderViewData(@Nullable View view, JsonObject objects) {
        // A missing "data" key gives null, which is passed on as is.
        JsonElement parameters = objects.get("data");

        // A null view, for example when createHeaderView failed, is neither type and reaches the
        // exception, which setHeaderData catches and logs.
        if (view instanceof Renderable)
            ((Renderable) view).setJson(parameters);
        else if (view instanceof DynamicView)
            DynamicView.setJsonData((DynamicView) view, parameters);
        else
            throw new IllegalArgumentException("Unsupported view type. View must be one of Renderable or DynamicView");
    }

    /**
     * Read all properties of the "viewProperties" and the propagate them to the newly created header view.
     *
     * @param view The view to set the properties
     * @param objects JsonObject to read element from
     */
    private void setupHeaderViewProperties(@Nullable View view, JsonObject objects) {
        JsonObject viewProperties = objects.getAsJsonObject("viewProperties");

        if (viewProperties == null || view == null)
            return;

        // Width and height are read from viewProperties and go through createLayoutParams.
        LinearLayout.LayoutParams lp = createLayoutParams(viewProperties.get("width"), viewProperties.get("height"));
        view.setLayoutParams(lp);

        // The same viewProperties object, including width and height, is then applied to the view
        // by reflection.
        Utils.setPropertiesWithReflection(view, viewProperties);
    }

    /**
     * Setup click event property for the header view by reading the clickProperties
     *
     * @param view The View to add the click event
     * @param objects The objects that contains all the necessary data
     */
    private void setupHeaderViewClick(@Nullable View view, JsonObject objects) {
        // Does nothing when there are no clickProperties, no onClickEvent string, or the string is
        // empty.
        final JsonObject clickProperties = objects.getAsJsonObject("clickProperties");

        if (clickProperties == null || view == null)
            return;

        JsonPrimitive onClickEvent = clickProperties.getAsJsonPrimitive("onClickEvent");
        if (onClickEvent == null)
            return;

        final String event = onClickEvent.getAsString();

        if (TextUtils.isEmpty(event))
            return;

        // The event string is captured once, so every click resolves the same action.
        view.setOnClickListener(v -> {
            Uri uri = Uri.parse(event);
            String scheme = uri.getScheme(); // Will be null if no scheme exists -- meaning it is a event
            // "close" in any letter case only closes the drawer and is checked before the scheme
            // test. Other strings without a scheme are named actions, and strings with a scheme
            // are handled as links.
            if (event.equalsIgnoreCase("close"))
                ((DrawerLayout)getParent()).closeDrawer(GravityCompat.START);
            else if (scheme == null)
                Library.handleClick(getContext(), event, null, null);
            else {
                // Every clickProperties entry, including onClickEvent itself, is copied into the
                // map, and "clickUrl" is then set to the event.
                Library.handleClick(getContext(), null, "clickUrl", new HashMap<String, Object>() {{
                    putAll(Utils.toMap(clickProperties));
                    put("clickUrl", event);
                }});
            }
        });
    }

    @NotNull
    private LinearLayout.LayoutParams createLayoutParams(JsonElement widthElement, JsonElement heightElement) {
        // -1 is the value of MATCH_PARENT, so a missing width or height fills the parent.
        int width = -1, height = -1;
        if (widthElement != null) {
            width = Integer.parseInt(widthElement.getAsString());

            // Only positive values are treated as dp and converted to pixels; zero and negative
            // values stay as given, so -2 (WRAP_CONTENT) passes through. Example: "48" becomes
            // dpToPx(48). A non-integer string makes parseInt throw NumberFormatException.
            if (width > 0)
                width = Utils.dpToPx(width);
        }

        if (heightElement != null) {
            height = Integer.parseInt(heightElement.getAsString());
            if (height > 0)
                height = Utils.dpToPx(height);
        }

        // START gravity aligns the header view to the start edge when it is narrower than the
        // drawer.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        lp.gravity = Gravity.START;
        return lp;
    }

    /**
     * Errors while parsing or building are caught and logged, so a failure partway through leaves
     * a partly filled menu.
     */
    public void setMenuData(Object data) {
        try {
            String json = data.toString();
            DynamicNavigationMenu menu = Utils.getGson().fromJson(json, DynamicNavigationMenu.class);
            buildMenu(menu);
        } catch (Exception e) {
            Log.e(TAG, "Error while building menu:", e);
        }
    }

    /**
     * Rebuilds the whole menu. A null model or missing groups list returns early and leaves the
     * current menu and map untouched.
     */
    private void buildMenu(DynamicNavigationMenu navigationMenu) {
        if (navigationMenu == null) {
            Log.w(TAG, "Menu data is null");
            return;
        }

        if (navigationMenu.getGroups() == null) {
            Log.w(TAG, "Menu.groups are null");
            return;
        }

        // The lookup map and the menu are reset here. Selection, update and event handling work
        // only on items registered in this map.
        items.clear();
        
        // menu.clear() runs before anything is added, so a repeated call replaces the menu instead
        // of appending to it.
        Menu menu = getMenu();
        menu.clear();
        // When the menu is spaced, this transparent drawable is the fallback for unresolved icon
        // names, so the icon area is still reserved and the titles stay aligned.
        Drawable transparent = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.transparent));
        for (int i = 0; i < navigationMenu.getGroups().size(); i++) {
            DynamicNavigationMenuGroup group = navigationMenu.getGroups().get(i);
            Menu parent = menu;

            // Groups with a blank or missing title add their items straight to the root menu.
            // Titled groups become submenus with an optional header icon.
            if (group.getTitle() != null && !group.getTitle().trim().isEmpty()) {
                parent = menu.addSubMenu(group.getTitle());
                Drawable icon = Utils.getDrawableByName(group.getIcon(), navigationMenu.isSpaced() ? transparent : null);
                if (icon != null)
                    ((SubMenu) parent).setHeaderIcon(icon);
            }

            // Each group must have a non-null items list.
            for (int j = 0; j < group.getItems().size(); j++) {
                DynamicNavigationMenuItem item = group.getItems().get(j);
                // The menu item id is the hash of the string id, so the string id must be
                // non-null. Two ids with equal hashes get the same numeric id, but the map keyed
                // by MenuItem still tells them apart.
                int id = item.getId().hashCode();

                SpannableString title = new SpannableString(Utils.getLocalizedString(item.getTitle()));

                // The item's font names a string resource holding an asset path; when that does
                // not resolve, the drawer's default font path resource is used.
                // Typeface.createFromAsset throws if the asset is missing.
                String fontPath = Utils.getStringResourceByName(item.getFont(), getResources().getString(R.string.navigation_drawer_item_font_path));
                Typeface font = Typeface.createFromAsset(getContext().getAssets(), fontPath);

                title.setSpan(new CustomTypefaceSpan("", font), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The group index i is the groupId, which is what setGroupCheckable uses below to
                // address this group's items.
                MenuItem menuItem = parent.add(i, id, 0, title);

                // Resolved icons are recolored with SRC_IN, so every drawn pixel takes the icon
                // color and only the icon's shape is kept.
                Drawable icon = Utils.getDrawableByName(item.getIcon(), navigationMenu.isSpaced() ? transparent : null);
                if (icon != null) {
                    icon.setColorFilter(getResources().getColor(R.color.icon_color) , PorterDuff.Mode.SRC_IN);
                    menuItem.setIcon(icon);
                }

                // Visibility and enablement are worked out here from their static value or
                // dependency. updateMenuItem recomputes them later when a setting changes.
                menuItem.setChecked(item.isChecked());
                
                boolean enabled = getPropertyValue(item.getEnabled());
                menuItem.setVisible(getPropertyValue(item.getVisible()));
                menuItem.setEnabled(enabled);

                items.put(menuItem, item);
            }

            // Called on the parent that received the items: the submenu for titled groups,
            // otherwise the root menu. The last argument makes checking exclusive within the
            // group.
            parent.setGroupCheckable(i, group.isCheckable(), true);
        }
    }

    /**
     * "true" (any case) gives true and "false" gives false. A dependsOn rule is then evaluated,
     * and any other string gives true.
     */
    private boolean getPropertyValue(DependingProperty dependingProperty) {
        if (dependingProperty.isTrue())
            return true;

        if (dependingProperty.isFalse())
            return false;

        // Stays true for a dependency name the switch does not cover, and for strings that match
        // no rule.
        boolean parsedValue = true;
        if (dependingProperty.dependsOn()) {
            // Example: "dependsOn: subscribed(42)" is true only if the active subscriptions map
            // has the key "42"; with no parameter the lookup key is null.
            switch (dependingProperty.getDependsOnValue()) {
                case SUBSCRIBED:
                    String subscriptionId = dependingProperty.getDependsOnValueParameter();
                    HashMap<String, HashMap<String, Object>> subscriptions = NitroApplication.getInstance().getSettingsManager().activeSubscriptions.value();
                    parsedValue = subscriptions != null && subscriptions.containsKey(subscriptionId);
                    break;
                case SIGNED_IN:
                    Boolean signedIn = NitroApplication.getInstance().getSettingsManager().signedIn.value();
                    // With no parameter, true is passed as the default, so "dependsOn: signedIn"
                    // is true when signed in and "dependsOn: signedIn(false)" is true when signed
                    // out.
                    boolean expectedValue = Utils.getBooleanValue(dependingProperty.getDependsOnValueParameter(), true);
                    parsedValue = expectedValue == signedIn;
                    break;
            }
        }

        return parsedValue;
    }

    /**
     * Delivered on the main thread, so the menu can be changed directly. Clicks that post a
     * NavigationEvent come back here and mark the item checked.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNavigationEvent(NavigationEvent event) {
        MenuItem item = findMenuItem(event.getId());
        if (item != null) // to display the selected state for the item
            item.setChecked(true);
    }

    /**
     * Linear search over the mapped items comparing string ids. With several items sharing an id,
     * whichever entry the HashMap iterates first is returned.
     */
    private MenuItem findMenuItem(String itemId) {
        if (itemId == null) return null;

        for (Map.Entry<MenuItem, DynamicNavigationMenuItem> entry : items.entrySet()) {
            if (itemId.equals(entry.getValue().getId()))
                return entry.getKey();
        }
        return null;
    }

    @SuppressLint("RestrictedApi")
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Utils.registerForEventBus(this);

        // INITIALIZED makes each observer run on registration as well as on change, so dependent
        // items are brought up to date as soon as the view is attached.
        EnumSet<Property.NotificationFlag> flags = EnumSet.of(Property.NotificationFlag.INITIALIZED, Property.NotificationFlag.CHANGED);
        NitroApplication.getInstance().getSettingsManager().activeSubscriptions.observe(this, flags, active -> updateItems(SUBSCRIBED));
        NitroApplication.getInstance().getSettingsManager().signedIn.observe(this, flags, signedIn -> updateItems(SIGNED_IN));
    }

    @SuppressLint("RestrictedApi")
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Utils.unRegisterForEventBus(this);
        // Observers are registered with this view as owner and removed with the same owner on
        // detach, matching the register/unregister pair on the event bus.
        NitroApplication.getInstance().getSettingsManager().activeSubscriptions.removeObserver(this);
        NitroApplication.getInstance().getSettingsManager().signedIn.removeObserver(this);
    }

    /**
     * Walks every mapped item for the setting that changed. Before buildMenu has run, the map is
     * empty and this does nothing.
     */
    private void updateItems(String dependency) {
        for (Map.Entry<MenuItem, DynamicNavigationMenuItem> entry : items.entrySet())
            updateMenuItem(entry.getKey(), entry.getValue(), dependency);
    }

    private void updateMenuItem(MenuItem menuItem, DynamicNavigationMenuItem item, String dependency) {
        DependingProperty visible = item.getVisible();
        // Only properties whose dependency name matches the changed setting (ignoring case) are
        // recomputed; static values and other dependencies are left as set.
        if (visible.dependsOn() && dependency.equalsIgnoreCase(visible.getDependsOnValue()))
            menuItem.setVisible(getPropertyValue(visible));

        DependingProperty enabled = item.getEnabled();
        if (enabled.dependsOn() && dependency.equalsIgnoreCase(enabled.getDependsOnValue()))
            menuItem.setEnabled(getPropertyValue(enabled));
    }

    /**
     * Root of the menu JSON: a spaced flag and an ordered list of groups, read in order by
     * buildMenu.
     */
    private static class DynamicNavigationMenu {
        @SerializedName("spaced")
        private boolean spaced;

        @SerializedName("groups")
        private List<DynamicNavigationMenuGroup> groups;

        public boolean isSpaced() {
            return spaced;
        }

        public void setSpaced(boolean spaced) {
            this.spaced = spaced;
        }

        public List<DynamicNavigationMenuGroup> getGroups() { return groups; }
    }

    private static class DynamicNavigationMenuGroup {

        @SerializedName("title")
        private String title;

        @SerializedName("checkable")
        private boolean checkable;

        @SerializedName("icon")
        private String icon;

        @SerializedName("items")
        private List<DynamicNavigationMenuItem> items;

        public String getTitle() {
            return title;
        }

        public String getIcon() {
            return icon;
        }

        public List<DynamicNavigationMenuItem> getItems() {
            return items;
        }

        public boolean isCheckable() {
            return checkable;
        }
    }

    /**
     * Gson model of one menu entry. "event" is parsed, but the click listener in this class reads
     * only onClickEvent and id.
     */
    private static class DynamicNavigationMenuItem {
        @SerializedName("id")
        private String id;

        @SerializedName("title")
        private String title;

        @SerializedName("icon")
        private String icon;

        @SerializedName("font")
        private String font;

        @SerializedName("checked")
        private boolean checked;

        /**
         * Initialized to "true" so a missing key leaves the item enabled; visible works the same
         * way.
         */
        @SerializedName("enabled")
        private String enabled = "true";
        private DependingProperty enabledParameter;

        @SerializedName("visible")
        private String visible = "true";
        private DependingProperty visibleParameter;

        @SerializedName("onClickEvent")
        private String onClickEvent;

        @SerializedName("event")
        private String event;

        @SerializedName("data")
        private Map<String, Object> data;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getIcon() {
            return icon;
        }

        public String getFont() {
            return font;
        }

        public boolean isChecked() {
            return checked;
        }

        public String getEvent() {
            return event;
        }

        /**
         * The DependingProperty is created on first access and cached, so the pattern is matched
         * only once per item.
         */
        public DependingProperty getEnabled() {
            if (enabledParameter == null)
                enabledParameter = new DependingProperty(enabled);

            return enabledParameter;
        }

        public DependingProperty getVisible() {
            if (visibleParameter == null)
                visibleParameter = new DependingProperty(visible);


            return visibleParameter;
        }

        public String getOnClickEvent() {
            return onClickEvent;
        }

        public Map<String, Object> getData() {
            return data;
        }
    }

    private static class DependingProperty {
        /**
         * Matches text such as "dependsOn: subscribed(42)" or "dependsOn:signedIn(true)". Group 1
         * is the setting name; group 2 is an optional number or true/false and is null when the
         * parentheses are absent.
         */
        private static final String REGEX_DEPENDS_ON = "dependsOn:\\s*(signedIn|subscribed)\\s*(?:\\(\\s*(\\d+|true|false)\\s*\\))?";
        private static final Pattern PATTERN_DEPENDS_ON = Pattern.compile(REGEX_DEPENDS_ON);

        private final String property;
        private final boolean dependsOn;

        private String value = null;
        private String parameter = null;

        /**
         * The string must be non-null, since Pattern.matcher throws on null.
         */
        private DependingProperty(String property) {
            this.property = property;

            Matcher matcher = PATTERN_DEPENDS_ON.matcher(property);

            // find() searches anywhere in the string, so surrounding text does not stop a match.
            // Group 1 always takes part in a match, so value is non-null whenever dependsOn is
            // true.
            dependsOn = matcher.find();
            if (dependsOn) {
                try {
                    value = matcher.group(1);
                } catch (IndexOutOfBoundsException ignored) {}
                try {
                    parameter = matcher.group(2);
                } catch (IndexOutOfBoundsException ignored) {}
            }
        }

        /**
         * Boolean.valueOf ignores case, so "TRUE" and "True" both count as true.
         */
        public boolean isTrue() {
            return Boolean.valueOf(property);
        }

        public boolean isFalse() {
            return "false".equalsIgnoreCase(property);
        }

        public boolean dependsOn() {
            return dependsOn;
        }

        public String getDependsOnValue() {
            return value;
        }

        public String getDependsOnValueParameter() {
            return parameter;
        }
    }

    private static class DynamicNavigationMenuHeader {

        @SerializedName("type")
        private String type;

        @SerializedName("content")
        private JsonElement content;

        public JsonElement getContent() {
            return content;
        }

        /**
         * Unknown or missing type strings give null, which buildHeader treats as "no header".
         */
        public HeaderType getType() {
            try {
                return HeaderType.from(type);
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }

        public enum HeaderType {
            HTML,
            URL,
            VIEW;

            /**
             * Matching ignores case, so "view" and "View" both give VIEW; a null or unknown string
             * returns null instead of throwing.
             */
            public static HeaderType from(String type) {
                for (HeaderType it : HeaderType.values()) {
                    if (it.name().equalsIgnoreCase(type))
                        return it;
                }
                return null;
            }
        }
    }
}
