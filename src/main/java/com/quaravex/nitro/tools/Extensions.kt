/*
 * Extension helpers shared across the app: null-tolerant visibility toggles, layout inflation,
 * JSON-to-collection conversion through Utils, resource and translation lookups through the
 * application singleton, and a wrapper for the structure API call. The most involved path builds
 * backgrounds. The map-based setGradientBackground reads entries keyed by GradientConstant names
 * and turns them into dp-converted radii, colour strings and a parsed stroke colour. It then hands
 * them to the parameter-based overload, which builds a GradientDrawable and mirrors start and end
 * corners for right-to-left layouts. Helpers that call NitroApplication.getInstance() need the
 * application to exist first.
 */
package com.quaravex.nitro.tools

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.api.APIManager
import com.quaravex.nitro.managers.LocalizationManager
import com.quaravex.nitro.templates.DynamicView
import com.quaravex.nitro.tools.GradientConstant.BOTTOM_END_RADIUS
import com.quaravex.nitro.tools.GradientConstant.BOTTOM_START_RADIUS
import com.quaravex.nitro.tools.GradientConstant.CENTER_COLOR
import com.quaravex.nitro.tools.GradientConstant.CORNERS_RADIUS
import com.quaravex.nitro.tools.GradientConstant.END_COLOR
import com.quaravex.nitro.tools.GradientConstant.START_COLOR
import com.quaravex.nitro.tools.GradientConstant.STROKE_COLOR
import com.quaravex.nitro.tools.GradientConstant.STROKE_WIDTH
import com.quaravex.nitro.tools.GradientConstant.TOP_END_RADIUS
import com.quaravex.nitro.tools.GradientConstant.TOP_START_RADIUS
import retrofit2.Call
import java.io.IOException

/**
 * Does nothing on a null view; a hidden view becomes GONE, so it takes no layout space.
 */
fun View?.setVisibleOrGone(visible: Boolean) {
    this?.visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * A hidden view becomes INVISIBLE and keeps its layout space.
 */
fun View?.setVisibleOrInvisible(visible: Boolean) {
    this?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
}

/**
 * The group is passed as parent so the root's layout params resolve against it; attach defaults to
 * false, so the caller adds the view itself.
 */
fun ViewGroup.inflate(@LayoutRes layout: Int, attach: Boolean = false): View = LayoutInflater.from(context).inflate(layout, this, attach)

fun RecyclerView.clearItemDecoration() {
    // Remove from the end so the remaining indices stay valid
    for (i in itemDecorationCount - 1 downTo 0) {
        this.removeItemDecorationAt(i)
    }
}

/**
 * Formats through the application context, so no Activity is needed.
 */
fun getString(stringRes: Int, vararg objects: Any) = NitroApplication.getInstance().getString(stringRes, *objects)

/**
 * Null never matches, so null.isOneOf(null) is false; 3.isOneOf(1, 3) is true.
 */
inline fun <T> T.isOneOf(vararg values: T): Boolean = values.any { it != null && it == this }

/**
 * A null JSON value yields null rather than an empty collection.
 */
fun JsonObject?.toMap(): HashMap<*, *>? = this?.let { Utils.toMap(it) }
fun JsonArray?.toList(): List<*>? = this?.let { Utils.toList(it) }
fun JsonArray?.toArrayList(): ArrayList<*>? = this?.let { Utils.toArrayList(it) }

/**
 * The view is left untouched when the key is missing or maps to null.
 */
fun Map<*, *>.setDynamicViewContent(key: String, view: DynamicView) {
    this[key]?.let {
        view.setContent(it)
    }
}

/**
 * Sends the structure request with whatever custom params APIManager adds for that service; the
 * callback gets the result only if it is a JsonObject, otherwise null.
 */
fun APIManager.performStructureCall(structureUrl: String, includeData: Boolean, params: HashMap<String, String> = hashMapOf(), resultCallback: (JsonObject?) -> Unit) {
    val customParams = APIManager.getCustomParamsForService("structure", params)
    performCall("structure", "structure", object : APIManager.ApiManagerCallback {
        override fun onResult(call: Call<*>, headers: HashMap<String, String>, result: Any?, variable: Any?, apiServiceId: Int) {
            resultCallback(result as? JsonObject)
        }
    }, structureUrl, includeData, customParams)
}

// Shared instance, cleared on every access
val emptyHashMap: HashMap<*, *> = hashMapOf<Any, Any>()
    get() {
        // Each read empties the same map, so a map taken earlier is wiped by the next read and
        // must not be kept.
        field.clear()
        return field
    }

fun <K, V> MutableMap<K, V>.putOnlyIfAbsent(key: K, value: V): V? {
    // Checks containsKey rather than get, so a key already mapped to null also keeps its value.
    if (!containsKey(key)) {
        return put(key, value)
    }
    return null
}

@Throws(IOException::class)
inline fun <reified T> JsonObject.getObjectForKeyPath(vararg keyPath: String): T? {
    // Segments are joined with dots: ("a", "b") looks up "a.b"; a value of another type yields
    // null instead of throwing.
    return (Utils.getObjectForKeyPath(this, keyPath.joinToString(".")) as? T)
}

fun Int.dpToPx() = Utils.dpToPx(this)

/**
 * Leading zeros are dropped: 255 gives "#ff".
 */
fun Int.hexString() = "#" + Integer.toHexString(this)

/**
 * Returns pixels, scaled for the current display density.
 */
fun Int.dimenValue() = NitroApplication.getInstance().applicationContext.resources.getDimension(this)

/**
 * Uses the receiver's toString() as the translation key name.
 */
fun Any.localize() = LocalizationManager.getInstance().getTranslatedStringByName(toString())

/**
 * The resource text itself, not its id, becomes the translation key.
 */
fun Int.localize() = NitroApplication.getInstance().applicationContext.resources.getString(this).localize()

fun View.setGradientBackground(gradientMap: Map<*, *>?) {
    gradientMap?.let {
        // Only String values count as dp numbers, e.g. "8" becomes 8.dpToPx(); other types give 0.
        // A missing or unparseable stroke colour falls back to 0.
        val radii: (Any?) -> Float = { if (it is String) it.toInt().dpToPx().toFloat() else 0F }
        setGradientBackground(
            cornersRadius = radii(it[CORNERS_RADIUS]),
            topStartCornerRadius = radii(it[TOP_START_RADIUS]),
            topEndCornerRadius = radii(it[TOP_END_RADIUS]),
            bottomEndCornerRadius = radii(it[BOTTOM_END_RADIUS]),
            bottomStartCornerRadius = radii(it[BOTTOM_START_RADIUS]),
            gradientStartColor = it[START_COLOR]?.toString(),
            gradientCenterColor = it[CENTER_COLOR]?.toString(),
            gradientEndColor = it[END_COLOR]?.toString(),
            strokeColor = runCatching { Color.parseColor(it[STROKE_COLOR]?.toString()) }.getOrDefault(0),
            strokeWidth = radii(it[STROKE_WIDTH]).toInt()
        )
    }
}

/**
 * Only one leading + is removed for the digit check, but length still counts it: "+12345" passes
 * for minimumSize 6. An empty string passes the digit check, so only minimumSize rejects it.
 */
fun String.isValidPhone(minimumSize: Int): Boolean =
    TextUtils.isDigitsOnly(removePrefix("+")) && length >= minimumSize

fun View.setGradientBackground(
    shape: Int = GradientDrawable.RECTANGLE,
    cornersRadius: Float? = null,
    topStartCornerRadius: Float = 0F,
    topEndCornerRadius: Float = 0F,
    bottomStartCornerRadius: Float = 0F,
    bottomEndCornerRadius: Float = 0F,
    gradientStartColor: String? = null,
    gradientCenterColor: String? = null,
    gradientEndColor: String? = null,
    orientation: GradientDrawable.Orientation = GradientDrawable.Orientation.LEFT_RIGHT,
    strokeColor: Int? = null,
    strokeWidth: Int? = null
) {
    // A single colour is doubled because a gradient needs two; with none, null is returned and no
    // gradient colours are set.
    val colors: () -> IntArray? = {
        val colorList: MutableList<Int> = mutableListOf()
        gradientStartColor?.let { colorList.add(Color.parseColor(it)) }
        gradientCenterColor?.let { colorList.add(Color.parseColor(it)) }
        gradientEndColor?.let { colorList.add(Color.parseColor(it)) }
        if (colorList.size == 1) colorList.add(colorList[0])
        if (colorList.isNotEmpty()) colorList.toIntArray() else null
    }

    // Radii are x/y pairs ordered top-left, top-right, bottom-right, bottom-left; start and end
    // swap in RTL so start stays on the reading side.
    val radii: () -> FloatArray = {
        when (resources.configuration.layoutDirection) {
            View.LAYOUT_DIRECTION_LTR -> floatArrayOf(
                topStartCornerRadius, topStartCornerRadius, // topLeft
                topEndCornerRadius, topEndCornerRadius, // topRight
                bottomEndCornerRadius, bottomEndCornerRadius, // bottom Right
                bottomStartCornerRadius, bottomStartCornerRadius) // bottom Left
            else -> floatArrayOf(
                topEndCornerRadius, topEndCornerRadius, // topLeft
                topStartCornerRadius, topStartCornerRadius, // topRight
                bottomStartCornerRadius, bottomStartCornerRadius, // bottom Right
                bottomEndCornerRadius, bottomEndCornerRadius) // bottom Left
        }
    }
    background = GradientDrawable().apply {
        this.shape = shape
        this.colors = colors()
        // A null colour becomes 0, which is transparent.
        setStroke(strokeWidth ?: 0, strokeColor ?: 0)
        this.orientation = orientation
        // A positive uniform radius wins; null or zero falls back to the per-corner radii.
        if (cornersRadius != null && cornersRadius > 0) {
            this.cornerRadius = cornersRadius
        } else {
            cornerRadii = radii()
        }
    }
}
