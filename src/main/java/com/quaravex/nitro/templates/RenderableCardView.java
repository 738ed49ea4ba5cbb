/*
 * A MaterialCardView that joins JSON-driven rendering through a DynamicRenderer delegate created
 * after inflation, and builds its DynamicViewInfo lazily on first request.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.card.MaterialCardView;
import com.quaravex.nitro.interfaces.Refreshable;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.rendering.DynamicRenderer;

public class RenderableCardView extends MaterialCardView implements Renderable, Refreshable, DynamicViewContainer {
    /**
     * Created on the first getDynamicViewInfo call and reused after that.
     */
    private DynamicViewInfo mDynamicViewInfo;
    /**
     * Null until onFinishInflate runs outside edit mode, so getRenderDelegate returns null in the
     * layout preview or for cards built without inflation.
     */
    protected DynamicRenderer mRenderDelegate = null;

    public RenderableCardView(@NonNull Context context) {
        super(context);
        _init();
    }

    public RenderableCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        _init();
    }

    public RenderableCardView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _init();
    }

    @Override
    public DynamicViewInfo getDynamicViewInfo() {
        if (mDynamicViewInfo == null) {
            mDynamicViewInfo = DynamicViewInfo.getViewInfo(getContext(), this);
        }
        return mDynamicViewInfo;
    }

    @Override
    public View getEmptyView() {
        return findViewById(android.R.id.empty);
    }

    @Override
    public void showRefreshView(boolean show) {}

    public void initDynamicRenderer() {
        mRenderDelegate = new DynamicRenderer(RenderableCardView.this, getContext());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Skips creating the delegate in the layout editor preview.
        if (!isInEditMode()) {
            initDynamicRenderer();
        }
    }

    @Override
    public DynamicRenderer getRenderDelegate() {
        return mRenderDelegate;
    }

    @Override
    public View getRefreshView() {
        return this;
    }

    protected void _init() {

    }
}
