/*
 * Wraps a RecyclerView and a progress bar, both found by id after inflation, and fills the list
 * from structure JSON or from a local data provider. setJson builds CellItems and stamps the
 * view's own settings into each item's data map. It then shows them through the adapter, or shows
 * an empty state instead. Clicks are debounced and tracked, then handed to Library.handleClick.
 * Scroll callbacks drive paging: fetchItems requests the next slice from the structure service,
 * and the callback appends the new items. mLastOffset, mLastFetchResultSize, mNumberOfAllItems and
 * mPaginationInProgress carry paging state between these steps. onFinishInflate must run before
 * any setter that touches mRecyclerView or mAdapter. Spacing and padding setters only take effect
 * if called before onFinishRender.
 */
package com.quaravex.nitro.templates;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.interfaces.Refreshable;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.rendering.DynamicRenderer;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.Utils;
import com.quaravex.nitro.tutorial.EnableTutorialEvent;
import com.quaravex.nitro.tutorial.RecyclerViewIdleEvent;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

public class RenderableRecyclerView extends RelativeLayout implements Renderable, Refreshable, OnCellClickListener {

	/**
	 * Prefix that appendExtraData strips from custom property keys. The strip is case-sensitive,
	 * while the key filter ignores case.
	 */
	private static final String CELL = "cell";
	/**
	 * These three constants are compared against mOrientation after Utils.camelCaseToSnakeCase in
	 * applyOrientation.
	 */
	public static final String ORIENTATION_HORIZONTAL = "horizontal";
	public static final String ORIENTATION_VERTICAL = "vertical";
	public static final String ORIENTATION_SENSOR = "sensor";
	/**
	 * When non-empty, copied into each item's data under "sections" by addSectionsVisibility.
	 */
	private String sections = "";
	/**
	 * Key under "data" where getDefaultCellItems looks for the entry array. The default reads
	 * "data.entries".
	 */
	protected String mPathToEntries = "entries";
	/**
	 * When true, getDefaultCellItems rewrites each entry's "imageUrl" template into a concrete
	 * "image" URL.
	 */
	private boolean mUseDefaultImageSize = true;

	/**
	 * Set just before fetchItems and cleared in the pagination callback. While true,
	 * shouldFetchNextPage refuses to start another request.
	 */
	protected boolean mPaginationInProgress;
	/**
	 * Stays null until onFinishInflate, so setters that use it must not run before inflation.
	 */
	protected RecyclerView mRecyclerView = null;
	/**
	 * Defaults to this view, so onClick handles cell clicks unless setOnClickListener replaces it.
	 * createAdapter passes it on to the adapter.
	 */
	protected OnCellClickListener mListener = this;

	protected RenderableRecyclerViewAdapter mAdapter = null;
	private ProgressBar mProgressBar;
	/**
	 * Number of items already loaded, sent as the "offset" of the next page. setJson sets it to
	 * the first batch's size (header cell included). Each successful page adds its own size.
	 */
	protected int mLastOffset;
	/**
	 * Size of the most recent batch. When count-based paging is off, another page is requested
	 * only while this is at least getPageSize().
	 */
	protected int mLastFetchResultSize;
	private boolean mUseNumberOfAllItems = true;
	/**
	 * Total item count, taken from the response's "total" result count or from the local
	 * provider's size. Used as the upper bound for count-based paging.
	 */
	private int mNumberOfAllItems;

	// region padding members
	private int mPadding = 0;
	/**
	 * Per-side paddings in px. Zero means unset, and getPadding then falls back to mPadding.
	 */
	private int mPaddingLeft = 0;
	private int mPaddingRight = 0;
	private int mPaddingTop = 0;
	private int mPaddingBottom = 0;
	/**
	 * Null means the property was never given, and addCardUseCompatPadding then writes nothing
	 * into item data.
	 */
	private Boolean mCardUseCompatPadding = null;
	//endregion

	private boolean mClipToPadding = true;

	/**
	 * The first/last background and padding fields are only read in onFinishRender, where they
	 * build the BackgroundItemDecoration.
	 */
	private Drawable mFirstItemBackground;
	private int mFirstItemPaddingTop;
	private Drawable mLastItemBackground;
	private int mLastItemPaddingBottom;

	/**
	 * Per-view override of the image suffix. When null, getImageFileFormat falls back to client
	 * config.
	 */
	private String imageFileFormat = null;

	private boolean mPaginationEnabled = true;
	/**
	 * Passed to GridSpacingItemDecoration in initSpacing.
	 */
	private boolean mIncludeEdge = true;
	/**
	 * Elapsed-realtime timestamp of the last accepted click, used for the one-second debounce in
	 * onClick.
	 */
	private long mLastClickTime = 0;
	/**
	 * Highlighting is only switched on in the adapter when this is true and no local provider is
	 * set.
	 */
	private boolean hasHighlightedItem;

	/**
	 * The constructors only pass through to RelativeLayout. Children, adapter and renderer are
	 * wired later, in onFinishInflate.
	 */
	public RenderableRecyclerView(Context context) {
		super(context);
	}

	public RenderableRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RenderableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Clears the in-flight flag, the offset and the total. mLastFetchResultSize keeps its value.
	 */
	protected void resetPaginationState() {
		mPaginationInProgress = false;
		mLastOffset = 0;
		mNumberOfAllItems = 0;
	}

	/**
	 * Overload taking an OnCellClickListener, not View.OnClickListener. It needs mRecyclerView and
	 * its adapter to exist, so it must only run after onFinishInflate.
	 */
	public void setOnClickListener(OnCellClickListener listener) {
		mListener = listener;
		((RenderableRecyclerViewAdapter) mRecyclerView.getAdapter()).setOnClickListener(listener);
	}

	/**
	 * Resolves the click URL, asks the application manager whether the item may be clicked, then
	 * delegates to Library.handleClick. After that it fires whichever tracking configs the item
	 * carries. Returning early on a missing URL or a non-clickable item also skips all tracking.
	 */
	@Override
	public void onClick(View view, RenderableRecyclerViewAdapter.CellItem item) {
		// Clicks within 1000 ms of the last accepted click are dropped. The timestamp only moves
		// on an accepted click. With an accepted click at 5000 ms, a click at 5600 is ignored and
		// one at 6000 is accepted.
		if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
			return;
		}
		mLastClickTime = SystemClock.elapsedRealtime();
		// A clickUrl in the custom properties wins over the one in data. It is also copied into
		// data, because Library.handleClick is told to read the "clickUrl" key of the data map.
		String clickUrl = (String) Utils.getObjectForKeyPath(item.getCustomProperties(), "clickUrl");
		if (TextUtils.isEmpty(clickUrl)) {
			clickUrl = (String) Utils.getObjectForKeyPath(item.getData(), "clickUrl");
		}
		else {
			item.getData().put("clickUrl", clickUrl);
		}
		if (TextUtils.isEmpty(clickUrl)) {
			return;
		}
		boolean isClickable = NitroApplication.getInstance().getApplicationManager().isItemClickable(item.getData(), getContext());
		if (!isClickable) {
			return;
		}
		Library.handleClick(getContext(), view, "clickUrl", item.getData());

		if (item.getData().containsKey("trackingConfig")) {
			// trackingConfig is stringified and parsed back into a map before tracking.
			Renderable.track(Utils.toMap(String.valueOf(item.getData().get("trackingConfig"))));
		}

		if (item.getData().containsKey("eventTrackingConfig")) {
			Renderable.trackClickEvent(item.getData(), "eventTrackingConfig");
		}

		// clickTrackingConfig may arrive already as a HashMap or in string form; the string form
		// is parsed with Utils.toMap.
		if (item.getData().containsKey("customProperties")) {
			HashMap<String, Object> customProperties = item.getCustomProperties();
			if ((customProperties != null) && customProperties.containsKey("clickTrackingConfig")) {
				Object clickTrackingConfig = customProperties.get("clickTrackingConfig");
				if (clickTrackingConfig instanceof HashMap) {
					Renderable.track((HashMap<String, Object>) clickTrackingConfig);
				}
				else {
					Renderable.track(Utils.toMap(String.valueOf(clickTrackingConfig)));
				}
			}
		}

		if (item.getData().containsKey("trackingEventTitle")) {
			Renderable.trackPageCategory(item.getData(), String.valueOf(item.getData().get("trackingEventTitle")));
		}
	}

	/**
	 * Replaced every time applyOrientation runs. Its concrete type decides which branches the
	 * scroll listener and visibility helpers take.
	 */
	private RecyclerView.LayoutManager mLayoutManager;
	/**
	 * Column count for the vertical layout. On a tablet, initVerticalLayoutManager overwrites it
	 * with mTabletSpanCount.
	 */
	private int mColumnCount = 1;

	private int mTabletSpanCount = 1;

	private String mOrientation = null;
	private int mSpacing = 0;
	private int mHorizontalSpacing = 0;
	private int mVerticalSpacing = 0;
	/**
	 * Passed to GridSpacingItemDecoration as a count.
	 */
	private int mSkipSpacingStart = 0;

	/**
	 * On a tablet, mColumnCount is replaced permanently by mTabletSpanCount. One column gives a
	 * LinearLayoutManager and registers the scroll listener. More columns give a GridLayoutManager
	 * without that listener, so paging and idle events only come from the single-column list.
	 */
	private void initVerticalLayoutManager() {
		mColumnCount = Utils.isTablet() ? mTabletSpanCount : mColumnCount;
		if (mColumnCount <= 1) {
			mLayoutManager = new LinearLayoutManager(getContext());
			mRecyclerView.addOnScrollListener(mRecyclerViewOnScrollListener);
		}
		else {
			mLayoutManager = new GridLayoutManager(getContext(), mColumnCount);
		}

		mRecyclerView.setLayoutManager(mLayoutManager);

		if (mProgressBar == null) {
			return;
		}

		// Copies of the current params keep width and height. The rules place the list above the
		// progress bar, which is pinned to the bottom centre.
		RelativeLayout.LayoutParams rvLp = new RelativeLayout.LayoutParams(mRecyclerView.getLayoutParams());
		RelativeLayout.LayoutParams pbLp = new RelativeLayout.LayoutParams(mProgressBar.getLayoutParams());

		rvLp.addRule(RelativeLayout.ABOVE, R.id.progress_bar);

		pbLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		pbLp.addRule(RelativeLayout.CENTER_HORIZONTAL);

		mRecyclerView.setLayoutParams(rvLp);
		mProgressBar.setLayoutParams(pbLp);
	}

	/**
	 * Always a horizontal GridLayoutManager, with mTabletSpanCount rows on a tablet and one row
	 * otherwise. No scroll listener is added here. The progress bar sits at the end edge,
	 * vertically centred, with its margins zeroed.
	 */
	private void initHorizontalLayoutManager() {
		int spanCount = Utils.isTablet() ? mTabletSpanCount : 1;
		mLayoutManager = new GridLayoutManager(getContext(), spanCount, RecyclerView.HORIZONTAL, false);

		mRecyclerView.setLayoutManager(mLayoutManager);

		if (mProgressBar == null) {
			return;
		}
		RelativeLayout.LayoutParams rvLp = new RelativeLayout.LayoutParams(mRecyclerView.getLayoutParams());
		RelativeLayout.LayoutParams pbLp = new RelativeLayout.LayoutParams(mProgressBar.getLayoutParams());

		rvLp.addRule(RelativeLayout.START_OF, R.id.progress_bar);
		rvLp.addRule(RelativeLayout.CENTER_VERTICAL);

		pbLp.addRule(RelativeLayout.ALIGN_PARENT_END);
		pbLp.addRule(RelativeLayout.CENTER_VERTICAL);
		pbLp.setMargins(0, 0, 0, 0);

		mRecyclerView.setLayoutParams(rvLp);
		mProgressBar.setLayoutParams(pbLp);
	}

	/**
	 * Reads the screen orientation once, when called. Portrait gives the vertical layout; anything
	 * else gives the horizontal one.
	 */
	private void initSensorOrientation() {
		int orientation = Utils.getScreenOrientation();
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			initVerticalLayoutManager();
		}
		else {
			initHorizontalLayoutManager();
		}
	}

	/**
	 * Applies the values gathered by the spacing and padding setters, so those setters must run
	 * before this. The item decoration is added only if some spacing is positive. Each side falls
	 * back to mPadding when zero: mPadding 16 px with mPaddingTop 8 px gives top 8 and the other
	 * sides 16. Left and right are applied as start and end.
	 */
	private void initSpacing() {
		if (hasSpacing()) {
			mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(mColumnCount, getVerticalSpacing(), getHorizontalSpacing(), mIncludeEdge, mSkipSpacingStart));
		}
		int paddingLeft = getPadding(mPaddingLeft, mPadding);
		int paddingRight = getPadding(mPaddingRight, mPadding);
		int paddingTop = getPadding(mPaddingTop, mPadding);
		int paddingBottom =getPadding(mPaddingBottom, mPadding);
		mRecyclerView.setPaddingRelative(paddingLeft, paddingTop, paddingRight, paddingBottom);
		mRecyclerView.setClipToPadding(mClipToPadding);
	}

	/**
	 * An explicit vertical spacing wins. Otherwise the general spacing is used as is, while the
	 * horizontal fallback doubles it.
	 */
	private int getVerticalSpacing() {
		return mVerticalSpacing > 0 ? mVerticalSpacing : mSpacing;
	}

	/**
	 * The string overloads parse with Integer.parseInt, so a non-numeric value throws
	 * NumberFormatException.
	 */
	public void setVerticalSpacing(String spacing) {
		setVerticalSpacing(Integer.parseInt(spacing));
	}

	public void setVerticalSpacing(int spacing) {
		this.mVerticalSpacing = Utils.dpToPx(spacing);
	}

	public void setSkipSpacingStart(String count) {
		setSkipSpacingStart(Integer.parseInt(count));
	}

	public void setSkipSpacingStart(int count) {
		this.mSkipSpacingStart = count;
	}

	/**
	 * Expects "start,end" style values, passed to EdgeItemsDecoration without dp conversion. A
	 * missing or non-numeric part stays 0 after a logged warning: "8" gives (8, 0) and "8,x" also
	 * gives (8, 0).
	 */
	public void setListMargin(String spacing) {
		String[] split = spacing.split(",");
		int[] values = new int[2];
		for (int i = 0; i < split.length; i++) {
			try {
				values[i] = Integer.parseInt(split[i]);
			} catch (NumberFormatException e) {
				LoggerManager.warn(e.getMessage());
			}
		}
		mRecyclerView.addItemDecoration(new EdgeItemsDecoration(values[0], values[1]));
	}

	/**
	 * Only the first EdgeItemsDecoration value is set; the second is 0.
	 */
	protected void initListMargins(int margins) {
		mRecyclerView.addItemDecoration(new EdgeItemsDecoration(margins, 0));
	}

	private OnScrolledListener onScrolledListener;

	public void setOnScrolledListener(OnScrolledListener onScrolledListener) {
		this.onScrolledListener = onScrolledListener;
	}

	/**
	 * Builds one CellItem per map, all using the same mCellTypeName template, which must be set
	 * beforehand. Each map gets the view-level fields stamped in before the items go to setValues.
	 * Null data is ignored.
	 */
	public void setData(ArrayList<HashMap<String, Object>> data) {
		if (data == null) {
			return;
		}
		if (TextUtils.isEmpty(mCellTypeName)) {
			LoggerManager.error("Cell type must be defined on setting data only");
			return;
		}

		ArrayList<RenderableRecyclerViewAdapter.CellItem> items = new ArrayList<>();
		for (HashMap<String, Object> itemData : data) {
			RenderableRecyclerViewAdapter.CellItem cellItem = new RenderableRecyclerViewAdapter.CellItem(getContext(), itemData, mCellTypeName);
			addStructureCustomScheme(cellItem.getData());
			addClickUrl(cellItem.getData());
			addHasBack(cellItem.getData());
			addStructureQueryParams(cellItem.getData());
			addSectionsVisibility(cellItem.getData());
			addCardUseCompatPadding(cellItem.getData());
			items.add(cellItem);
		}
		setValues(items);
	}

	/**
	 * Recomputes highlighting and marks any expanded item before the adapter receives the items.
	 */
	public void setValues(ArrayList<RenderableRecyclerViewAdapter.CellItem> values) {
		mAdapter.setHighlightedViewEnabled(hasHighlightedItem && getLocalProvider() == null);
		setExpandedItem(values);
		mAdapter.addValues(values);
	}

	/**
	 * Reads "expandItemPosition" from the hosting activity's extras. The value must be a valid
	 * index into items. For position 2 of 5, item 2 is expanded and items 2 and 1 get bottom
	 * separators. Position 0 marks only itself, and the last position skips its own separator.
	 */
	public void setExpandedItem(ArrayList<RenderableRecyclerViewAdapter.CellItem> items) {
		String value = (String) Utils.getValue(Utils.getExtrasData(getActivity(this)), "expandItemPosition", null);
		if (TextUtils.isEmpty(value)) {
			return;
		}
		int position = Integer.parseInt(value);
		items.get(position).setExpanded(1);
		if (position < items.size() - 1) {
			items.get(Integer.parseInt(value)).setBottomSeparatorVisible(true);
		}
		if (position >  0) {
			items.get(Integer.parseInt(value) - 1).setBottomSeparatorVisible(true);
		}
	}

	/**
	 * The delegate stores and applies the JSON before the null check, so a null still reaches the
	 * delegate. Both offset and last-fetch size start at the first batch's size, so the first page
	 * request continues right after it.
	 */
	@Override
	public void setJson(Object obj) {
		getRenderDelegate().setJson(obj);
		getRenderDelegate().setValuesFromJson(getRenderDelegate().getJson());
		if (obj == null) {
			return;
		}
		JsonObject jsonObject = getRenderDelegate().getJson();
		ArrayList<RenderableRecyclerViewAdapter.CellItem> items = buildItems(jsonObject);
		mLastOffset = items.size();
		mLastFetchResultSize = items.size();
		handleEmptyView(items);
	}

	/**
	 * A local provider replaces the JSON source entirely, and in that case the total comes from
	 * the provider's size. Extra data, including the header cell, is applied in both cases, and
	 * the final count is reported to analytics.
	 */
	protected ArrayList<RenderableRecyclerViewAdapter.CellItem> buildItems(JsonObject jsonObject) {
		ArrayList<RenderableRecyclerViewAdapter.CellItem> items;
		final String localProvider = getLocalProvider();
		if (localProvider != null) {
			items = getLocalValues(localProvider);
		}
		else {
			setNumberOfAllItems(jsonObject);
			items = getCellItems(jsonObject);
		}

		appendExtraData(jsonObject, items, true);

		NitroApplication.getInstance().getAnalyticsManager().trackListItemsNumber(localProvider, items.size());
		return items;
	}

	/**
	 * The total is set to the number of built items, so count-based paging finds nothing more to
	 * fetch for local data.
	 */
	protected ArrayList<RenderableRecyclerViewAdapter.CellItem> getLocalValues(@NonNull String localProvider) {
		List<HashMap<String, Object>> data = NitroApplication.getInstance().getApplicationManager().fetchLocalData(localProvider);
		ArrayList<RenderableRecyclerViewAdapter.CellItem> items = getCellItems(data);
		mNumberOfAllItems = items.size();
		return items;
	}

	/**
	 * Takes the "total" entry of the result count that Utils.getResultCount reads from the
	 * response.
	 */
	protected void setNumberOfAllItems(JsonObject jsonObject) {
		HashMap<String, Integer> resultsCount = Utils.getResultCount(jsonObject);
		mNumberOfAllItems = resultsCount.get("total");
	}

	/**
	 * Items with no template name or no data are skipped. Only four view-level fields are stamped
	 * in; sections and card padding are not added on this path.
	 */
	@NonNull
	private ArrayList<RenderableRecyclerViewAdapter.CellItem> getCellItems(List<HashMap<String, Object>> data) {
		ArrayList<RenderableRecyclerViewAdapter.CellItem> items = new ArrayList<>();
		if (data != null && data.size() > 0) {
			for (HashMap<String, Object> itemData : data) {
				String templateName = getCellTemplateName(itemData);
				if (TextUtils.isEmpty(templateName)) {
					continue;
				}
				RenderableRecyclerViewAdapter.CellItem cellItem = new RenderableRecyclerViewAdapter.CellItem(getContext(), itemData, templateName);
				if (!cellItem.hasData()) {
					continue;
				}
				addStructureCustomScheme(cellItem.getData());
				addClickUrl(cellItem.getData());
				addHasBack(cellItem.getData());
				addStructureQueryParams(cellItem.getData());
				items.add(cellItem);
			}
		}
		return items;
	}

	/**
	 * A non-empty mCellTypeName always wins. The application manager's per-item choice is only
	 * used when it is unset.
	 */
	@Nullable
	private String getCellTemplateName(HashMap<String, Object> itemData) {
		String templateName = NitroApplication.getInstance().getApplicationManager().getListCellTypeName(itemData, mCellTypeName);
		if (!TextUtils.isEmpty(mCellTypeName)) {
			templateName = mCellTypeName;
		}
		return templateName;
	}

	/**
	 * Walks the "substructure" array, which must be present. A child without "template" is
	 * expanded into default cells. A child whose template the delegate cannot resolve is skipped
	 * with a warning. An empty array makes the whole object one default-cell source.
	 */
	@NonNull
	protected ArrayList<RenderableRecyclerViewAdapter.CellItem> getCellItems(JsonObject jsonObject) {
		JsonArray entries = jsonObject.get("substructure").getAsJsonArray();
		ArrayList<RenderableRecyclerViewAdapter.CellItem> items = new ArrayList<>();
		if (entries != null && entries.size() > 0) {
			for (JsonElement substructure: entries) {
				JsonObject jCell = (JsonObject) substructure;
				JsonObject customProperties = (JsonObject) Utils.getObjectForKeyPath(jCell, "data.customProperties");
				if (!jCell.has("template")) {
					items.addAll(getDefaultCellItems(jCell, Utils.toMap(customProperties, false)));
					continue;
				}

				String templateName = getRenderDelegate().getInternalTemplateName(jCell.get("template").getAsString());
				if (templateName == null) {
					LoggerManager.warn("Template for cell '" + jCell.get("template").getAsString() + " not found");
					continue;
				}
				HashMap<String, Object> data;
				// A child with its own non-empty substructure keeps the whole child JSON under
				// "json". Otherwise its custom properties are flattened into string values.
				if (jCell.get("substructure") != null && jCell.get("substructure").getAsJsonArray().size() > 0) {
					data = new HashMap<String, Object>() {
						{
							put("json", substructure);
						}
					};
				}
				else {
					data = new HashMap<>();
					if (customProperties != null) {
						for (String key : customProperties.keySet()) {
							// getAsString requires every custom property here to be a primitive
							// JSON value.
							data.put(key, customProperties.get(key).getAsString());
						}
					}
				}
				RenderableRecyclerViewAdapter.CellItem cellItem = new RenderableRecyclerViewAdapter.CellItem(getContext(), data, templateName);
				cellItem.setCustomProperties(Utils.toMap(customProperties, false));

				if (!cellItem.hasData()) {
					continue;
				}
				// View-level values are only filled in when the cell does not already define them,
				// so a cell's own clickUrl, hasBack, query params, structureref or navArgs win.
				if (!cellItem.getData().containsKey("clickUrl")) {
					addClickUrl(cellItem.getData());
				}
				if (!cellItem.getData().containsKey("hasBack")) {
					addHasBack(cellItem.getData());
				}
				if (!cellItem.getData().containsKey("structureQueryParams")) {
					addStructureQueryParams(cellItem.getData());
				}
				if (!cellItem.getData().containsKey("structureref")) {
					addStructureCustomScheme(cellItem.getData());
				}
				if (!cellItem.getData().containsKey("navArgs")) {
					addNavArgs(cellItem.getData());
				}
				// Unlike the fields above, card compat padding overwrites any value the cell
				// already has.
				addCardUseCompatPadding(cellItem.getData());
				items.add(cellItem);
			}
		}
		else {
			JsonObject data = (JsonObject) Utils.getObjectForKeyPath(jsonObject, "data.customProperties");
			items.addAll(getDefaultCellItems(jsonObject, Utils.toMap(data, false)));
		}
		return items;
	}

	/**
	 * addHeader is true on the first load and false for later pages. So only the first batch gets
	 * a header cell, and it is inserted at index 0 of the same list.
	 */
	protected void appendExtraData(JsonObject jsonObject, ArrayList<RenderableRecyclerViewAdapter.CellItem> items, boolean addHeader) {
		if (addHeader) {
			JsonElement cellHeaderElement = Utils.getObjectForKeyPath(jsonObject, "data.customProperties.cellHeader");
			if ((items.size() > 0) && (cellHeaderElement != null)) {
				JsonElement headerData = Utils.getObjectForKeyPath(jsonObject, "data.customProperties.headerData");
				items.add(0, new RenderableRecyclerViewAdapter.CellItem(getContext(), Utils.toMap(headerData.getAsString()), cellHeaderElement.getAsString()));
			}
		}
		// zebraStyle only needs to be present; its value is ignored and every item gets true.
		JsonElement zebraStyle = Utils.getObjectForKeyPath(jsonObject, "data.customProperties.zebraStyle");
		if (zebraStyle != null) {
			for (RenderableRecyclerViewAdapter.CellItem item : items) {
				if (item.getData() != null) {
					item.getData().put("zebraStyle", true);
				}
			}
		}
		// Every custom property whose key starts with "cell", ignoring case, is applied to each
		// item. It is set on the item by reflection and added to the data under a lower-camel name
		// unless already present. "cellTextColor" becomes "TextColor" for reflection and
		// "textColor" in data.
		JsonElement customPropertiesElement = Utils.getObjectForKeyPath(jsonObject, "data.customProperties");
		if (customPropertiesElement != null) {
			HashMap<String, String> customProperties = Utils.toMap((JsonObject) customPropertiesElement);
			HashMap<String, Object> cellPropertiesData = null;
			// cellPropertyReflectionEnabled defaults to true. When false, the prefixed properties
			// are still applied per item, but no map is collected for the adapter.
			boolean allowCellPropertyReflection = Utils.getBooleanValue(customProperties.get("cellPropertyReflectionEnabled"), true);
			for (RenderableRecyclerViewAdapter.CellItem item : items) {
				if (item.getData() == null) {
					continue;
				}
				for (Map.Entry<String, String> propertyEntry : customProperties.entrySet()) {
					if (!propertyEntry.getKey().toLowerCase().startsWith("cell")) {
						continue;
					}

					String propertyName = propertyEntry.getKey().replace(CELL, "");
					String propertyValue = propertyEntry.getValue();
					if (allowCellPropertyReflection) {
						if (cellPropertiesData == null) {
							cellPropertiesData = new HashMap<>();
						}
						cellPropertiesData.put(propertyName, propertyValue);
					}
					Utils.setPropertyWithReflection(item, propertyName, propertyValue, String.class);
					String cellPropertyName = propertyName.substring(0, 1).toLowerCase() + propertyName.substring(1);
					if (!item.getData().containsKey(cellPropertyName)) {
						item.getData().put(cellPropertyName, propertyValue);
					}
				}
			}
			// The adapter receives the collected map only once, while its own is still null. Later
			// pages do not replace it.
			if (allowCellPropertyReflection && mAdapter.getCellCustomProperties() == null) {
				mAdapter.setCellCustomProperties(cellPropertiesData);
			}
		}
	}

	/**
	 * Pages are only appended when the adapter already holds items; an empty list is left
	 * untouched.
	 */
	protected void appendItems(ArrayList<RenderableRecyclerViewAdapter.CellItem> items) {
		if (items == null || items.isEmpty()) {
			return;
		}
		if (mAdapter.getItemCount() <= 0) {
			return;
		}

		mAdapter.addValues(items, true);
	}

	/**
	 * A ConstraintLayout empty view is shown or hidden and its tvEmpty text set. A DynamicTextView
	 * only gets its text, and its visibility is left alone. Any other view type is ignored.
	 */
	@Override
	public void showEmptyView(boolean visible) {
		View emptyView = getEmptyView();
		if (emptyView instanceof ConstraintLayout) {
			emptyView.setVisibility(Utils.getVisibilityValue(visible));

			DynamicTextView tvEmpty = emptyView.findViewById(R.id.tvEmpty);
			tvEmpty.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.no_data_found));
		}
		else if (emptyView instanceof DynamicTextView) {
			DynamicTextView tvEmpty = (DynamicTextView) emptyView;
			tvEmpty.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.no_data_found));
		}
	}

	/**
	 * A list counts as empty when it has no items or its first item carries an "errorCode". If the
	 * parent is Renderable and the JSON names an emptyStructure, the parent loads that URL
	 * instead, and the empty and list views are left unchanged. Otherwise the two views are
	 * toggled against each other.
	 */
	protected void handleEmptyView(ArrayList<RenderableRecyclerViewAdapter.CellItem> items) {
		boolean shouldShowEmptyView = false;
		if (isCellItemsEmpty(items)) {
			shouldShowEmptyView = true;
		}
		else {
			setValues(items);
		}
		JsonObject json = getRenderDelegate().getJson();

		JsonElement emptyStructureElement = Utils.getObjectForKeyPath(json, String.format("%s.%s.%s", "data", "customProperties", "emptyStructure"));
		String emptyStructure = emptyStructureElement != null ? emptyStructureElement.getAsString() : null;

		if (shouldShowEmptyView && (getParent() instanceof Renderable) && !TextUtils.isEmpty(emptyStructure)) {
			Renderable renderableParent = (Renderable) getParent();
			renderableParent.getRenderDelegate().refreshWithURL(emptyStructure, true, true, response -> {
			});
		}
		else {
			showEmptyView(shouldShowEmptyView);
			showRefreshView(!shouldShowEmptyView);
		}
	}

	private boolean isCellItemsEmpty(ArrayList<RenderableRecyclerViewAdapter.CellItem> items) {
		if (items.isEmpty()) {
			return true;
		}
		HashMap<String, Object> cellData = items.get(0).getData();
		return cellData != null && cellData.containsKey("errorCode");
	}

	/**
	 * Expands the array at "data.<mPathToEntries>" into one cell per entry. If that array is
	 * absent, the whole "data" object becomes a single cell. Every map gets the same view-level
	 * fields, and all cells share the given custom properties.
	 */
	private ArrayList<RenderableRecyclerViewAdapter.CellItem> getDefaultCellItems(JsonObject jCell, HashMap<String, Object> customsProperties) {
		ArrayList<RenderableRecyclerViewAdapter.CellItem> items = new ArrayList<>();
		String imageWidth = null;
		String imageHeight = null;

		if (customsProperties != null && mUseDefaultImageSize) {
			imageWidth = (String) customsProperties.get("imageWidth");
			imageHeight = (String) customsProperties.get("imageHeight");
		}
		int position = 0;
		JsonArray entries = (JsonArray) Utils.getObjectForKeyPath(jCell, String.format("%s.%s", "data", mPathToEntries));
		if (entries != null) {
			for (JsonElement entry : entries) {
				JsonObject jEntry = (JsonObject) entry;
				HashMap<String, Object> data = Utils.toMap(jEntry);
				if (data == null) {
					continue;
				}
				if (data.containsKey("imageUrl") && mUseDefaultImageSize) {
					String imageUrl = String.format("http:%s", String.valueOf(data.get("imageUrl"))
							.replace("{width}", imageWidth != null ? imageWidth : "" + getResources().getDimensionPixelSize(R.dimen.default_icon_size))
							.replace("{height}", imageHeight != null ? imageHeight : "" + getResources().getDimensionPixelSize(R.dimen.default_icon_size))
							.replace("{suffix}", getImageFileFormat()));

					data.put("image", imageUrl);
					data.remove("imageUrl");
				}
				// Positions count every entry that produced a map, including entries later skipped
				// for lacking a template.
				data.put("position", position++);
				addStructureCustomScheme(data);
				addClickUrl(data);
				addHasBack(data);
				addStructureQueryParams(data);
				addSectionsVisibility(data);
				addCardUseCompatPadding(data);
				addNavArgs(data);

				String templateName = getCellTemplateName(data);

				if (!TextUtils.isEmpty(templateName)) {
					RenderableRecyclerViewAdapter.CellItem cellItem = new RenderableRecyclerViewAdapter.CellItem(getContext(), data, templateName);
					cellItem.setCustomProperties(customsProperties);
					items.add(cellItem);
				}

			}
		}
		else {
			// This single-cell path does not check the template name before building the item.
			HashMap<String, Object> data = Utils.toMap((JsonObject) Utils.getObjectForKeyPath(jCell, "data"));
			addStructureCustomScheme(data);
			addClickUrl(data);
			addHasBack(data);
			addStructureQueryParams(data);
			addSectionsVisibility(data);
			addCardUseCompatPadding(data);
			addNavArgs(data);
			RenderableRecyclerViewAdapter.CellItem cellItem = new RenderableRecyclerViewAdapter.CellItem(getContext(), data, getCellTemplateName(data));
			cellItem.setCustomProperties(customsProperties);
			items.add(cellItem);
		}
		return items;
	}

	/**
	 * The client config is queried on every call, even when an override is set.
	 */
	@NotNull
	private String getImageFileFormat() {
		String defaultImageFormat = NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("imageFileFormat", "jpeg");
		return imageFileFormat != null ? imageFileFormat : defaultImageFormat;
	}

	public void setImageFileFormat(String imageFileFormat) {
		this.imageFileFormat = imageFileFormat;
	}

	/**
	 * When set, it forces one template for every item in all build paths, and setData requires it.
	 */
	private String mCellTypeName = null;
	public void setCellType(String cellType) {
		this.mCellTypeName = cellType;
	}

	/**
	 * Only a false value changes anything; it removes the item animator. True leaves the current
	 * one in place.
	 */
	public void setAnimateLayoutChanges(String animate) {
		if (!Utils.getBooleanValue(animate, true)) {
			mRecyclerView.setItemAnimator(null);
		}
	}

	public void setSnapEnabled(String snapEnabled) {
		if (Utils.isTrue(snapEnabled)) {
			LinearSnapHelper helper = new LinearSnapHelper();
			helper.attachToRecyclerView(mRecyclerView);
		}
	}

	private DynamicRenderer mRenderDelegate = null;

	/**
	 * Neither the URL nor the callback is used; rendering only finishes the setup.
	 */
	@Override
	public void render(String url, RenderCallback callback) {
		onFinishRender();
	}

	protected BackgroundItemDecoration mBackgroundItemDecoration;
	/**
	 * Runs after the setters have been applied: it installs spacing, padding and the background
	 * decoration. mBackgroundItemDecoration keeps a reference to that decoration so paging can
	 * take it off and put it back.
	 */
	@Override
	public void onFinishRender() {
		initSpacing();
		mBackgroundItemDecoration = new BackgroundItemDecoration(mFirstItemBackground, mFirstItemPaddingTop, mLastItemBackground, mLastItemPaddingBottom);
		mRecyclerView.addItemDecoration(mBackgroundItemDecoration);
	}

	/**
	 * The add* helpers each copy one view-level value into an item's data map, and only when that
	 * value is set.
	 */
	private void addStructureQueryParams(HashMap<String, Object> data) {
		if ((getStructureQueryParams() != null) && !getStructureQueryParams().isEmpty()) {
			data.put("structureQueryParams", getStructureQueryParams());
		}
	}

	private void addStructureCustomScheme(HashMap<String, Object> data) {
		if (!TextUtils.isEmpty(getStructureCustomScheme())) {
			data.put("structureref", getStructureCustomScheme());
		}
	}

	private void addHasBack(HashMap<String, Object> data) {
		if (!TextUtils.isEmpty(getHasBack())) {
			data.put("hasBack", getHasBack());
		}
	}

	private void addClickUrl(HashMap<String, Object> data) {
		if (!TextUtils.isEmpty(getClickUrl())) {
			data.put("clickUrl", getClickUrl());
		}
	}

	/**
	 * navArgs are read from the delegate's current JSON on every call and parsed from their string
	 * form into a map.
	 */
	private void addNavArgs(HashMap<String, Object> data) {
		JsonElement navArgs = Utils.getObjectForKeyPath(getRenderDelegate().getJson(), "data.customProperties.navArgs");
		if (navArgs == null) {
			return;
		}
		data.put("navArgs", Utils.toMap(navArgs.getAsString()));
	}

	private void addSectionsVisibility(HashMap<String, Object> data) {
		if (!TextUtils.isEmpty(sections)) {
			data.put("sections", sections);
		}
	}

	private void addCardUseCompatPadding(HashMap<String, Object> data) {
		if (mCardUseCompatPadding != null) {
			data.put("cardUseCompatPadding", mCardUseCompatPadding);
		}
	}

	public void setSections(String sections) {
		this.sections = sections;
	}

	/**
	 * Each of these setters rebuilds the layout manager at once through applyOrientation. The
	 * manager that remains comes from whichever setter ran last, using all the values set so far.
	 */
	public void setColumnCount(String count) {
		setColumnCount(Integer.parseInt(count));
	}
	public void setColumnCount(int count) {
		this.mColumnCount = count;
		applyOrientation();
	}

	public void setTabletSpanCount(String count) {
		setTabletSpanCount(Integer.parseInt(count));
	}
	public void setTabletSpanCount(int count) {
		this.mTabletSpanCount = count;
		applyOrientation();
	}

	public void setOrientation(String orientation) {
		this.mOrientation = orientation;
		applyOrientation();
	}

	/**
	 * The value is converted to snake case before matching. An empty value or an unknown one falls
	 * back to the vertical layout.
	 */
	private void applyOrientation() {
		if (TextUtils.isEmpty(mOrientation)) {
			initVerticalLayoutManager();
			return;
		}
		String orientation = Utils.camelCaseToSnakeCase(mOrientation);
		switch (orientation) {
			case ORIENTATION_VERTICAL:
				initVerticalLayoutManager();
				break;
			case ORIENTATION_HORIZONTAL:
				initHorizontalLayoutManager();
				break;
			case ORIENTATION_SENSOR:
				initSensorOrientation();
				break;
			default:
				initVerticalLayoutManager();
				break;
		}
	}

	/**
	 * Boolean.valueOf treats anything other than "true", in any case, as false. The adapter must
	 * already be attached.
	 */
	public void setResizeItemViewEnabled(String resizeItemViewEnabled) {
		RenderableRecyclerViewAdapter adapter = (RenderableRecyclerViewAdapter) mRecyclerView.getAdapter();
		adapter.setResizeItemViewEnabled(Boolean.valueOf(resizeItemViewEnabled));
	}

	public void setSpacing(String spacing) {
		setSpacing(Integer.parseInt(spacing));
	}

	public void setSpacing(int spacing) {
		this.mSpacing = Utils.dpToPx(spacing);
	}

	private int getHorizontalSpacing() {
		return mHorizontalSpacing > 0 ? mHorizontalSpacing : mSpacing * 2;
	}

	public void setHorizontalSpacing(String spacing) {
		setHorizontalSpacing(Integer.parseInt(spacing));
	}

	public void setHorizontalSpacing(int spacing) {
		this.mHorizontalSpacing = Utils.dpToPx(spacing);
	}


	/**
	 * The padding setters only store dp-converted values; initSpacing applies them.
	 */
	@Override
	public void setPaddingLeft(String paddingLeft) {
		this.mPaddingLeft = Utils.dpToPx(Integer.parseInt(paddingLeft));
	}

	@Override
	public void setPaddingBottom(String paddingBottom) {
		this.mPaddingBottom = Utils.dpToPx(Integer.parseInt(paddingBottom));
	}

	@Override
	public void setPaddingRight(String paddingRight) {
		this.mPaddingRight = Utils.dpToPx(Integer.parseInt(paddingRight));
	}

	@Override
	public void setPaddingTop(String paddingTop) {
		this.mPaddingTop = Utils.dpToPx(Integer.parseInt(paddingTop));
	}

	/**
	 * Null keeps the property unset. Any other string is parsed with false as the fallback.
	 */
	public void setCardUseCompatPadding(String cardUseCompatPadding) {
		if (cardUseCompatPadding != null) {
			this.mCardUseCompatPadding = Utils.getBooleanValue(cardUseCompatPadding, false);
		}
	}

	private boolean hasSpacing() {
		return mSpacing > 0 || mHorizontalSpacing > 0 || mVerticalSpacing > 0;
	}

	/**
	 * The current value is the fallback when the string cannot be read as a boolean.
	 */
	public void setIncludeEdge(String includeEdge) {
		setIncludeEdge(Utils.getBooleanValue(includeEdge, mIncludeEdge));
	}

	public void setIncludeEdge(boolean includeEdge) {
		this.mIncludeEdge = includeEdge;
	}

	/**
	 * Boolean.parseBoolean gives true only for "true", ignoring case.
	 */
	public void setPaginationEnabled(String paginationEnabled) {
		setPaginationEnabled(Boolean.parseBoolean(paginationEnabled));
	}

	public void setPaginationEnabled(boolean paginationEnabled) {
		this.mPaginationEnabled = paginationEnabled;
	}

	public void setSeparatorEnabled(String separatorEnabled) {
		setSeparatorEnabled(Boolean.parseBoolean(separatorEnabled));
	}

    public void setPathToEntries(String path) {
        this.mPathToEntries = path;
    }

	/**
	 * The cast also fits GridLayoutManager, which extends LinearLayoutManager. The divider takes
	 * its orientation from the current manager, so orientation must be applied first.
	 */
	public void setSeparatorEnabled(boolean separatorEnabled) {
		if (separatorEnabled) {
			mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), ((LinearLayoutManager) mLayoutManager).getOrientation()));
		}
	}

	@Override
	public void setPadding(String padding) {
		this.mPadding = Utils.dpToPx(Integer.parseInt(padding));
	}

	public void setClipToPadding(String clipToPadding) {
		this.mClipToPadding = Utils.getBooleanValue(clipToPadding, this.mClipToPadding);
	}

	/**
	 * Looks up a Gravity constant by its exact field name, so "CENTER" maps to Gravity.CENTER and
	 * is applied to this RelativeLayout. An unknown name only prints a stack trace and leaves
	 * gravity unchanged.
	 */
	public void setGravity(String gravity) {
		if (TextUtils.isEmpty(gravity)) {
			return;
		}
		try {
			Field field = Gravity.class.getDeclaredField(gravity);
			setGravity(field.getInt(Gravity.class));
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The value is parsed as a Double, so fractional counts such as "1.5" are accepted.
	 */
	public void setCardPerPage(String cardsPerPage) {
		((RenderableRecyclerViewAdapter) mRecyclerView.getAdapter()).setCardsPerPage(Double.valueOf(cardsPerPage));
	}

	public void setUseDefaultImageSize(String useDefaultImageSize) {
		this.mUseDefaultImageSize = Utils.getBooleanValue(useDefaultImageSize, mUseDefaultImageSize);
	}

	/**
	 * Expects a map string with "width" and "height". Both must resolve, otherwise nothing
	 * changes. Only the inner RecyclerView's params are modified.
	 */
	public void setLayoutParams(String layoutParamsData) {
		if (TextUtils.isEmpty(layoutParamsData)) {
			return;
		}
		Integer width = null;
		Integer height = null;

		HashMap<String, String> data = Utils.toMap(layoutParamsData);
		width = Utils.getLayoutParamValue(data.get("width"));
		height = Utils.getLayoutParamValue(data.get("height"));

		if (width != null && height != null) {
			ViewGroup.LayoutParams layoutParams = mRecyclerView.getLayoutParams();
			layoutParams.width = width;
			layoutParams.height = height;
			mRecyclerView.setLayoutParams(layoutParams);
		}
	}

	/**
	 * The drawable is only stored; it takes effect in the decoration built by onFinishRender.
	 */
	public void setFirstItemBackgroundResource(String resourceName) {
		mFirstItemBackground = Utils.getDrawableByName(resourceName);
	}

	public void setLastItemBackgroundResource(String resourceName) {
		mLastItemBackground = Utils.getDrawableByName(resourceName);
	}

	public void setLastItemPaddingBottom(String paddingBottom) {
		mLastItemPaddingBottom = Utils.dpToPx(Integer.parseInt(paddingBottom));
	}

	public void setFirstItemPaddingTop(String paddingTop) {
		mFirstItemPaddingTop = Utils.dpToPx(Integer.parseInt(paddingTop));
	}

	public void setUseNumberOfAllItems(String useNumberOfAllItems) {
		mUseNumberOfAllItems = Utils.getBooleanValue(useNumberOfAllItems, mUseNumberOfAllItems);
	}

	public void setNestedScrollingEnabled(String useNestedScrolling) {
		mRecyclerView.setNestedScrollingEnabled(Utils.getBooleanValue(useNestedScrolling, mRecyclerView.isNestedScrollingEnabled()));
	}

    public void setItemViewCacheSize(@Nullable String size) {
        if (Utils.isInteger(size)) {
            mRecyclerView.setItemViewCacheSize(Integer.parseInt(size));
        }
    }

    /**
     * Guards the idle-visibility scan against starting again while a scan is already running.
     */
    private boolean mGetVisibleViewsInProgress;

	/**
	 * Registered only by initVerticalLayoutManager with a single column.
	 */
	private RecyclerView.OnScrollListener mRecyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {

		// Only the horizontal delta is forwarded to the listener.
		@Override
		public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
			if (onScrolledListener != null) {
        		onScrolledListener.onScrolled(recyclerView, dx);
			}
		}

		// Runs on every scroll-state change rather than every scroll step. It reports the state to
		// a RenderableActivity and checks whether to page. It posts a tutorial event while
		// dragging or settling. When idle, it posts the Renderables of all fully visible items.
		@Override
        public void onScrollStateChanged(RecyclerView recyclerView, int state) {
            super.onScrollStateChanged(recyclerView, state);
            Activity activity = getActivity(RenderableRecyclerView.this);
            if (activity instanceof RenderableActivity) {
                ((RenderableActivity) activity).setCurrentScrollViewStatus(state);
            }

            // Visible count is last minus first plus one: with items 3 to 7 visible it is 5. The
            // paging check then compares 3 + 5 = 8 with the total, which matches when the last
            // visible index is the final item of 8.
            int firstVisibleItem = getFirstVisibleItemPosition();
            int visibleItemCount = getVisibleItemCount();
            int totalItemCount = mLayoutManager.getItemCount();
            onScrollPaging(firstVisibleItem, visibleItemCount, totalItemCount);

            if (state == RecyclerView.SCROLL_STATE_DRAGGING || state == RecyclerView.SCROLL_STATE_SETTLING) {
                EventBus.getDefault().post(new EnableTutorialEvent(true));
            }

			// Grid layouts are excluded because the block casts the manager to
			// LinearLayoutManager.
			if (state == RecyclerView.SCROLL_STATE_IDLE && !(mLayoutManager instanceof GridLayoutManager)) {
				LinearLayoutManager manager = (LinearLayoutManager) mLayoutManager;
				if (!mGetVisibleViewsInProgress && manager.findFirstCompletelyVisibleItemPosition() != RecyclerView.NO_POSITION) {
					mGetVisibleViewsInProgress = true;
					List<Renderable> list = new ArrayList<>();
					// For each fully visible position, the first Renderable child of the item view
					// is taken. Otherwise the item view itself is cast to Renderable.
					for (int i = manager.findFirstCompletelyVisibleItemPosition(); i <= manager.findLastCompletelyVisibleItemPosition(); i++) {
						View itemView = recyclerView.findViewHolderForAdapterPosition(i).itemView;
						Renderable renderable = null;
						if (itemView instanceof ViewGroup) {
							ViewGroup viewGroup = (ViewGroup) itemView;
							if (viewGroup.getChildCount() > 0) {
								for (int j = 0; j < viewGroup.getChildCount(); j++) {
									if (viewGroup.getChildAt(j) instanceof Renderable) {
										renderable = (Renderable) viewGroup.getChildAt(j);
										break;
									}
								}
							}

							if (renderable == null) {
								renderable = (Renderable) itemView;
							}
						}
						list.add(renderable);
					}
					EventBus.getDefault().post(new RecyclerViewIdleEvent(list));
					mGetVisibleViewsInProgress = false;
				}
			}
		}
    };
    /**
     * Does nothing when paging is disabled or the list is empty. The flag is raised before
     * fetchItems so that showProgressIndicator runs and repeated scroll events cannot start a
     * second request.
     */
    protected void onScrollPaging(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!mPaginationEnabled) {
            return;
        }
        if (totalItemCount == 0) {
            return;
        }
        if (shouldFetchNextPage(totalItemCount, firstVisibleItem + visibleItemCount)) {
            mPaginationInProgress = true;
            fetchItems(mLastOffset);
        }
    }

	/**
	 * Page size depends on the column count and is also sent as the "limit" parameter.
	 */
	protected int getPageSize() {
		return Utils.getPageSize(mColumnCount);
	}

	/**
	 * In count mode, with 20 items shown, a total of 50 and offset 20, reaching item 20 fetches
	 * the next page; at offset 50 nothing more is requested. Otherwise paging continues while the
	 * last batch was full. A batch of 20 with page size 20 fetches again, and a batch of 7 stops.
	 */
	protected boolean shouldFetchNextPage(int itemCount, int lastVisibleItem) {
		if (mUseNumberOfAllItems) {
			return !mPaginationInProgress
					&& (lastVisibleItem == itemCount)
					&& (itemCount < mNumberOfAllItems)
					&& (mLastOffset < mNumberOfAllItems);
		}
		return !mPaginationInProgress
				&& (lastVisibleItem == itemCount)
				&& (mLastFetchResultSize >= getPageSize());
	}

	/**
	 * Layout managers other than linear or grid report position 0.
	 */
	public int getFirstVisibleItemPosition() {
		if (mLayoutManager instanceof GridLayoutManager) {
			return ((GridLayoutManager) mLayoutManager).findFirstVisibleItemPosition();
		}
		else if (mLayoutManager instanceof LinearLayoutManager) {
			return ((LinearLayoutManager) mLayoutManager).findFirstVisibleItemPosition();
		}
		else {
			return 0;
		}
	}

	private int getVisibleItemCount() {
		int lastVisibleItem = 0;
		if (mLayoutManager instanceof GridLayoutManager) {
			lastVisibleItem = ((GridLayoutManager) mLayoutManager).findLastVisibleItemPosition();
		}
		else if (mLayoutManager instanceof LinearLayoutManager) {
			lastVisibleItem = ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition();
		}
		int firstVisibleItem = getFirstVisibleItemPosition();
		return lastVisibleItem - firstVisibleItem + 1;
	}

	/**
	 * Builds the structure path and query parameters, then calls the structure service with the
	 * pagination callback. The background decoration is removed here and added back after the next
	 * layout in that callback.
	 */
	protected void fetchItems(int offset) {
		removeItemDecoration(mBackgroundItemDecoration);

		String structurePath = getRootStructureName();
		String structureID = getJson().has("id") ? getJson().get("id").getAsString() : "";

		Activity activity = getActivity(this);
		// When this view has no root structure name, the hosting RenderableActivity's name is
		// used.
		if (TextUtils.isEmpty(structurePath) && (activity instanceof RenderableActivity)) {
			structurePath = ((RenderableActivity) activity).getRootStructureName();
		}

		// When the path and this JSON's id differ, the two are combined through
		// Utils.getUniqueStructureUrl with "fragment".
		if (!TextUtils.isEmpty(structurePath)
				&& !TextUtils.isEmpty(structureID)
				&& !structurePath.equals(structureID)) {
			structurePath = Utils.getUniqueStructureUrl(structurePath, "fragment", structureID);
		}

		// Query parameters come from this view, else from the activity, else from the service
		// defaults. Offset and limit are then added and service custom params applied.
		HashMap<String, String> queryParams = getQueryParameters();
		if (queryParams == null && (activity instanceof RenderableActivity)) {
			queryParams = ((RenderableActivity) activity).getQueryParameters();
		}

		if (queryParams == null) {
			queryParams = APIManager.getDefaultParamsForService("structure");
		}

		if (queryParams != null) {
			queryParams.put("offset", String.valueOf(offset));
			queryParams.put("limit", String.valueOf(getPageSize()));
			queryParams = APIManager.getCustomParamsForService("structure", queryParams);
		}

		// Subclass hook; it receives the map as is, which may be null.
		addCustomQueryParams(queryParams);


		String apiName = null;
		URL url = DynamicRenderer.validateUrl(String.format("structureref://%s", structurePath));
		if (url == null) {
			return;
		}
		LoggerManager.debug("protocol %s", new Object[]{url.getProtocol()});

		String serviceName = null;
		String structureType = null;
		if (url.getProtocol().equals("structureref")) {
			serviceName = "structure";
			structureType = "structure";
			apiName = url.getHost() + url.getPath();
		} else {
			serviceName = url.getHost();
		}

		// The progress bar is shown only for requests started while the paging flag is set.
		if (mPaginationInProgress) {
			showProgressIndicator();
		}

		Object callParams[] = getCallParams(queryParams, apiName);
		mRecyclerView.removeItemDecoration(mBackgroundItemDecoration);
		getAPIManager().performCall(serviceName, structureType, getPaginationApiCallback(), callParams);
	}

	/**
	 * A cancelled call is ignored. On success the first substructure's data is converted to
	 * entries, built into cells without a header, and appended, with both paging counters updated.
	 * Failures still hide the progress bar and clear the flag, so the next scroll can try the same
	 * offset again.
	 */
	@NotNull
	protected APIManager.ApiManagerCallback getPaginationApiCallback() {
		return (call, headers, response, error, statusCode) -> {
			if (call != null && call.isCanceled()) {
				return;
			}
			if (response != null && error == null && APIManager.ApiManagerCallback.isOK(statusCode)) {
				JsonObject jsonObject = Utils.toJsonObject(response);
				JsonElement substructure = Utils.getObjectForKeyPath(jsonObject, String.format("%s.%s", "substructure", "0"));
				// Requires the response to contain "substructure.0.data" as an object.
				getRenderDelegate().convertItemsToEntries(substructure.getAsJsonObject().get("data").getAsJsonObject());
				ArrayList<RenderableRecyclerViewAdapter.CellItem> items = getCellItems(substructure.getAsJsonObject());
				appendExtraData(jsonObject, items, false);
				mLastFetchResultSize = items.size();
				// Starting from offset 20, a page of 20 items moves the offset to 40.
				mLastOffset += mLastFetchResultSize;
				appendItems(items);
			}
			hideProgressIndicator();
			mPaginationInProgress = false;
			/**
			 * Re-add the background decoration once the new items are laid out.
			 */
			mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The listener removes itself after the first layout, so the decoration is
					// re-added only once.
					addItemDecoration(mBackgroundItemDecoration);
					mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});
		};
	}

	/**
	 * Removes the specific ItemDecoration from RecyclerView.
	 * @param decoration ItemDecoration to remove
	 */
	protected void removeItemDecoration(RecyclerView.ItemDecoration decoration) {
		// Checking membership first keeps the decoration from being removed when absent or added
		// twice.
		if (decoration != null && hasDecoration(decoration)) {
			mRecyclerView.removeItemDecoration(decoration);
		}
	}

	/**
	 * Adds the specific ItemDecoration to RecyclerView.
	 * @param decoration ItemDecoration to add
	 */
	protected void addItemDecoration(RecyclerView.ItemDecoration decoration) {
		if (decoration != null && !hasDecoration(decoration)) {
			mRecyclerView.addItemDecoration(decoration);
		}
	}


	/**
	 * Checks whether the recyclerview contains the chosen decoration.
	 * @param decoration Decoration to check
	 * @return whether the RecylerView has passed decoration
	 */
	private boolean hasDecoration(RecyclerView.ItemDecoration decoration) {
		boolean hasDecoration = false;
		for (int i = 0; i < mRecyclerView.getItemDecorationCount(); i++) {
			// Membership is tested with equals against every decoration currently attached.
			hasDecoration = hasDecoration || decoration.equals(mRecyclerView.getItemDecorationAt(i));
		}
		return hasDecoration;
	}

	protected void showProgressIndicator() {
		// Scrolls to the last item before showing the bar, so the loading area comes into view.
		// The progress bar must exist.
		mRecyclerView.smoothScrollToPosition(mAdapter.getItemCount() - 1);
		mProgressBar.setVisibility(VISIBLE);
	}

	protected void hideProgressIndicator() {
		mProgressBar.setVisibility(GONE);
	}

	/**
	 * Builds the argument array for performCall as [nodeId, true, queryParams]. This view's own
	 * query parameters are merged in last, so they overwrite keys with the same name.
	 */
	@NonNull
	private Object[] getCallParams(HashMap<String, String> queryParams, String nodeId) {
		Object callParams[] = new Object[3];
		if ((getQueryParameters() != null) && (getQueryParameters().size() != 0)) {
			queryParams.putAll(getQueryParameters());
		}
		callParams[0] = nodeId;
		callParams[1] = true;
		callParams[2] = queryParams;
		return callParams;
	}

	public void initDynamicRenderer() {
		mRenderDelegate = new DynamicRenderer(this, getContext());
	}

	@Override
	@NonNull
    public View getRefreshView() {
        return this;
    }

    @Override
    public DynamicRenderer getRenderDelegate() {
        return mRenderDelegate;
    }

    /**
     * The empty view is any child with the id android.R.id.empty.
     */
    @Override
    public View getEmptyView() {
        return findViewById(android.R.id.empty);
    }

    /**
     * Hides or shows only the inner RecyclerView, not this layout.
     */
    @Override
    public void showRefreshView(boolean visible) {
        mRecyclerView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setHasHighlightedItem(String value) {
		setHasHighlightedItem(Utils.getBooleanValue(value, false));
	}

    public void setHasHighlightedItem(boolean hasHighlightedItem) {
		this.hasHighlightedItem = hasHighlightedItem;
	}

	/**
	 * Setting the same adapter again makes the RecyclerView drop its current item views and bind
	 * them anew.
	 */
	public void resetAdapterState() {
		RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
		mRecyclerView.setAdapter(adapter);
	}

	/**
	 * Zero counts as unset, so an explicit padding of 0 cannot override a non-zero mPadding.
	 */
	private int getPadding(int value, int defaultValue) {
		return value == 0 ? defaultValue : value;
	}

	/**
	 * Empty hook that subclasses can override to add request parameters.
	 */
	protected void addCustomQueryParams(HashMap<String, String> queryParams) {

	}

	/**
	 * Defaults to false when the value cannot be read as a boolean.
	 */
	public void setHasStableIds(@Nullable String hasStableIds) {
		mAdapter.setHasStableIds(Utils.getBooleanValue(hasStableIds, false));
	}

	/**
	 * The order matters. The renderer must exist before the adapter uses getLocalProvider, and
	 * both children must be found before the adapter and layout manager attach. The inflated
	 * layout must contain children with the ids recycleView and progress_bar.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initDynamicRenderer();
		mRecyclerView = findViewById(R.id.recycleView);
		mProgressBar = findViewById(R.id.progress_bar);
		createAdapter();
		mAdapter.setHighlightedViewEnabled(hasHighlightedItem && getLocalProvider() == null);
		mRecyclerView.setAdapter(mAdapter);
		initVerticalLayoutManager();
		resetPaginationState();
	}

	/**
	 * Overridable factory. It starts with no values and uses whatever mListener holds at inflation
	 * time.
	 */
	protected void createAdapter() {
		mAdapter = new RenderableRecyclerViewAdapter(null, mListener);
	}
}
