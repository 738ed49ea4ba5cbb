/*
 * Header block for a list, made of a title, a "more" button and a RenderableRecyclerView below
 * them. Setters store the button's click URL, navigation, category id and automated flag in
 * fields. The click listener reads those fields only when the button is clicked, so the setters
 * may run after inflation. render lets the delegate render the content, then re-applies the list's
 * constraints and resets its paging and margin settings.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintSet;

import com.quaravex.nitro.Library;
import com.quaravex.nitro.R;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.Utils;

import java.util.HashMap;

public class RenderableHeaderList extends RenderableConstraintLayout {
    /**
     * The last map passed to setData; on click it is merged after the fixed keys, so any entry
     * with the same key replaces clickKey, navigation, query or id.
     */
    HashMap<String, Object> mData = null;
    private final String CLICK_KEY= "clickKey";
    private final String NAVIGATION_KEY= "navigation";
    String buttonClickUrl = "";
    String buttonClickNavigation = "";
    String categoryId = "";
    boolean automated = false;
    public RenderableHeaderList(Context context) {
        super(context);
    }

    public RenderableHeaderList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RenderableHeaderList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public void setTitle(String title) {
        ((TextView)findViewById(R.id.tvGroupName)).setText(title);

    }

    public void setHeaderTextColor(String color) {
        // Color.parseColor throws IllegalArgumentException for an unknown color string; the error
        // is logged and the current color stays.
        try {
            ((TextView) findViewById(R.id.tvGroupName)).setTextColor(Color.parseColor(color));
        } catch (IllegalArgumentException e) {
            LoggerManager.error("Error while setHeaderTextColor in the " + this.getClass().getSimpleName() + ", error: " + e.getMessage());
        }
    }

    public void setButtonTextColor(String color) {
        try {
            ((Button) findViewById(R.id.tvGroupButtonMore)).setTextColor(Color.parseColor(color));
        } catch (IllegalArgumentException e) {
            LoggerManager.error("Error while setButtonTextColor in the " + this.getClass().getSimpleName() + ", error: " + e.getMessage());
        }
    }

    public void setButtonText(String localizedString) {
        ((Button) findViewById(R.id.tvGroupButtonMore)).setText(Utils.getLocalizedString(localizedString));
    }


    @Override
    public void setJson(Object jsonString) {
        getRenderDelegate().setJson(jsonString);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        DynamicButton button = (DynamicButton) findViewById(R.id.tvGroupButtonMore);
        // The visibility read before setContent is restored afterwards, so setting the label does
        // not change whether the button shows.
        int visibility = button.getVisibility();
        button.setContent(getResources().getString(R.string.moreText));
        button.setVisibility(visibility);
        // The map is built on each click from the current field values. For example, after
        // setAutomated("true") and setCategoryId("c1"), the key "query" holds "c1"; otherwise the
        // key "id" holds it.
        button.setOnClickListener(v -> Library.handleClick(getContext(), v, CLICK_KEY, new HashMap<String, Object>() {{
            put(CLICK_KEY, buttonClickUrl );
            put(NAVIGATION_KEY, buttonClickNavigation);
            put(automated ? "query" : "id", categoryId);

            if(mData != null) {
                putAll(mData);
            }

        }}));

    }

    @Override
    public void setData(HashMap<String, Object> hashMap) {
        mData = hashMap;
        super.setData(hashMap);
    }

    public void setCategoryId(String categoryId){
        this.categoryId = categoryId;

    }

    public void setButtonClickUrl(String clickTargetUrl){
        this.buttonClickUrl = clickTargetUrl;

    }

    public void setButtonClickNavigation(String buttonClickNavigation){
        this.buttonClickNavigation = buttonClickNavigation;

    }

    public void setAutomated(String automated){
        // Values that do not read as a boolean default to false, which sends the category under
        // "id".
        this.automated = Utils.getBooleanValue(automated, false);

    }

    @Override
    public void render(String rootIdName, Renderable.RenderCallback callback) {
        // The same spacing serves as the list's bottom margin and as the value passed to
        // initListMargins.
        int spaceBetweenTitleAndFirstElement = (int) getResources().getDimension(R.dimen.material_defaultSpacing);

        getRenderDelegate().render(rootIdName, callback);
        // re-apply the content list constraints on every render
        ConstraintSet constraintSet = new ConstraintSet();
        // Cloning the current constraints keeps the header's layout and changes only the four
        // edges of rrcvContent.
        constraintSet.clone(this);

        constraintSet.connect(R.id.rrcvContent, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
        constraintSet.connect(R.id.rrcvContent, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
        constraintSet.connect(R.id.rrcvContent, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, spaceBetweenTitleAndFirstElement);
        // The list's top edge is tied to the bottom of headerListBarrier, so it always starts
        // below the header views.
        constraintSet.connect(R.id.rrcvContent, ConstraintSet.TOP, R.id.headerListBarrier, ConstraintSet.BOTTOM, 0);
        constraintSet.applyTo(this);

        RenderableRecyclerView hlRecyclerView =  findViewById(R.id.rrcvContent);
        hlRecyclerView.setCardPerPage("-1");
        hlRecyclerView.setIncludeEdge(false);
        hlRecyclerView.initListMargins(spaceBetweenTitleAndFirstElement);
        // Pagination is switched off on every render, together with the card count and edge
        // settings above.
        hlRecyclerView.setPaginationEnabled(false);
    }

}
