package com.quaravex.nitro.templates;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Root of the game details screen. The activity binds the game's data to it with setData and
 * rearranges its sections with ConstraintSets, which RenderableConstraintLayout already allows.
 */
public class RenderableGamesDetailsLayout extends RenderableConstraintLayout {

    public RenderableGamesDetailsLayout(Context context) {
        super(context);
    }

    public RenderableGamesDetailsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RenderableGamesDetailsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
