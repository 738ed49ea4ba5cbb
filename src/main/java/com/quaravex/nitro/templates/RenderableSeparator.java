/*
 * Separator view that adds no behavior of its own: it renders, inflates and attaches exactly as
 * RenderableLinearLayout does.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.util.AttributeSet;

import com.quaravex.nitro.rendering.DynamicRenderer;

public class RenderableSeparator extends RenderableLinearLayout{
    public RenderableSeparator(Context context) {
        super(context);
    }

    public RenderableSeparator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RenderableSeparator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This and the other overrides below only call the superclass, so a change to separator
     * behavior belongs in RenderableLinearLayout or in new code here.
     */
    @Override
    public void initDynamicRenderer() {
        super.initDynamicRenderer();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public DynamicRenderer getRenderDelegate() {
        return super.getRenderDelegate();
    }
}
