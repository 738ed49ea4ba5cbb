/*
 * Feeds a RecyclerView with cells whose layout resource id also serves as the view type: each
 * layout is inflated, given the adapter-wide reflected properties, and optionally overlaid with a
 * hidden highlight border. Binding either hands a JSON element to a Renderable view or passes the
 * data map to a DynamicViewContainer. It then applies expand/collapse, separator, padding,
 * per-item property and highlight state. CellItem holds that state, so it survives view recycling
 * and rebinding. List replacement and appends go through DiffUtil, which matches items by "id" and
 * "contentType". The parent captured when views are created is reused later for transitions and
 * scrolling, so those paths need at least one holder to exist.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.graphics.Typeface;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class RenderableRecyclerViewAdapter extends RecyclerView.Adapter<RenderableRecyclerViewAdapter.CellHolder> {

    /**
     * Backing list shared with the diff logic. It may be null, in which case getItemCount reports
     * zero.
     */
    protected ArrayList<CellItem> mValues;
    private OnCellClickListener mListener;
    /**
     * Properties applied by reflection to every newly inflated cell view, once at creation rather
     * than on each bind.
     */
    private HashMap<String,Object> mCellCustomProperties;
    /**
     * Set on each onCreateViewHolder and later cast to RecyclerView for transitions and scrolling.
     * It stays null until the first holder is created.
     */
    private ViewGroup mParent = null;
    private boolean mResizeItemViewEnabled = false;
    private boolean mHighlightedViewEnabled = false;
    /**
     * Negative means unset. Any value above zero is passed to Utils when resizing; otherwise the
     * no-argument sizing is used.
     */
    private double cardsPerPage = -1;

    /**
     * Tag used to find the overlay border view again when binding.
     */
    private static final String HIGHLIGHT_BOARDER_TAG = "boarder";

    public RenderableRecyclerViewAdapter(ArrayList<CellItem> values, OnCellClickListener listener) {
        mValues = values;
        mListener = listener;
    }

    public void setCellCustomProperties(HashMap<String,Object> customProperties){
        mCellCustomProperties = customProperties;
    }

    public HashMap<String,Object> getCellCustomProperties() { return mCellCustomProperties; }

    public void setCardsPerPage(double cardsPerPage) {
        this.cardsPerPage = cardsPerPage;
    }

    public void setOnClickListener(OnCellClickListener mListener) {
        this.mListener = mListener;
    }

    public void setResizeItemViewEnabled(boolean mResizeItemViewEnabled) {
        this.mResizeItemViewEnabled = mResizeItemViewEnabled;
    }

    public void setHighlightedViewEnabled(boolean mHighlightedViewEnabled) {
        this.mHighlightedViewEnabled = mHighlightedViewEnabled;
    }

    @Override
    public CellHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // Stored for the click-time transition and the scroll calls, which run outside any method
        // that receives the parent.
        mParent = parent;
        // viewType is the layout resource id returned by getItemViewType, so it is inflated
        // directly.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);

        Utils.setPropertiesWithReflection(view, mCellCustomProperties);

        addHighlightedBorder(view, parent.getContext());

        return new CellHolder(view);
    }

    /**
     * Adds a full-size child as the last child of the cell, so it draws over the other content. It
     * starts GONE and showHighlightedView toggles it. The cell root has to be a ViewGroup for the
     * cast to succeed.
     */
    private void addHighlightedBorder(View view, Context context) {

        if (mHighlightedViewEnabled) {

            View boarder = new View(context);
            boarder.setBackground(context.getResources().getDrawable(R.drawable.article_grid_cell_highlight));
            boarder.setVisibility(View.GONE);
            boarder.setTag(HIGHLIGHT_BOARDER_TAG);
            ViewGroup viewGroup = (ViewGroup) view;
            viewGroup.addView(boarder, viewGroup.getChildCount(),
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void onBindViewHolder(final CellHolder holder, final int position) {

        // The item is stored on the holder first, because every later step reads it through
        // holder.getItem().
        holder.setItem(mValues.get(position));

        if (mResizeItemViewEnabled){

            // Width is recomputed on every bind, so a recycled view always gets the current
            // sizing.
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            params.width = cardsPerPage > 0 ? Utils.resizeCardViewWidth(cardsPerPage) : Utils.resizeCardViewWidth();
            holder.itemView.setLayoutParams(params);
        }

        // A cell with no data skips all remaining steps. Its click listener, custom properties and
        // highlight are therefore left as the recycled view had them.
        if(holder.getItem().mData == null) {
            //cell has no data
            return;
        }

        // A "json" entry means the view must implement Renderable. Otherwise it must be a
        // DynamicViewContainer.
        if ( holder.getItem().mData.containsKey("json") ){

            ((Renderable)holder.itemView).setJson(holder.getItem().mData.get("json"));
            ((Renderable)holder.itemView).render(null, null);

        } else {

            ((DynamicViewContainer) holder.itemView).setData(holder.getItem().mData);

            if (holder.getExpandIcon() != null) {

                if (holder.getItem().mExpandIcon != null) {
                    holder.getExpandIcon().setImageResource(Utils.getDrawableResByName(holder.getItem().mExpandIcon));
                }

                if (holder.getContentView() != null) {
                    holder.getContentView().setVisibility(Utils.getVisibilityValue(holder.getItem().mExpanded == 1));
                }

                // When the data has no "expandable" key, the cell is expandable by default.
                holder.getItem().mExpandable = holder.getItem().mData.containsKey("expandable") ? Utils.isTrue(holder.getItem().mData.get("expandable")) : true;

                if (holder.getItem().mExpandable) {
                    // The expand icon is only shown when the data carries a "subTitle".
                    holder.getExpandIcon().setVisibility((holder.getItem().mData.containsKey("subTitle") ? View.VISIBLE : View.GONE));
                    // mExpanded is 0 or 1, so the icon rotates by 0 or 180 degrees.
                    holder.getExpandIcon().setRotation(holder.getItem().mExpanded * 180);
                }
            }
        }

        // A new transition is created on each bind and captured by the click lambda below. It is
        // the object that manageBottomSeparatorVisibility attaches its listener to.
        final ChangeBounds transition = new ChangeBounds();
        transition.setDuration(125);

        // This replaces the plain click listener set in the CellHolder constructor. Non-expandable
        // cells keep that constructor listener.
        if (holder.getExpandIcon() != null && holder.getItem().mExpandable) {
            setExpandableProperties(holder, position);
            holder.itemView.setOnClickListener(v -> {

                // Expandability is checked again at click time. If the item was rebound as
                // non-expandable, the click goes to the outer listener instead.
                if (holder.getItem() != null && holder.getItem().mExpandable ) {
                    // The position is read at click time, because the bind-time position can be
                    // stale after inserts or removals. NO_POSITION means the holder is no longer
                    // tied to an item.
                    int currentPosition = holder.getAdapterPosition();
                    if (currentPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // A client config flag chooses between the neighbour-aware separator handling
                    // and a plain toggle.
                    boolean showTopSeparatorInExpandedState = Utils.isTrue( NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("showTopSeparatorInExpandedState", "false") );
                    if (showTopSeparatorInExpandedState) {
                        manageBottomSeparatorVisibility(holder, transition, currentPosition);
                    } else {
                        holder.getItem().mExpanded = holder.getItem().mExpanded == 0 ? 1 : 0;
                        holder.getItem().setBottomSeparatorVisible(holder.getItem().mExpanded == 1);
                    }
                    // The transition starts before the view changes below, so that ChangeBounds
                    // records the old bounds and animates to the new ones.
                    TransitionManager.beginDelayedTransition(mParent, transition);
                    holder.itemView.setActivated(holder.getItem().mExpanded == 1);
                    setExpandableProperties(holder, currentPosition);
                } else if (mListener != null) {
                    mListener.onClick(holder.itemView, holder.getItem());
                }
            });
        }

        if(holder.itemView instanceof CardView){
            // Only a Boolean TRUE enables compat padding. A String "true", for example, yields
            // false.
            Object value = holder.getItem().mData.get("cardUseCompatPadding");
            if(value != null){
                ((CardView)holder.itemView).setUseCompatPadding(Boolean.TRUE.equals(value));
            }
        }

        // Per-item properties are applied on each bind, after the adapter-wide set that was
        // applied once at creation.
        Utils.setPropertiesWithReflection(holder.itemView, holder.getItem().mCustomProperties);

        showHighlightedView(holder);
    }


    @Override
    public int getItemViewType(int position) {
        // The layout resource id doubles as the view type, so cells sharing a layout share a
        // recycling pool.
        return mValues.get(position).mCellInfo.resourceId;
    }

    /**
     * Toggles the item's expanded state. When expanding, the bottom separator is shown. When
     * collapsing, it is hidden only if the item is last or the next item is collapsed. For
     * example, collapsing item 3 while item 4 is expanded keeps item 3's separator visible.
     */
    private void manageBottomSeparatorVisibility(final CellHolder holder, final ChangeBounds transition, final int position) {

        if (holder.getItem().mExpanded == 0) {
            holder.getItem().mExpanded = 1;
            holder.getItem().setBottomSeparatorVisible(true);
        } else if (holder.getItem().mExpanded == 1){
            holder.getItem().mExpanded = 0;
            if (position == mValues.size()-1) {
                holder.getItem().setBottomSeparatorVisible(false);
            } else if (mValues.get(position + 1).mExpanded == 0){
                holder.getItem().setBottomSeparatorVisible(false);
            }
        }

        // A listener is added on every click and removes itself when the transition ends, so it
        // runs once per click.
        transition.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {

            }

            @Override
            public void onTransitionEnd(Transition transition) {
                if (position > 0) {
                    // The item above shows its bottom separator if either it or the clicked item
                    // is expanded. For example, a collapsed item above an expanded one gets true.
                    mValues.get(position - 1).setBottomSeparatorVisible(mValues.get(position - 1).mExpanded == 1 | mValues.get(position).mExpanded == 1);
                    notifyItemChanged(position - 1);
                }

                // Posted so the scroll runs after the current frame. It assumes mParent is the
                // RecyclerView.
                mParent.post(() -> ((RecyclerView) mParent).smoothScrollToPosition(position));

                transition.removeListener(this);
            }

            @Override
            public void onTransitionCancel(Transition transition) {

            }

            @Override
            public void onTransitionPause(Transition transition) {

            }

            @Override
            public void onTransitionResume(Transition transition) {

            }
        });
    }

    /**
     * Does nothing unless borders were added at creation. When enabled, it relies on the tagged
     * border view added by addHighlightedBorder.
     */
    protected void showHighlightedView(CellHolder holder) {

        if(!mHighlightedViewEnabled) {

            return;
        }

        if (holder.getItem().isHighlighted()) {

            holder.itemView.findViewWithTag(HIGHLIGHT_BOARDER_TAG).setVisibility(View.VISIBLE);

        } else {

            holder.itemView.findViewWithTag(HIGHLIGHT_BOARDER_TAG).setVisibility(View.GONE);
        }
    }

    /**
     * Called only when the expand icon exists. It then uses the content view, both separators and
     * the title (when changing typeface) without null checks, so expandable layouts need to
     * provide them.
     */
    private void setExpandableProperties(CellHolder holder, final int position) {

        holder.getExpandIcon().setRotation(holder.getItem().mExpanded * 180);
        holder.getContentView().setVisibility(holder.getItem().mExpanded == 1 ? View.VISIBLE : View.GONE);

        holder.itemView.setSelected(holder.getItem().mExpanded == 1);
        // The top separator is always hidden here, whatever the expanded state.
        holder.getTopSeparator().setVisibility(View.GONE);

        if (Utils.getBooleanValue(holder.mItem.mData, "changeTypefaceOnExpand", false)) {
            // Expanded cells use the bold custom font and collapsed cells use the regular one.
            // Both are loaded from assets on every call.
            holder.getTitle().setTypeface( holder.getItem().mExpanded == 1 ? Typeface.createFromAsset(NitroApplication.getInstance().getAssets(), NitroApplication.getInstance().getString(R.string.CUSTOM_FONT_BOLD)) : Typeface.createFromAsset(NitroApplication.getInstance().getAssets(), NitroApplication.getInstance().getString(R.string.CUSTOM_FONT)) );
            // The extra spacing is 1dp converted to pixels. The multiplier comes from a different
            // dimension resource for each state.
            holder.getTitle().setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,NitroApplication.getInstance().getResources().getDisplayMetrics()), holder.getItem().mExpanded == 1 ? Utils.getFloatResource(NitroApplication.getInstance(), R.dimen.expanded_cell_line_spacing_multiplier) : Utils.getFloatResource(NitroApplication.getInstance(), R.dimen.collapsed_cell_line_spacing_multiplier));
        }

        // The last cell never shows a bottom separator, whatever mBottomSeparatorVisible says.
        if (position != getItemCount() -1) {
            holder.getBottomSeparator().setVisibility(holder.getItem().mBottomSeparatorVisible ? View.VISIBLE : View.GONE);
        } else {
            holder.getBottomSeparator().setVisibility(View.GONE);
        }
    }

    /**
     * Exactly one item is marked highlighted. An out-of-range position such as -1 clears every
     * item. The full rebind makes each border update.
     */
    protected void updateArticlesHighlightedState(int displayedArticlePosition) {

        for (int i = 0; i < mValues.size(); i++) {

            if (i == displayedArticlePosition) {
                mValues.get(i).setHighlighted(true);

            } else {
                mValues.get(i).setHighlighted(false);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {

        return (mValues != null ? mValues.size() : 0 );
    }

    /***
     * Replaces cells in list and notifies view adapter of the changes.
     *
     * @param values new set of cells
     */
    public void addValues(ArrayList<CellItem> values) {
        addValues(values, false);
    }

    /***
     * Add cells to list.
     *
     * @param values new set of cells
     * @param addToList should add new cells to existing list, or replace old cells
     */
    public void addValues(ArrayList<CellItem> values, boolean addToList) {

        // A copy is taken before mutation because addAll changes mValues in place. Without the
        // copy, the diff would compare the list with itself.
        final List<CellItem> oldValues = mValues != null ? new ArrayList<>(mValues) : Collections.emptyList();

        if (addToList && mValues != null) {
            mValues.addAll(values);
        } else {
            mValues = values;
        }

        // For example, with 3 old items and 2 appended ones whose first three keep their id and
        // contentType, the diff sees 3 versus 5 and dispatches two insertions instead of a full
        // refresh.
        final DiffUtil.DiffResult diffUtilResult = DiffUtil.calculateDiff(new CellItemDiffUtilCallback(oldValues, mValues));

        diffUtilResult.dispatchUpdatesTo(RenderableRecyclerViewAdapter.this);
    }

    /**
     * Relies on mParent having been set by onCreateViewHolder and holding a layout manager.
     */
    protected void startCenterSmoothScroll(final int positionToScroll) {

        RecyclerView.SmoothScroller smoothScroller = new CenterSmoothScroller(mParent.getContext());
        smoothScroller.setTargetPosition(positionToScroll);
        ((RecyclerView) mParent).getLayoutManager().startSmoothScroll(smoothScroller);
    }

    /***
     * Search list of cells for cell with given id in data.
     *
     * @param id value of id in data dictionary
     * @return position of cell in list, or null if not found
     */
    protected Integer getArticlePositionById(String id) {

        // id must not be null, since equals is called on it. Items are compared by the "id" entry
        // of their data map, and the first match wins.
        for (int i = 0; i < mValues.size(); i++) {

            if (id.equals(mValues.get(i).getData().get("id"))) {
                return i;
            }
        }

        return null;
    }

    @Override
    public long getItemId(int position) {

        // CellItem does not override hashCode, so with stable ids enabled the id is the item
        // object's identity hash.
        return hasStableIds() ? mValues.get(position).hashCode() : super.getItemId(position);
    }

    /**
     * Holds the optional sub-views of a cell. Any of them may be null when the inflated layout
     * lacks that id.
     */
    public class CellHolder extends RecyclerView.ViewHolder {

        RenderableCell renderableCell;
        private CellItem mItem = null;
        private ImageView mExpandIcon;
        private View mContentView;
        private View mTopSeparator;
        private DynamicTextView mTitle;
        private View mBottomSeparator;

        public CellHolder(View view) {
            super(view);
            mExpandIcon = view.findViewById(R.id.expand_image);
            renderableCell = view.findViewById(R.id.rootElement);
            mContentView = view.findViewById(R.id.content);
            mTopSeparator = view.findViewById(R.id.top_separator);
            mBottomSeparator = view.findViewById(R.id.bottom_separator);
            mTitle = view.findViewById(R.id.text_view_title);
            // Default click handling passes the bound item to the adapter's current listener. It
            // reads mListener at click time, so later setOnClickListener calls take effect.
            itemView.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onClick(itemView, mItem);
                }
            });
        }

        @Override
        public String toString() {
            // Requires an item with data to have been bound.
            return super.toString() + "'" + mItem.mData.toString() + "'";
        }

        public CellItem getItem() {
            return mItem;
        }

        public ImageView getExpandIcon() {
            return mExpandIcon;
        }

        public View getContentView() {
            return mContentView;
        }

        public View getTopSeparator() {
            return mTopSeparator;
        }

        public View getBottomSeparator() {
            return mBottomSeparator;
        }

        public DynamicTextView getTitle() {
            return mTitle;
        }

        public void setItem(CellItem mItem) {
            this.mItem = mItem;
        }

        public void setExpandIcon(ImageView expandIcon) {
            mExpandIcon = expandIcon;
        }

        public void setContentView(View contentView) {
            mContentView = contentView;
        }

        public void setTopSeparator(View topSeparator) {
            mTopSeparator = topSeparator;
        }

        public void setBottomSeparator(View bottomSeparator) {
            mBottomSeparator = bottomSeparator;
        }
    }

    /**
     * The data map and the mutable UI state of one cell. Expansion is stored as an int, 0 or 1, so
     * it can be multiplied into the icon's rotation angle.
     */
    public static class CellItem {

        private HashMap<String, Object> mData;
        private DynamicViewInfo mCellInfo;
        private HashMap<String,Object> mCustomProperties;

        private int mExpanded = 0;

        private boolean mExpandable = true;
        private boolean mHasData = true;
        private String mExpandIcon;
        private boolean mIsHighlighted = false;
        private boolean mBottomSeparatorVisible = false;

        public CellItem(Context context, HashMap<String, Object> data, DynamicViewContainer view) {
            mData = data;
            mCellInfo = view.getDynamicViewInfo();
            setData();
        }

        public CellItem(Context context, HashMap<String, Object> data, String desc) {
            mData = data;
            mCellInfo = DynamicViewInfo.getViewInfo(context, desc);
            setData();
        }

        public void setCustomProperties(HashMap<String,Object> properties){
            mCustomProperties = properties;
            if(mData != null){
                // The properties are also stored inside the data map, so data equality in the diff
                // reflects them too.
                mData.put("customProperties", mCustomProperties);
            }
        }

        public HashMap<String,Object> getCustomProperties() {
            return mCustomProperties;
        }

        /**
         * Leaves mHasData true unless the JSON has the "disableRemovingEmptyCells" flag set and
         * its first substructure's substructure is empty. Cells whose first substructure template
         * is "android.separator" always keep true.
         */
        void setData() {
            if (mData != null) {

                if (mData.containsKey("json")) {

                    // A "json" value is assumed to be a JsonObject. The cast fails for any other
                    // JsonElement.
                    JsonObject jsonObject = (JsonObject) mData.get("json");

                    if (isSeparatorCell(jsonObject)){
                        mHasData = true;
                        return;
                    }

                    JsonElement contentObject = Utils.getObjectForKeyPath(jsonObject, String.format("%s.0.%s", "substructure", "substructure"));
                    boolean disableRemovingEmptyCells = Utils.checkObjectForBooleanCustomProperty(jsonObject, "disableRemovingEmptyCells");
                    if (disableRemovingEmptyCells && Utils.objectIsEmpty(contentObject)) {
                        mHasData = false;
                    }
                }

            }
        }

        public boolean hasData() {
            return mHasData;
        }

        private boolean isSeparatorCell(JsonObject jsonObject) {
            JsonElement templateObject = Utils.getObjectForKeyPath(jsonObject, String.format("%s.0.%s", "substructure", "template"));
            // getAsString requires the template to be a primitive.
            return templateObject != null && templateObject.getAsString().equals("android.separator");
        }

        public int getExpanded() {
            return mExpanded;
        }

        public void setExpanded(int expanded) {
            mExpanded = expanded;
        }

        public boolean isExpandable() {
            return mExpandable;
        }

        public void setBottomSeparatorVisible(boolean bottomSeparatorVisible) {
            mBottomSeparatorVisible = bottomSeparatorVisible;
        }

        public void setExpandable(boolean expandable) {
            mExpandable = expandable;
        }

        public void setExpandable(String  expandable) {
            // Boolean.valueOf accepts "true" in any case. Any other string, or null, gives false.
            mExpandable = Boolean.valueOf(expandable);
        }

        public String getExpandIcon() {
            return mExpandIcon;
        }

        public void setExpandIcon(String expandIcon) {
            mExpandIcon = expandIcon;
        }

        public HashMap<String, Object> getData() {
            return mData;
        }

        public void setData(HashMap<String, Object> data) {
            mData = data;
        }

        public boolean isHighlighted() {
            return mIsHighlighted;
        }

        public void setHighlighted(boolean highlighted) {
            mIsHighlighted = highlighted;
        }

        @Override
        public String toString() {
            return mData.toString();
        }

    }

    /**
     * Compares snapshots for addValues. Items with null lists report zero size.
     */
    private class CellItemDiffUtilCallback extends DiffUtil.Callback {

        private final List<CellItem> oldItems;
        private final List<CellItem> newItems;

        public CellItemDiffUtilCallback(List<CellItem> oldItems, List<CellItem> newItems) {
            this.oldItems = oldItems;
            this.newItems = newItems;
        }

        @Override
        public int getOldListSize() {
            return oldItems != null ? oldItems.size() : 0;
        }

        @Override
        public int getNewListSize() {
            return newItems != null ? newItems.size() : 0;
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            boolean result = oldItems != null && newItems != null;

            if (result) {
                final HashMap<String, Object> oldData = oldItems.get(oldItemPosition).getData();
                final HashMap<String, Object> newData = newItems.get(newItemPosition).getData();

                // Identity is the pair "id" and "contentType". Two items that both lack these keys
                // count as the same item.
                result = Objects.equals(oldData.get("id"), newData.get("id")) &&
                        Objects.equals(oldData.get("contentType"), newData.get("contentType"));
            }

            return result;
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            boolean result = oldItems != null && newItems != null;

            if (result) {
                final CellItem oldItem = oldItems.get(oldItemPosition);
                final CellItem newItem = newItems.get(newItemPosition);

                // Contents match only when both the data maps and the custom property maps are
                // equal.
                result = Objects.equals(oldItem.getData(), newItem.getData()) &&
                        Objects.equals(oldItem.getCustomProperties(), newItem.getCustomProperties());
            }

            return result;
        }
    }

}
