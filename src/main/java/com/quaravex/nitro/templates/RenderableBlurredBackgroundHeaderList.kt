/*
 * Renders a header list whose background image sits behind the content list and blurs more as the
 * list scrolls. render runs the parent rendering, hooks a scroll listener that recomputes the blur
 * radius, and pins the background image to the list's top and bottom edges. setJson reads the
 * image URL and the background color from each substructure entry's data object. The blur radius
 * compares the first visible item's on-screen x with a starting x that is captured during
 * scrolling and kept in initialFirstItemPosition.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.util.AttributeSet

import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView

import com.github.mmin18.widget.RealtimeBlurView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.quaravex.nitro.R
import com.quaravex.nitro.interfaces.Renderable
import com.quaravex.nitro.tools.Utils

import kotlin.math.max
import kotlin.math.min

class RenderableBlurredBackgroundHeaderList : RenderableHeaderList {
    /**
     * Screen x of the first visible item when blur tracking started; stays 0 until a scroll
     * records a positive value, then serves as the unblurred reference.
     */
    private var initialFirstItemPosition = 0f

    constructor(context: Context) : super(context)
    constructor(
        context: Context,
        attrs: AttributeSet
    ) : super(context, attrs)

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr)

    override fun render(rootName: String?, callback: Renderable.RenderCallback?) {
        super.render(rootName, callback)
        val recyclerView = findViewById<RenderableRecyclerView>(R.id.rrcvContent)
        // Every scroll event recomputes the radius, so the blur follows the list position
        // continuously.
        recyclerView.setOnScrolledListener { _, _ ->
            findViewById<RealtimeBlurView>(R.id.blur_view)
                .setBlurRadius(calculateBlurRadius())
        }

        // Runs after super.render so the layout cloned in setupBackgroundImage already holds the
        // image and list views.
        setupBackgroundImage()
    }

    /**
     * Set properly background image layout
     */
    private fun setupBackgroundImage() {
        // Cloning the current layout keeps every other constraint, and only the image's top and
        // bottom are re-pinned, so the image spans exactly the list's height.
        val constraint = ConstraintSet()
        constraint.clone(this)
        constraint.connect(
            R.id.background_image,
            ConstraintSet.TOP,
            R.id.rrcvContent,
            ConstraintSet.TOP
        )
        constraint.connect(
            R.id.background_image,
            ConstraintSet.BOTTOM,
            R.id.rrcvContent,
            ConstraintSet.BOTTOM
        )
        constraint.applyTo(this)
    }

    /**
     * Calculates the blur radius on scroll
     */
    private fun calculateBlurRadius(): Float {
        val recyclerView = findViewById<RenderableRecyclerView>(R.id.rrcvContent)
        val firstVisibleItemPosition = recyclerView.firstVisibleItemPosition
        // Zero or less means no usable start position has been recorded yet, so a scroll captures it.
        if (initialFirstItemPosition <= 0f) {
            initialFirstItemPosition = getFirstItemXCoordinate().toFloat()
        }
        var blurRadius = MAX_BLUR_RADIUS
        // The blur varies only while item 0 is the first visible item; once it scrolls away the
        // radius stays at the maximum. Example: start x 400 and current x 200 give 50 * (1 - 0.5)
        // = 25.
        if (firstVisibleItemPosition == 0) {
            blurRadius = if (initialFirstItemPosition > 0f) {
                blurRadius * (1 - (getFirstItemXCoordinate() / initialFirstItemPosition))
            } else {
                // Without a positive start x there is no reference, so the blur is off.
                0f
            }
        }

        println(blurRadius)

        // This caps values above the maximum, which occur when the item's x goes negative. With x
        // -100 and a start of 400, 50 * 1.25 = 62.5 becomes 50. Values below zero become 0.
        return min(max(blurRadius, 0f), MAX_BLUR_RADIUS)
    }

    override fun setJson(any: Any?) {
        super.setJson(any)
        val json = any as JsonObject?
        val substructure = json?.get("substructure") as JsonArray?
        if (substructure != null) {
            for (elements in substructure) {
                // Each entry must be a JsonObject holding a data object, and later entries
                // overwrite the image or color set by earlier ones.
                val data = (elements as JsonObject)["data"] as JsonObject
                if (data.has("imageUrl")) {
                    findViewById<DynamicImageView>(R.id.background_image).setContent(
                        Utils.generateImageUrlFromTemplate(
                            data["imageUrl"].asString,
                            500,
                            600,
                            "png"
                        ),
                        false
                    )
                }
                if (data.has("backgroundColor")) {
                    findViewById<RenderableBlurredBackgroundHeaderList>(R.id.header_list_background)
                        .setBackgroundColor(data["backgroundColor"].asString)
                }
            }
        }
    }

    /**
     * Returns the x coordinate of left corner of the first visible item in recycler view
     */
    private fun getFirstItemXCoordinate(): Int {
        // Stays [0, 0] when the first visible position has no bound view holder, so the method
        // returns 0, which calculateBlurRadius treats as no start position.
        val location = IntArray(2)
        findViewById<RenderableRecyclerView>(R.id.rrcvContent)
            .findViewById<RecyclerView>(R.id.recycleView)
            .findViewHolderForAdapterPosition(
                findViewById<RenderableRecyclerView>(R.id.rrcvContent).firstVisibleItemPosition
            )?.itemView?.getLocationOnScreen(location)
        return location[0]
    }

    companion object {
        private var MAX_BLUR_RADIUS = 50f
    }
}
