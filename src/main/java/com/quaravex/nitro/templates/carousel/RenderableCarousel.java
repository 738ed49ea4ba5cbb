/*
 * Shows JSON items as swipeable pages with a page indicator, an optional title and an optional
 * action button. render() rebuilds the pager adapter, the indicator and the page-change listener,
 * then loads the delegate's JSON into mData, which the adapter reads back through getItemCount and
 * getItemAt. In infinite mode the total count comes from the server's result count, and
 * onPageSelected requests more entries over the "structure" API as the user nears the last loaded
 * page. A Timer posts page advances to the main thread while an autorotate interval is set, and it
 * is stopped and restarted with the activity. Setters that touch the pager, title or button need
 * onFinishInflate to have run first, and setBackBufferCount and the infinite branch of
 * setIsInfinite need the indicator and adapter that render() creates.
 */
package com.quaravex.nitro.templates.carousel;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.R;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.interfaces.Refreshable;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.rendering.DynamicRenderer;
import com.quaravex.nitro.templates.DynamicImageButton;
import com.quaravex.nitro.templates.DynamicTextView;
import com.quaravex.nitro.templates.RenderableConstraintLayout;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.Utils;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class for a renderable carousel UI element, showing its items in a paged view with a page indicator
 *
 * @see RenderableConstraintLayout
 */

public class RenderableCarousel extends RenderableConstraintLayout implements Renderable, Refreshable, ViewPagerDataSource {

    private RenderableCarouselViewPager mViewPager;
    private CarouselPagerAdapter adapter;
    /**
     * Pixel sizes kept so that each new adapter built in initViewPager receives them; they stay
     * null until a valid integer is set.
     */
    private Integer imageHeight, imageWidth;
    private boolean showShadow = true;
    /**
     * The {@link JsonArray} holding the representation of the selected data model
     */
    private JsonArray mData = new JsonArray();
    private boolean useCustomImages;
    /**
     * Value reported by getItemCount: the loaded size in normal mode, the server's "total" in
     * infinite mode, so it can exceed mData.size().
     */
    private Integer mFetchedDataTotalCount = 0;

    /**
     * Autorotation period in milliseconds as given to Timer.scheduleAtFixedRate; 0 means no timer
     * is started.
     */
    private long mAutorotateInterval = 0;
    private Timer mAutorotateTimer = null;

    /**
     * -1 means no back buffer has been set yet.
     */
    private int mBackBufferCount = -1;
    private boolean mIsInfinite = false;
    private PageIndicator pageIndicator;
    private DynamicTextView mTextViewTitle;
    private DynamicImageButton mButtonAction;
    private String mActionUrl = null;
    private String mActionButtonUrl = null;
    private PageIndicator.IndicatorType indicatorType;
    private String carouselRatio;
    /**
     * Kept so the next render can remove this listener before adding its replacement.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener;

    /**
     * Constructor
     *
     * @param context Context
     */
    public RenderableCarousel(Context context) {
        super(context);
        _init();
    }


    /**
     * Constructor
     *
     * @param context Context
     * @param attrs   AttributeSet
     */
    public RenderableCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init();
        // Reads the indicator type, defaulting to LINE, and an optional ratio string from the XML
        // attributes; the single-argument constructor leaves indicatorType null until
        // setIndicatorType is called.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RenderableCarousel, 0, 0);
        try {
            indicatorType = PageIndicator.IndicatorType.fromId(ta.getInt(R.styleable.RenderableCarousel_indicatorType, PageIndicator.IndicatorType.LINE.id));
            carouselRatio = ta.getString(R.styleable.RenderableCarousel_ratio);
        } finally {
            // The TypedArray is recycled in finally so it is released even if reading an attribute
            // throws.
            ta.recycle();
        }
    }

    @Override
    public DynamicRenderer getRenderDelegate() {
        return mRenderDelegate;
    }

    @Override
    public View getEmptyView() {
        return findViewById(android.R.id.empty);
    }

    /**
     * Private method for class initialisation
     */
    private void _init() {
        // A generated id is needed because setRatio addresses this view by getId() in the parent's
        // ConstraintSet.
        setId(ViewCompat.generateViewId());
    }

    /**
     * This method fetches additional data not present in the main JSON object.
     *
     * @param offset item index starting from where data needs to be fetched
     */
    private void fetchDataAt(final Integer offset) {

        // Adds the offset of the first missing item to the custom parameters of the "structure"
        // service.
        final HashMap<String, String> params = APIManager.getCustomParamsForService("structure", new HashMap<String, String>() {{
            put("offset", String.valueOf(offset));
        }});

        // The hosting activity is cast to Renderable to get the root structure name, so it must
        // implement that interface.
        final String params_url = Utils.getUniqueStructureUrl(((Renderable) getActivity(this)).getRootStructureName(), "fragment", getStructureId());
        APIManager.getInstance().performCall(
                "structure",
                "structure",
                (call, headers, body, error, statusCode) -> {
                    // Non-OK responses are dropped, and the gap stays until a later page selection
                    // asks again.
                    if (APIManager.ApiManagerCallback.isOK(statusCode)) {
                        JsonObject dataObject = (JsonObject) body;
                        addDataAt(offset, dataObject);
                    }
                },
                params_url, Boolean.TRUE, params
        );
    }

    /**
     * Method to append DataObject to the desired offset in the class field JsonArray
     *
     * @param offset   the offset at which the new dataObject should be: null values should be added if there's a gap
     * @param rootElem JsonObject containing data which should be added
     */
    private void addDataAt(Integer offset, JsonObject rootElem) {
        // A null body adds nothing.
        if (rootElem == null) return; // Quick fail

        // Get the desired node
        JsonArray entries = (JsonArray) Utils.getObjectForKeyPath(rootElem, String.format("%s.0.%s.%s", "substructure", "data", "entries"));

        // With an entries array the items go in at the requested offset; otherwise each
        // substructure's data object is appended at the end whatever the offset.
        if (entries != null)
            // Entries found: append them at the offset
            addDataAt(offset, entries);
        else {

            // Otherwise take the data object of each substructure
            int substructureCount = rootElem.getAsJsonArray("substructure").size();
            for (int i = 0; i < substructureCount; i++) {
                JsonObject data = (JsonObject) Utils.getObjectForKeyPath(rootElem, String.format("%s.%d.%s", "substructure", i, "data"));

                if (data != null) {
                    appendCustomPropertiesToData(data);
                    mData.add(data);
                }
            }
        }
    }

    /**
     * This method copies the id and title found in customProperties to the data object
     *
     * @param jsonObject object to which the values need to be appended
     */
    private void appendCustomPropertiesToData(@NonNull JsonObject jsonObject) {

        // Retrieve customProperties from  data object
        JsonElement customPropertiesElem = Utils.getObjectForKeyPath(jsonObject, "customProperties");

        // Data without customProperties is added unchanged.
        if (customPropertiesElem == null) return; // Not found, quick fail

        // Add values to data object to be retrieved for rendering
        // Id
        JsonElement idElem = Utils.getObjectForKeyPath(customPropertiesElem.getAsJsonObject(), "id");
        if (idElem != null) {
            // Embedded double-quote characters are stripped before the value is stored as a
            // top-level "id".
            String id = idElem.getAsString().replaceAll("\"", "");
            jsonObject.add("id", new JsonPrimitive(id));
        }

        // Title
        JsonElement titleElem = Utils.getObjectForKeyPath(customPropertiesElem.getAsJsonObject(), "title");
        if (titleElem != null) {
            // The same quote stripping applies to the title copied to the top level.
            String title = titleElem.getAsString().replaceAll("\"", "");
            jsonObject.add("title", new JsonPrimitive(title));
        }
    }

    /**
     * Method to append JsonArray to the desired offset in the class field JsonArray
     *
     * @param offset the offset at which the new array should be: null values will be added if there's a gap
     * @param array  JsonArray containing data which should be added
     */
    private void addDataAt(Integer offset, JsonArray array) {
        // Fills any gap with JsonNull placeholders, which getItemAt reports as null; e.g. size 3
        // and offset 5 adds two nulls, so the array lands at indices 5 onward.
        if (offset > this.mData.size()) {
            int gap = offset - mData.size();
            for (int i = 0; i < gap; i++)
                mData.add(new JsonNull());
        }
        // An offset below the current size adds nothing, so a repeated response for an already
        // loaded offset is ignored.
        if (offset == mData.size()) {
            for (int i = 0; i < array.size(); i++)
                mData.add(array.get(i));
        }
    }

    @Override
    public void render(final String rootStructureName, final RenderCallback callback) {
        // The parent render runs first; the ratio and a fresh pager setup follow before data is
        // loaded.
        super.render(rootStructureName, callback);
        setRatio();
        initViewPager();
        if (getJson() != null) {
            addDataAt(0, getJson());
            //noinspection unchecked
            HashMap<String, Integer> resultCount = Utils.getResultCount(getRenderDelegate().getJson());
            // In normal mode the count equals what was loaded, and the adapter is refreshed only
            // when something arrived.
            if (!mIsInfinite) {
                if (mData.size() > 0) {
                    mFetchedDataTotalCount = mData.size();
                    mViewPager.getAdapter().notifyDataSetChanged();
                }
            } else {
                // In infinite mode the back buffer equals the initial page count and the count
                // becomes the server's total, so onPageSelected can fetch the rest.
                setBackBufferCount(mData.size());
                mFetchedDataTotalCount = resultCount.get("total");
                mViewPager.getAdapter().notifyDataSetChanged();
            }
        }
        // With no items the empty view is shown and the pager and title are hidden.
        boolean hasData = mData != null && mData.size() > 0;
        showEmptyView(!hasData);
        showRefreshView(hasData);
    }

    /**
     * Applies a ConstraintLayout dimension ratio such as "16:9" to this view inside its parent;
     * null means no ratio.
     */
    private void setRatio() {
        if (carouselRatio == null) {
            return;
        }
        try {
            ConstraintLayout parent = (ConstraintLayout) getParent();
            final ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(parent);
            constraintSet.setDimensionRatio(getId(), carouselRatio);
            constraintSet.applyTo(parent);
        } catch (Exception e) {
            // A parent that is not a ConstraintLayout, or any other failure here, is logged and
            // the layout is left as it was.
            LoggerManager.error("Invalid carouselRatio: " + carouselRatio + ", e: " + e.getMessage());
        }
    }

    public void setCarouselRatio(String carouselRatio) {
        this.carouselRatio = carouselRatio;
    }

    public void setUseCustomImages(String property) {
        // The string is interpreted by Utils.isTrue; it takes effect on the next adapter built by
        // render.
        this.useCustomImages = Utils.isTrue(property);
    }

    @Override
    public void setJson(final Object dataModel) {
        getRenderDelegate().setJson(dataModel);
    }

    public void setAutoRotating(long interval) {
        this.mAutorotateInterval = interval;
        // A positive interval replaces any running timer through initTimer.
        if (mAutorotateInterval > 0) {
            initTimer();
        }
    }

    public void setScrollDuration(String attribute) {
        // A non-numeric attribute throws NumberFormatException.
        int duration = Integer.valueOf(attribute);
        mViewPager.setScrollDuration(duration);
    }

    public void setAutoRotating(String interval) {
        setAutoRotating(Long.valueOf(interval));
    }

    public void setShowShadow(String property) {
        // Boolean.valueOf yields true only for "true", ignoring case; any other string disables
        // the shadow.
        this.showShadow = Boolean.valueOf(property);
    }

    private void initTimer() {
        if (mAutorotateInterval == 0)
            return;

        // Any previous timer is cancelled so at most one timer from this view keeps running.
        if (mAutorotateTimer != null)
            cancelTimer();

        mAutorotateTimer = new Timer();
        mAutorotateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's own thread, so the page change is posted to
                // the main looper where views may be touched.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                // Asks the indicator to move one page past the pager's current item.
                mainHandler.post(() -> pageIndicator.setCurrentItem(mViewPager.getCurrentItem() + 1));
            }
        }, mAutorotateInterval, mAutorotateInterval);
    }

    private void cancelTimer() {
        if (mAutorotateTimer == null)
            return;

        // A cancelled Timer cannot be rescheduled, so the reference is cleared and initTimer
        // creates a new one.
        mAutorotateTimer.cancel();
        mAutorotateTimer = null;
    }

    @Override
    public void onPauseActivity() {
        // Stops autorotation while the activity is paused; resume restarts it only when an
        // interval is set.
        cancelTimer();
    }

    @Override
    public void onResumeActivity() {
        initTimer();
    }

    public void setBackBufferCount(int count) {
        this.mBackBufferCount = count;
        pageIndicator.setInfinity(true);
        // The indicator is given two pages more than the buffer; e.g. a count of 5 gives 7 pages,
        // and its position is reset to 0.
        pageIndicator.setInfinityPagesAmount(count + 2);
        pageIndicator.setCurrentItem(0);
    }

    public void setBackBufferCount(String count) {
        setBackBufferCount(Integer.valueOf(count));
    }

    public int getBackBufferCount() {
        return mBackBufferCount;
    }

    public void setIsInfinite(boolean isInfinite) {
        this.mIsInfinite = isInfinite;
        mViewPager.setIsInfinite(isInfinite);

        if (mIsInfinite) {
            //noinspection unchecked
            mFetchedDataTotalCount = Utils.getResultCount(getRenderDelegate().getJson()).get("total");
            CarouselPagerAdapter adapter = (CarouselPagerAdapter) mViewPager.getAdapter();
            adapter.notifyDataSetChanged();
            adapter.setIsInfinite(mIsInfinite);

            // The back buffer is set to the number of items already loaded.
            setBackBufferCount(mData.size());
            // Tags the view as an infinite carousel.
            setViewTag("infiniteViewCarousel");
        }
        if (mBackBufferCount == -1 && mIsInfinite) {
            setBackBufferCount(mData.size() > 0 ? mData.size() : 5);
        }
    }

    public void setIsInfinite(String isInfinite) {
        setIsInfinite(Utils.isTrue(isInfinite));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Looks up the child views of the inflated layout; the action button stays hidden until
        // setButtonClickUrl gets a URL.
        mViewPager = findViewById(R.id.view_pager);
        mButtonAction = findViewById(R.id.button_action);
        mButtonAction.setVisibility(GONE);
        mButtonAction.setOnClickListener(v ->
                Library.handleClick(getContext(), this, "buttonClickUrl", new HashMap<String, Object>() {{

                    // The click payload is built at click time from the current JSON: the first
                    // substructure's data.id, the localized title, and the buttonClickUrl and
                    // clickUrlParams found under data.customProperties.
                    JsonObject dataModel = getJson().getAsJsonObject();

                    if (dataModel.has("substructure")
                            && dataModel.get("substructure")
                            .getAsJsonArray().size() > 0) {
                        put("id", Utils.getObjectForKeyPath(Utils.toMap(dataModel.get("substructure").getAsJsonArray().get(0).getAsJsonObject()), "data.id"));
                    }
                    JsonObject customProperties = (JsonObject) Utils.getObjectForKeyPath(dataModel,
                            String.format("%s.%s", "data", "customProperties"));

                    if (customProperties != null && customProperties.has("title"))
                        put("title", Utils.getLocalizedString(customProperties.get("title").getAsString()));

                    if (customProperties != null && customProperties.has("buttonClickUrl"))
                        put("buttonClickUrl", customProperties.get("buttonClickUrl").getAsString());
                    if (customProperties != null && customProperties.has("clickUrlParams"))
                        put("clickUrlParams", customProperties.get("clickUrlParams").getAsString());
                    }})
        );
        mTextViewTitle = findViewById(R.id.text_view_title);
    }

    private void initViewPager() {
        mViewPager.setPageMargin(20);
        mViewPager.setBackgroundColor(getResources().getColor(R.color.carousel_background_color));
        // Each render replaces the adapter, so image sizes and the custom-image flag must be set
        // before render or through setters that also update this adapter.
        adapter = new CarouselPagerAdapter(getContext(), this, mIsInfinite);
        adapter.setImageHeight(imageHeight);
        adapter.setImageWidth(imageWidth);
        adapter.setUseCustomImages(useCustomImages);
        mViewPager.setAdapter(adapter);

        if (!showShadow) {
            mTextViewTitle.setBackgroundResource(0);
        }

        if (!mIsInfinite) {
            // Normal mode starts at 500, the middle of a 0–999 position range, so the user can
            // swipe either way before reaching an end.
            mViewPager.setCurrentItem(500);
        }

        addPageIndicator();
        // A render of the same view replaces the listener of the earlier render.
        mViewPager.removeOnPageChangeListener(mPageChangeListener);
        mViewPager.addOnPageChangeListener(mPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }


            @Override
            public void onPageSelected(int position) {
                if (mIsInfinite) {
                    // When the selected page reaches the last loaded index and fewer items than
                    // the total are loaded, the next batch is requested at the current size; e.g.
                    // 10 loaded of 30, position 9 fetches offset 10.
                    if (mData.size() - 1 <= position && mData.size() < mFetchedDataTotalCount) {
                        fetchDataAt(mData.size());
                    }
                }
                if (mIsInfinite) {
                    int currentItem = mViewPager.getCurrentItem();

                    // Positions more than the back buffer behind the current page are locked away;
                    // e.g. buffer 5 and current item 12 with minimum 0 raises the minimum to 7.
                    if (currentItem - mBackBufferCount > pageIndicator.getMinimumPosition()) {
                        int shift = currentItem - mBackBufferCount;
                        mViewPager.setMinimumPosition(shift);
                        pageIndicator.setMinimumPosition(shift);
                    }
                } else {
                    // Jump back into the looping range when one of its ends is reached
                    if (position == 0) {
                        pageIndicator.setCurrentItem(500);
                    }
                    if (position == 999) {
                        // At the upper end it jumps to the copy of the last real item; e.g. 4 real
                        // items gives 503.
                        pageIndicator.setCurrentItem(500 + adapter.getRealCount() - 1);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // Any scroll state change restarts the timer, so after a swipe a full interval
                // passes before the next automatic advance.
                initTimer();
            }
        });
    }

    private void addPageIndicator() {
        // A render of the same view replaces the indicator of the earlier render.
        if (pageIndicator != null) removeView((View) pageIndicator);
        // Builds the indicator for the current indicatorType, binds it to the pager and adds it as
        // a child view.
        pageIndicator = PageIndicator.getPageIndicator(indicatorType, getContext());
        pageIndicator.setViewPager(mViewPager);
        addView((View) pageIndicator);
    }

    @Override
    public void showRefreshView(boolean show) {
        int visibilityValue = Utils.getVisibilityValue(show);
        // Only the pager and title are toggled; the indicator and action button keep their
        // visibility.
        mViewPager.setVisibility(visibilityValue);
        mTextViewTitle.setVisibility(visibilityValue);
    }

    @Override
    public int getItemCount() {
        return mFetchedDataTotalCount;
    }

    @Override
    public JsonObject getItemAt(int index) {
        // Out-of-range indices, including those below the server total that are not yet loaded,
        // return null, as do JsonNull gap placeholders.
        if (index < 0 || index >= mData.size()) {
            return null;
        }
        JsonElement jsonElement = mData.get(index);
        if (jsonElement instanceof JsonNull) {
            return null;
        }
        return jsonElement.getAsJsonObject();

    }

    public void setTitle(String title) {
        mTextViewTitle.setText(Utils.getLocalizedString(title));
    }

    public void setIndicatorType(String indicatorType) {
        try {
            // Names are matched to the enum constants after upper-casing; an unknown name is
            // logged and the previous type is kept.
            this.indicatorType = PageIndicator.IndicatorType.valueOf(indicatorType.toUpperCase());
        } catch (IllegalArgumentException e) {
            LoggerManager.error("Invalid indicator type: " + indicatorType + ", e: " + e.getMessage());
        }
    }

    @Override
    public void setClickUrl(String action) {
        this.mActionUrl = action;
    }

    @Override
    public String getClickUrl() {
        return mActionUrl;
    }

    public void setButtonClickUrl(String action) {
        this.mActionButtonUrl = action;
        // A URL shows the button and start-aligns the title; null hides the button and centers the
        // title.
        mButtonAction.setVisibility(action != null ? VISIBLE : GONE);
        if (action != null) {
            mTextViewTitle.setGravity(Gravity.START);
        } else {
            mTextViewTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        }
    }

    public String getButtonClickUrl() {
        return mActionButtonUrl;
    }

    @Override
    public String getItemClickUrl() {
        // Item clicks use the same URL as the carousel's own click.
        return getClickUrl();
    }

    public void setIcon(String icon) {
        mButtonAction.setImageResource(Utils.getDrawableResByName(icon));
    }

    public void setImageWidth(String width) {
        if (Utils.isInteger(width)) {
            // The value is taken in dp and converted to pixels; non-integer strings are ignored.
            int widthInPixels = Utils.dpToPx(Integer.parseInt(width));
            if (adapter != null) {
                adapter.setImageWidth(widthInPixels);
            }
            this.imageWidth = widthInPixels;
        }
    }


    public void setImageHeight(String height) {
        if (Utils.isInteger(height)) {
            int heightInPixels = Utils.dpToPx(Integer.parseInt(height));
            if (adapter != null) {
                adapter.setImageHeight(heightInPixels);
            }
            this.imageHeight = heightInPixels;
        }
    }

    private void setPageIndicatorCount(int realCount) {
    }

    @NonNull
    @Override
    public View getRefreshView() {
        // The carousel itself serves as the refresh view.
        return this;
    }
}
