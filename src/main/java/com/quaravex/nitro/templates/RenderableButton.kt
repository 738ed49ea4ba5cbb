/*
 * Shows one button built from a JSON item's data.customProperties and forwards its clicks to
 * Library.handleClick. setJson hands the JSON to the render delegate, removes any earlier button,
 * sets the localized text and click handler, then adds the button to this frame. A named style
 * supplies layout width and height and also serves as the button's theme and default style. A
 * click is dispatched as a URL when onClickEvent has a scheme and as a plain target otherwise,
 * with the other custom properties passed as extras.
 */
package com.quaravex.nitro.templates

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout

import androidx.appcompat.view.ContextThemeWrapper

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.quaravex.nitro.Library
import com.quaravex.nitro.interfaces.Refreshable
import com.quaravex.nitro.interfaces.Renderable
import com.quaravex.nitro.tools.Utils

import java.util.HashMap

open class RenderableButton : RenderableFrameLayout, Renderable,
        Refreshable {
    /**
     * Assigned on every setJson call; the isInitialized check guards removal before the first
     * call.
     */
    lateinit var button: Button

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(
            context: Context, attrs: AttributeSet,
            defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr)

    override fun getRefreshView(): View {
        return this
    }

    override fun getEmptyView(): View? {
        return findViewById(android.R.id.empty)
    }

    override fun setJson(json: Any) {
        run {
            renderDelegate.setJson(json)
            val data: JsonElement? = Utils.getObjectForKeyPath(json as JsonObject, "data.customProperties")
            // If customProperties is null, the button is a plain unstyled Button with no text and
            // no click listener.
            val customProperties: Map<String, Any>? = Utils.toMap(data?.asJsonObject) as Map<String, Any>?
            val buttonText = customProperties?.get(KEY_TEXT) as String?
            val onClickEvent = customProperties?.get(KEY_ON_CLICK_EVENT) as String?
            // A rebound view drops the button of the earlier setJson before adding the new one.
            if (this::button.isInitialized) removeView(button)
            button = createButton(customProperties)
            buttonText?.let { button.setText(Utils.getLocalizedString(it)) }
            // Without onClickEvent the button gets no listener at all.
            if (onClickEvent != null) {
                button.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        handleClickEvent(onClickEvent, customProperties)
                    }
                })
            }
            addView(button)
        }
    }

    private fun createButton(customProperties: Map<String, Any?>?): Button {
        val styleName = customProperties?.get(KEY_STYLE) as String?
        return if (styleName == null) Button(context) else createStyledButton(styleName)
    }

    @SuppressLint("ResourceType")
    private fun createStyledButton(styleResourceName: String): Button {
        val resources: Resources = context.resources
        // The name is looked up in the app package under the resource type "style", which is the
        // value of KEY_STYLE; an unknown name yields 0.
        val styleResourceId: Int = resources.getIdentifier(styleResourceName, KEY_STYLE, context.packageName)
        val typedArray = context.obtainStyledAttributes(styleResourceId, intArrayOf(
                android.R.attr.layout_width,
                android.R.attr.layout_height
        ))
        try {
            // 0 is the default when the style sets no width or height; width then becomes
            // MATCH_PARENT and height WRAP_CONTENT.
            var width: Int = typedArray.getLayoutDimension(0, 0)
            var height: Int = typedArray.getLayoutDimension(1, 0)
            width = if (width == 0) ViewGroup.LayoutParams.MATCH_PARENT else width
            height = if (height == 0) ViewGroup.LayoutParams.WRAP_CONTENT else height
            // The style id is used both as theme overlay and as default style, so its attributes
            // apply either way.
            val button =
                    Button(ContextThemeWrapper(context, styleResourceId), null, styleResourceId)
            button.setLayoutParams(FrameLayout.LayoutParams(width, height))
            return button
        } finally {
            // Recycles the TypedArray even when building the button throws.
            typedArray.recycle()
        }
    }

    private fun handleClickEvent(onClickEvent: String, customProperties: Map<String, Any>?) {
        val uri: Uri = Uri.parse(onClickEvent)
        val scheme: String? = uri.getScheme()
        // Extras are the custom properties without onClickEvent, plus clickUrl holding the raw
        // event string; with null properties only clickUrl is present.
        val extra: HashMap<String, Any?> = object : HashMap<String, Any?>() {
            init {
                if (customProperties != null) {
                    this.putAll(customProperties)
                    this.remove(KEY_ON_CLICK_EVENT)
                }
                this["clickUrl"] = onClickEvent
            }
        }
        // With a scheme, for example app:open, the handler receives the key clickUrl and finds the
        // value in the extras; without one, for example open, the string itself is passed as the
        // second argument.
        if (scheme != null) {
            Library.handleClick(context, null, "clickUrl", extra)
        } else {
            Library.handleClick(context, onClickEvent, null, extra)
        }
    }

    companion object {
        @JvmStatic
        val KEY_TEXT: String = "text"
        @JvmStatic
        val KEY_STYLE: String = "style"
        @JvmStatic
        val KEY_ON_CLICK_EVENT: String = "onClickEvent"
    }
}
