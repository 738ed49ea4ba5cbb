/*
 * Wraps a LinearLayout so the dynamic rendering system can fill it. Inflation creates a
 * DynamicRenderer bound to this view, and the render, refresh and container interfaces hand out
 * that delegate, the view itself, and lazily built view info. Orientation can also be set from a
 * string.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.quaravex.nitro.interfaces.Refreshable;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.rendering.DynamicRenderer;

/**
 * Renderable view that extends Android Linear layout
 *
 */

public class RenderableLinearLayout extends LinearLayout implements Renderable, Refreshable, DynamicViewContainer {

    /**
     * Stays null until onFinishInflate or an explicit initDynamicRenderer call, so a layout built
     * in code rather than inflated returns null from getRenderDelegate.
     */
    protected DynamicRenderer mRenderDelegate = null;
    private DynamicViewInfo mDynamicViewInfo;

    private static final String ORIENTATION_VERTICAL = "vertical";

    @Override
    public DynamicViewInfo getDynamicViewInfo() {
        // Built on the first request and cached, so later calls return the same instance.
        if (mDynamicViewInfo == null) {
            mDynamicViewInfo = DynamicViewInfo.getViewInfo(getContext(), this);
        }

        return mDynamicViewInfo;
    }

    /* Constructors */

    public RenderableLinearLayout(Context context) {
        super(context);
        _init();
    }

    public RenderableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init();
    }

    public RenderableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _init();
    }

    // Any value other than "vertical" selects horizontal orientation
    public void setOrientation(String value) {

        // Comparing from the constant's side sends a null value to horizontal instead of throwing.
        if( ORIENTATION_VERTICAL.equals(value)) {
            this.setOrientation(this.VERTICAL);
        }
        else {
            this.setOrientation(this.HORIZONTAL);
        }
    }

    @Override
    public View getRefreshView() { return this;}

    @Override
    public void showRefreshView(boolean show) { }

    @Override
    public View getEmptyView() {
        // Null when no descendant carries the platform empty id.
        return this.findViewById(android.R.id.empty);
    }

    public void initDynamicRenderer(){
        mRenderDelegate = new DynamicRenderer(this, getContext());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initDynamicRenderer();
    }

    @Override
    public DynamicRenderer getRenderDelegate() {
        return mRenderDelegate;
    }

    private void _init() {}
}
