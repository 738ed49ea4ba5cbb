/*
 * Base ConstraintLayout for rendered templates. It creates its DynamicRenderer once inflation
 * finishes, serves itself as the refresh view, looks up an android.R.id.empty child as the empty
 * view, and caches its DynamicViewInfo. Subclasses that override onFinishInflate must call super,
 * or the renderer is never created.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.quaravex.nitro.interfaces.Refreshable;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.rendering.DynamicRenderer;

public class RenderableConstraintLayout extends ConstraintLayout implements Renderable, Refreshable, DynamicViewContainer {

    /**
     * Stays null in the layout editor preview and until inflation completes, so getRenderDelegate
     * can return null.
     */
    protected DynamicRenderer mRenderDelegate = null;

    //region init stuff

    public RenderableConstraintLayout(Context context) {
        super(context);
        _init();
    }

    public RenderableConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init();
    }

    public RenderableConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _init();
    }

    private void _init(){

    }

    @Override
    public void showRefreshView(boolean showRefreshView) {

    }

    //endregion

    @Override
    public View getRefreshView() {
        return this;
    }

    @Override
    public View getEmptyView() {
        return findViewById(android.R.id.empty);
    }

    /**
     * Public so that a view built in code, which never receives onFinishInflate, can still get a
     * renderer. Each call replaces the previous renderer.
     */
    public void initDynamicRenderer() {
        mRenderDelegate = new DynamicRenderer(this, getContext());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (!isInEditMode())
            initDynamicRenderer();
    }

    @Override
    public DynamicRenderer getRenderDelegate() {
        return mRenderDelegate;
    }

    //region DynamicViewInfo

    private DynamicViewInfo mDynamicViewInfo;

    @Override
    public DynamicViewInfo getDynamicViewInfo() {
        // Built on the first request and then kept for the life of the view.
        if (mDynamicViewInfo == null)
            mDynamicViewInfo = DynamicViewInfo.getViewInfo(getContext(), this);

        return mDynamicViewInfo;
    }

    //endregion
}
