/*
 * A grid card cell whose title, subtitle and card background colors can be set from color strings.
 * Its data has the image entry rewritten by Utils.replaceImageUrl before the parent binds it.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet

import com.quaravex.nitro.R
import com.quaravex.nitro.tools.Utils

import java.util.HashMap

class RenderableCellGridGame : RenderableCellCard {
    /**
     * A no-op override, so the _init call in each constructor adds nothing here.
     */
    override fun _init() {}

    constructor(context: Context) : super(context) {
        _init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        _init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        _init()
    }

    fun setTitleTextColor(color: String?) {
        // Null or blank strings keep the current color; other strings go to Color.parseColor,
        // which throws on a value it cannot parse.
        if (color.isNullOrBlank().not()) {
            findViewById<DynamicTextView>(R.id.title).setTextColor(Color.parseColor(color))
        }
    }

    fun setSubtitleTextColor(color: String?) {
        if (color.isNullOrBlank().not()) {
            findViewById<DynamicTextView>(R.id.subTitle).setTextColor(Color.parseColor(color))
        }
    }

    fun setCardBackgroundColor(color: String?) {
        if (color.isNullOrBlank().not()) {
            // Calls the Int overload rather than this String one, so there is no recursion.
            setCardBackgroundColor(Color.parseColor(color))
        }
    }

    override fun setData(data: HashMap<String, Any?>) {
        super.setData(Utils.replaceImageUrl("image", data))
    }
}
