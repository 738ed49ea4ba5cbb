/*
 * Subclasses RenderableFrameLayout and adds no behaviour: each constructor passes its arguments to
 * the matching superclass constructor, then calls _init.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.util.AttributeSet

import com.quaravex.nitro.interfaces.Renderable

/**
 * Placeholder view without behaviour of its own.
 */
class RenderableDummyView : RenderableFrameLayout, Renderable {

    constructor(context: Context) : super(context) {
        this._init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this._init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this._init()
    }

    /**
     * Empty; runs after the superclass constructor in every constructor, so setup placed here
     * applies whichever constructor creates the view.
     */
    private fun _init() {

    }
}
