/*
 * A DrawerLayout whose content is rendered dynamically. Inflation creates the renderer, finds the
 * navigation view, and hooks a drawer listener plus a back-press callback into the hosting
 * activity. Rendering then looks up the toolbar and attaches a drawer toggle. Opening the drawer
 * enables the back callback and reports the checked menu item to analytics, and closing disables
 * it. A width attribute can size the navigation view as a fraction of the drawer's width after the
 * first layout.
 */
package com.quaravex.nitro.templates;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.interfaces.Refreshable;
import com.quaravex.nitro.interfaces.ReloadOnPropertyChangeHandler;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.rendering.DynamicRenderer;
import com.quaravex.nitro.tools.Property;
import com.quaravex.nitro.tools.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Renderable view that extends DrawerLayout
 */
public class RenderableNavigationDrawer extends DrawerLayout implements Renderable, Refreshable, ReloadOnPropertyChangeHandler {

    private static final String TAG = "RenderableNavigationDrawer";
    private Toolbar toolbar;
    private DynamicNavigationView navigationView;
    protected DynamicRenderer mRenderDelegate = null;
    /**
     * Property-to-integer map that is stored and returned as given; nothing in this class reads
     * it.
     */
    private HashMap<Property, Integer> mReloadChangeProperties;
    private boolean alwaysReload;

    /**
     * Zero means the navigation view keeps its own width.
     */
    private float navigationViewWidthPercents = 0;
    /**
     * Field initializers run after the DrawerLayout constructor, so the starting enabled state
     * reflects the start drawer at that moment. Afterwards the listener below keeps it in step
     * with opening and closing, so back closes the drawer only while it is open.
     */
    private OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(isDrawerOpen(GravityCompat.START)) {
        @Override
        public void handleOnBackPressed() {
            closeDrawer(GravityCompat.START);
        }
    };
    private DrawerListener drawerListener = new DrawerListener() {
        @Override
        public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

        }

        @Override
        public void onDrawerOpened(@NonNull View drawerView) {
            onBackPressedCallback.setEnabled(true);
            trackEventDrawerOpened();
        }

        @Override
        public void onDrawerClosed(@NonNull View drawerView) {
            onBackPressedCallback.setEnabled(false);
        }

        @Override
        public void onDrawerStateChanged(int newState) {

        }
    };

    /**
     * This code-only constructor skips attribute reading, so the width fraction stays zero.
     */
    public RenderableNavigationDrawer(@NonNull Context context) {
        super(context);
        _init();
    }

    public RenderableNavigationDrawer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        _init();
    }

    public RenderableNavigationDrawer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
        _init();
    }

    /**
     * Returns without tracking when the navigation view was not found or no menu item is checked;
     * otherwise the item's title is reported as the visit.
     */
    public void trackEventDrawerOpened() {
        if (navigationView == null) {
            return;
        }
        MenuItem item = Utils.getCheckedMenuItem(navigationView);
        if (item == null) {
            return;
        }
        NitroApplication.getInstance().getAnalyticsManager().trackMenuVisit(String.valueOf(item.getTitle()));
    }

    private void initAttrs(Context context, AttributeSet attributeSet) {
        // The TypedArray is recycled in finally, so it is released even if reading the float
        // throws.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.RenderableNavigationDrawer, 0, 0);

        try {
            setNavigationViewWidthPercents(typedArray.getFloat(R.styleable.RenderableNavigationDrawer_navigationViewWidthPercents, 0));
        } finally {
            typedArray.recycle();
        }
    }

    @Override
    public View getEmptyView() {
        return this.findViewById(android.R.id.empty);
    }

    @Override
    public View getRefreshView() {
        return this;
    }

    /**
     * The drawer has no refresh indicator, so calls are ignored.
     */
    @Override
    public void showRefreshView(boolean show) {
    }

    public void initDynamicRenderer(){
        mRenderDelegate = new DynamicRenderer(this, getContext());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initDynamicRenderer();
        // navigationView is null until this point, so setNavigationMenu, setNavigationMenuHeader
        // and the width listener all depend on inflation having finished.
        navigationView = findViewById(R.id.dynamic_navigation_view);
        addDrawerListener(drawerListener);

        // The back callback is registered only for an AppCompatActivity context and is tied to its
        // lifecycle; other contexts get no back handling from the drawer.
        if (getContext() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getContext();
            activity.getOnBackPressedDispatcher().addCallback(activity, onBackPressedCallback);
        }
    }

    private void setupNavigationButton() {
        Context context = getContext();
        if (context instanceof Activity) {
            ActionBarDrawerToggle toggle;
            if (toolbar != null) {
                // With a toolbar the toggle drives the toolbar's navigation icon; without one it
                // works through the activity's action bar. The two zeros are the open and close
                // description resources.
                toggle = new ActionBarDrawerToggle((Activity) context, this, toolbar, 0, 0);
            } else {
                toggle = new ActionBarDrawerToggle((Activity) context, this, 0, 0);
            }
            addDrawerListener(toggle);
            // syncState sets the indicator to match whether the drawer is currently open.
            toggle.syncState();
        }
    }

    public void setNavigationMenu(String menu) {
        navigationView.setMenuData(menu);
    }

    public void setNavigationMenuHeader(String headerUrl) {
        navigationView.setHeaderData(headerUrl);
    }

    @Override
    public void render(String url, RenderCallback callback) {
        // The toolbar is looked up after the delegate's render call, so a toolbar added by
        // rendering is found; a null result selects the toolbar-less toggle.
        getRenderDelegate().render(url, callback);
        toolbar = findViewById(R.id.toolbar);
        setupNavigationButton();
    }

    @Override
    public DynamicRenderer getRenderDelegate() {
        return mRenderDelegate;
    }

    @Override
    public boolean isAlwaysReload() {
        return alwaysReload;
    }

    @Override
    public void setAlwaysReload(String alwaysReload) {
        // Boolean.valueOf accepts "true" in any letter case; null or any other string gives false.
        this.alwaysReload = Boolean.valueOf(alwaysReload);
    }

    /**
     * Get the list of properties on whose change this widget should reset data and reload
     */
    public Map<Property, Integer> getReloadChangeProperties() {
        return mReloadChangeProperties;
    }

    /**
     * Set the list of properties on whose change this widget should reset data and reload
     */
    public void setReloadChangeProperties(HashMap<Property, Integer> properties) {
        mReloadChangeProperties = properties;
    }

    /*
     *  We should add our Renderable navigation menu as the first view
     *  of this DrawerLayout - it means that it should be index 0 in
     *  children list.
     */
    @Override
    public void addView(View child) {
        // Only this one-argument overload forces index 0; the other addView overloads keep their
        // normal placement.
        super.addView(child, 0);
    }

    public float getNavigationViewWidthPercents() {
        return navigationViewWidthPercents;
    }

    public void setNavigationViewWidthPercents(float navigationViewWidthPercents) {
        this.navigationViewWidthPercents = navigationViewWidthPercents;

        // The listener fires on the next global layout and removes itself, so the width is applied
        // once. For example, 0.8 on a 1080 px wide drawer gives 864 px, and the cast drops any
        // fraction.
        if (navigationViewWidthPercents != 0) {
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    navigationView.getLayoutParams().width = (int) (navigationViewWidthPercents * getWidth());
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    private void _init() {

    }
}
