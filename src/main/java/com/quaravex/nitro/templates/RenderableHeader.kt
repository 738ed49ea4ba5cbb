/*
 * Renders a section header with a title and a "more" button, and opens the category behind that
 * button when it is tapped. The setters change the title and button text and colors, and store the
 * click parameters in fields. onFinishInflate attaches a listener that reads those fields only
 * when a tap happens, so setters called after inflation still take effect. When tapped, the stored
 * values are merged with any map passed to setData and handed to Library.handleClick.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.quaravex.nitro.Library
import com.quaravex.nitro.R
import com.quaravex.nitro.tools.LoggerManager
import com.quaravex.nitro.tools.Utils

class RenderableHeader : RenderableConstraintLayout {

    companion object {
        /**
         * Key under which the click URL is placed; the same constant is also passed to
         * Library.handleClick to name that entry.
         */
        private const val CLICK_KEY = "clickKey"
        private const val NAVIGATION_KEY = "navigation"
    }

    /**
     * Map passed to setData, kept so it can be merged into the click map; null until setData is
     * called.
     */
    private var mData : HashMap<String, Any>? = null
    private var categoryId : String = ""
    private var buttonClickUrl : String = ""
    private var buttonClickNavigation : String = ""
    /**
     * Decides whether categoryId is sent under "query" (true) or "id" (false).
     */
    private var automated : Boolean = false

    @JvmOverloads constructor(context: Context?) : super(context)
    @JvmOverloads constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    @JvmOverloads constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setTitle(title: String) {
        (findViewById<View>(R.id.tvGroupName) as TextView).text = title
    }

    /**
     * An unparsable string such as "red-ish" is only logged, and the current color is kept;
     * "#FF0000" parses.
     */
    fun setTitleTextColor(color: String) {
        try {
            (findViewById<View>(R.id.tvGroupName) as TextView).setTextColor(Color.parseColor(color))
        } catch (e: IllegalArgumentException) {
            LoggerManager.error("Error while setHeaderTextColor in the ${this@RenderableHeader.javaClass.simpleName}, error: ${e.message}")
        }
    }

    fun setButtonText(text: String) {
        (findViewById<View>(R.id.tvGroupButtonMore) as Button).text = Utils.getLocalizedString(text)
    }

    fun setButtonTextColor(color: String) {
        try {
            (findViewById<View>(R.id.tvGroupButtonMore) as Button).setTextColor(Color.parseColor(color))
        } catch (e: IllegalArgumentException) {
            LoggerManager.error("Error while setButtonTextColor in the ${this@RenderableHeader.javaClass.simpleName}, error: ${e.message}")
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        findViewById<DynamicButton>(R.id.tvGroupButtonMore).apply {
            // setContent may change the visibility, so it is restored afterwards
            val isVisible = visibility
            setContent(resources.getString(R.string.moreText))
            visibility = isVisible
            setOnClickListener {
                // Built anew on every tap, so it reflects the latest setter values.
                val init = object : HashMap<String, Any?>() {
                    init {
                        put(CLICK_KEY, buttonClickUrl)
                        put(NAVIGATION_KEY, buttonClickNavigation)
                        // For example, automated true with categoryId "42" puts "query" → "42".
                        put(if (automated) "query" else "id", categoryId)
                        // Added last, so keys in mData with the same name replace the clickKey,
                        // navigation and id/query entries.
                        mData?.let { putAll(it) }
                    }
                }

                Library.handleClick(this@RenderableHeader.context, it,
                    CLICK_KEY, init)
            }
        }
    }

    override fun setData(data: HashMap<String, Any>) {
        mData = data
        super.setData(data)
    }

    fun setCategoryId(categoryId: String) {
        this.categoryId = categoryId
    }

    fun setButtonClickUrl(buttonClickUrl: String) {
        this.buttonClickUrl = buttonClickUrl
    }

    fun setButtonClickNavigation(buttonClickNavigation: String) {
        this.buttonClickNavigation = buttonClickNavigation
    }

    fun setAutomated(automated: String) {
        // Parses the flag with false as the default.
        this.automated = Utils.getBooleanValue(automated, false)!!
    }
}
