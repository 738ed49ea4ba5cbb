/*
 * Placeholder view that draws nothing itself and, as a DynamicView, only reacts to content by
 * becoming visible; every constructor runs the same empty init hook.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.util.AttributeSet
import android.view.View

class DynamicDummyView : View, DynamicView {

    constructor(context: Context?) : super(context) {
        _init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        _init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        _init()
    }

    private fun _init() {

    }

    override fun setContent(content: Any?) {
        // Null content leaves the current visibility unchanged rather than hiding the view.
        if (content != null) {
            visibility = VISIBLE
        }
    }

}
