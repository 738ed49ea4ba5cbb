/*
 * Hosts a scrolling container whose inner renderable child (id scrollviewContent) and its own
 * DynamicRenderer are both fed from one JSON payload. The renderer is created in onFinishInflate,
 * and render or setRootStructureName records the root structure name. setJson then gives the
 * substructure to the child, hands the rest to the renderer and renders both under that name.
 * Layout attributes arrive as strings through the scroll bar and padding setters.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.quaravex.nitro.R;
import com.quaravex.nitro.interfaces.Refreshable;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.rendering.DynamicRenderer;
import com.quaravex.nitro.tools.Utils;

public class RenderableScrollView extends ScrollView implements Renderable, Refreshable, DynamicViewContainer{
    /**
     * Subtracted from the integer display size before it scales the horizontal padding in
     * setHorizontalScaleablePadding.
     */
    private static final int SMALLEST_SCREEN_SIZE = 3;
    private DynamicViewInfo mDynamicViewInfo;
    protected DynamicRenderer mRenderDelegate = null;
    /**
     * Stays empty until render or setRootStructureName runs, so a setJson call before either
     * renders both parts under an empty name.
     */
    protected String rootStructureName = "";

    public RenderableScrollView(Context context) {
        super(context);
        _init();
    }

    public RenderableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init();
    }

    public RenderableScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _init();
    }

    private void _init() {

    }

    @Override
    public void setJson(Object data) {
        // Only JsonObject payloads are accepted; any other type fails this cast with
        // ClassCastException.
        JsonObject json = (JsonObject) data;
        if (json.has("substructure")) {
            Renderable renderable = findViewById(R.id.scrollviewContent);
            renderable.setJson(Utils.getJsonObjectFromJsonElement("substructure", Utils.getObjectForKeyPath(json, "substructure")));
            // Removing the key after the child has been given it keeps the substructure out of
            // what this view's own renderer receives.
            json.remove("substructure");
        }

        // getRenderDelegate stays null until onFinishInflate has run, so setJson may only be
        // called on an inflated view.
        getRenderDelegate().setJson(json);
        getRenderDelegate().render(rootStructureName, null);

        Renderable renderable = findViewById(R.id.scrollviewContent);
        renderable.render(rootStructureName, null);
    }

    @Override
    public View getEmptyView() {
        return this.findViewById(android.R.id.empty);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initDynamicRenderer();
    }

    public void initDynamicRenderer() {
        mRenderDelegate = new DynamicRenderer(this, getContext());
    }

    @Override
    public void setRootStructureName(String structureName) {
        rootStructureName = structureName;
    }

    @Override
    public void render(String structureName, RenderCallback renderCallback) {
        // Only records the name; the drawing happens in setJson, which reuses it for both the
        // delegate and the child.
        setRootStructureName(structureName);
    }

    @Override
    public DynamicRenderer getRenderDelegate() {
        return mRenderDelegate;
    }

    @Override
    public DynamicViewInfo getDynamicViewInfo() {
        // Built on the first request and cached for every later call.
        if (mDynamicViewInfo == null) {
            mDynamicViewInfo = DynamicViewInfo.getViewInfo(getContext(), this);
        }

        return mDynamicViewInfo;
    }

    @Override
    @NonNull
    public View getRefreshView() {
        return this;
    }

    @Override
    public void showRefreshView(boolean shouldShow) {
        // do nothing
    }

    public void setVerticalScrollBarEnabled(String showScrollBar) {
        setVerticalScrollBarEnabled(Utils.getBooleanValue(showScrollBar, true));
    }

    public void setHorizontalScaleablePadding(String percentage) {
        // With a display size of 5 and percentage "10", size is 2 and padding is 10 + 2 * 10 = 30
        // on each side. A display size below 3 makes size negative. A non-numeric percentage
        // throws NumberFormatException.
        final int size = (int) Utils.getDisplaySize() - SMALLEST_SCREEN_SIZE;
        final int percentageInt = Integer.valueOf(percentage);
        int padding= percentageInt + size * percentageInt;
        setPaddingLeft(padding);
        setPaddingRight(padding);
    }
}
