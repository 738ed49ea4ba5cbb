/*
 * A cell with an image on top that has no logic of its own. RenderableCellConstraintLayout handles
 * inflation and data.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.util.AttributeSet;

public class RenderableCellImageTop extends RenderableCellConstraintLayout {

    public RenderableCellImageTop(Context context) {
        super(context);
        _init();
    }

    public RenderableCellImageTop(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init();
    }

    public RenderableCellImageTop(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _init();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Every constructor calls this. It has no body, so nothing is set up beyond what the
     * superclass does.
     */
    private void _init() {

    }
}
