/*
 * Renders a banner cell from a data map: it adds a sized image URL under "image", hands the map to
 * the parent layout's setData, then sets the button label from the optional "customProperties"
 * map.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.quaravex.nitro.R
import com.quaravex.nitro.tools.Utils

class RenderableCellThemeBanner: RenderableConstraintLayout, RenderableCell {

    /** TEMPLATE PROPERTIES **/

    companion object {
        /**
         * Key looked up in the customProperties map for the button label; Java sees it as a
         * static, but it can only be reassigned inside this class.
         */
        @JvmStatic
        var BUTTON_TEXT = "buttonText"
            private set
    }

    constructor(context: Context) : super(context) {
        _init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        _init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        _init()
    }

    private fun _init() {

    }

    override fun setData(data: HashMap<String, Any>) {
        // Uses the view's current size, which Android reports as 0 by 0 until the view has been
        // laid out.
        val resizedImgUrl = Utils.generateImageUrlFromTemplate(data["imageUrl"].toString(), this.width, this.height)
        // Written into the caller's own map before super.setData, so the parent's rendering
        // receives the "image" entry.
        data["image"] = resizedImgUrl
        super<RenderableConstraintLayout>.setData(data)

        // check custom properties
        data["customProperties"]?.let { props->
            val customProps = props as HashMap<String, Any>

            // update button text
            val buttonText = this.findViewById<TextView>(R.id.button_text)
            buttonText.text = Utils.getLocalizedString(customProps[BUTTON_TEXT])

        }
    }
}
