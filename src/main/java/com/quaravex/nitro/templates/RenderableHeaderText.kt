/*
 * Fills a header line and a content line from the "title" and "subtitle" entries under
 * data.customProperties in the JSON. It also makes the whole view clickable. A tap passes the
 * customProperties object, converted to a HashMap, to Library.handleClick with "clickUrl" as the
 * key.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.util.AttributeSet

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.quaravex.nitro.Library
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.R
import com.quaravex.nitro.tools.Utils

class RenderableHeaderText : RenderableConstraintLayout {

    @JvmOverloads constructor(context: Context?) : super(context) {
        _init()
    }
    @JvmOverloads constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {
        _init()
    }
    @JvmOverloads constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        _init()
    }

    fun _init() {
    }

    /**
     * The cast below requires json to be a JsonObject.
     */
    override fun setJson(json: Any?) {
        super.setJson(json)

        val customProps = (json as JsonObject).run {
            // Quote characters are stripped because a JSON string element's toString includes its
            // quotes; a missing key yields empty text.
            val titleOfTv = Utils.getObjectForKeyPath(this, "data.customProperties.title")
                ?.toString()?.replace("\"", "") ?: ""
            findViewById<DynamicTextView>(R.id.tvHeader).setContent(titleOfTv)
            val textOfTv = Utils.getObjectForKeyPath(this, "data.customProperties.subtitle")
                ?.toString()?.replace("\"", "") ?: ""
            findViewById<DynamicTextView>(R.id.tvContent).setContent(textOfTv)
            // Gson turns the customProperties object into a plain map, which is the value of the
            // run block and is captured by the click listener.
            Gson().fromJson<HashMap<String, Any>>(  Utils.getObjectForKeyPath(this, "data.customProperties"), object : TypeToken<HashMap<String, Any>>() {}.type)
        }

        setOnClickListener {
            // Uses the current activity from NitroApplication rather than this view's context.
            Library.handleClick((NitroApplication.getCurrentActivity()), this@RenderableHeaderText, "clickUrl".replace("\"", ""), customProps);
        }
    }
}
