package com.quaravex.nitro.interfaces

import android.graphics.Color
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.quaravex.nitro.templates.RenderableAppBarLayout
import com.quaravex.nitro.templates.RenderableCollapsingToolbar
import com.quaravex.nitro.tools.DrawableUtils
import com.quaravex.nitro.tools.LoggerManager
import com.quaravex.nitro.tools.Utils

/**
 * A common interface to define a standard structure for Android ui elements
 * that can be configured.
 */
interface ConfigurableView {

    /**
     * Keys read from the JSON object passed to setGradientBackground, plus the default gradient
     * type.
     */
    companion object {
        /**
         * JSON Gradient keys & values
         */
        private const val KEY_GRADIENT_TYPE = "type"
        private const val KEY_GRADIENT_START_COLOR = "startColor"
        private const val KEY_GRADIENT_CENTER_COLOR = "centerColor"
        private const val KEY_GRADIENT_END_COLOR = "endColor"
        private const val KEY_GRADIENT_ANGLE = "angle"
        private const val GRADIENT_TYPE_LINEAR = "linear"
    }

    /**
     * Set the background according to color
     *
     * @param colorString
     */
    @JvmDefault
    fun setBackgroundColor(colorString: String?) {
        // Color.parseColor throws IllegalArgumentException for an unrecognised color string, and
        // nothing here catches it.
        if (!colorString.isNullOrBlank() && this is View) {
            setBackgroundColor(Color.parseColor(colorString))
        }
    }

    /**
     * Set the background according to the resource name
     *
     * @param background
     */
    @JvmDefault
    fun setBackgroundResourceName(background: String) {
        if (this is View) {
            this.background = Utils.getDrawableByName(background)
        }
    }

    /**
     * Set the CollapseMode of a View given by Collapsing Toolbar Layout Layout Params
     *
     * @param collapseMode
     */
    @JvmDefault
    fun setCollapseMode(collapseMode: String?) {
        if (!collapseMode.isNullOrBlank() && this is View) {
            // The is-check also covers a view that has no layout params yet, since null fails it
            // and the call does nothing.
            val layoutParams = (this as View).layoutParams
            if (layoutParams is CollapsingToolbarLayout.LayoutParams) {
                layoutParams.collapseMode = RenderableCollapsingToolbar.getCollapseMode(collapseMode)
                // Setting the params again makes the view request a new layout, so the changed
                // collapse mode takes effect.
                setLayoutParams(layoutParams)
            }
        }
    }

    /**
     * Set the behavior of a View as a class name
     *
     * Behaviors may only be used for child Views
     * placed within CoordinatorLayout.
     *
     * @param behavior
     */
    @JvmDefault
    fun setCoordinatorBehavior(behavior: String?) {
        if (!behavior.isNullOrBlank() && this is View) {
            // The behavior string names a string resource whose value must be a fully qualified
            // class name.
            val className: String? = Utils.getStringResourceByName(behavior)
            if (className != null && (this as View).layoutParams is CoordinatorLayout.LayoutParams) {
                try {
                    val params = (this as View).layoutParams as CoordinatorLayout.LayoutParams
                    // The class needs a public no-argument constructor for newInstance to work.
                    val clazz = Class.forName(className)
                    val instance = clazz.newInstance()
                    params.behavior = instance as CoordinatorLayout.Behavior<*>
                } catch (e: Exception) {
                    // A missing class, a failing constructor or a class that is not a Behavior all
                    // end here, and the params keep their old behavior.
                    LoggerManager.warn("Could not inflate Behavior subclass $className", e)
                }
            }
        }
    }

    /**
     * Set the elevation of the current view
     *
     * @param elevation that will be converted to pixels
     */
    @JvmDefault
    fun setElevation(elevation: String?) {
        if (!elevation.isNullOrBlank()) {
            // Strings that are not integers are ignored silently here, whereas the size and
            // padding setters throw on them.
            if (Utils.isInteger(elevation) && this is View) {
                ViewCompat.setElevation(this as View, Utils.dpToPx(elevation.toInt()).toFloat())
            }
        }
    }

    /**
     * Set the gradient background
     *
     * @param gradientBackground stringfied JSON Object.
     */
    @JvmDefault
    fun setGradientBackground(gradientBackground: String?) {
        if (this is View) {
            if (!gradientBackground.isNullOrBlank()) {
                try {
                    // Start color, end color and angle are required; if any is missing the method
                    // returns and the old background stays. Center color may be left out.
                    val json = Utils.toJsonObject(gradientBackground)
                    if (json != null) {
                        // Type is written as it was our only
                        // Gradient support for now.
                        val type = json[KEY_GRADIENT_TYPE]?.asString ?: GRADIENT_TYPE_LINEAR
                        // Start Color.
                        val startColor = json[KEY_GRADIENT_START_COLOR]?.asString ?: return
                        // Center color. Optional.
                        val centerColor = json[KEY_GRADIENT_CENTER_COLOR]?.asString
                        // End Color.
                        val endColor = json[KEY_GRADIENT_END_COLOR]?.asString ?: return
                        // Angle.
                        val angle = json[KEY_GRADIENT_ANGLE]?.asInt ?: return
                        // An unknown type falls back to a linear gradient, so every branch builds
                        // the same drawable.
                        background = when (type) {
                            // Linear & other cases. Using
                            // Always linear gradients for now.
                            GRADIENT_TYPE_LINEAR -> {
                                DrawableUtils.createLinearGradientDrawable(
                                    startColor, centerColor, endColor, angle
                                )
                            }
                            else -> {
                                DrawableUtils.createLinearGradientDrawable(
                                    startColor, centerColor, endColor, angle
                                )
                            }
                        }
                    }
                } catch (exception: Exception) {
                    // Malformed JSON, or a value of the wrong JSON type such as a non-numeric
                    // angle, is caught and logged, leaving the background unchanged.
                    LoggerManager.warn(
                        "setGradientBackground: Can't setup gradient drawable background",
                        exception
                    )
                }
            }
        }
    }

    /**
     * Set the height dimension of the ViewGroup.LayoutParams
     *
     * @param height of the view
     */
    @JvmDefault
    fun setHeight(height: String?) {
        if (!height.isNullOrBlank() && this is View) {
            val layoutParams = (this as View).layoutParams
            // toInt throws NumberFormatException for a value that is not an integer. The value is
            // taken as dp and converted to pixels.
            layoutParams.height = Utils.dpToPx(height.toInt())
            setLayoutParams(layoutParams)
        }
    }

    /**
     * Set the width dimension of the ViewGroup.LayoutParams
     *
     * @param width of the view
     */
    @JvmDefault
    fun setWidth(width: String?) {
        if (!width.isNullOrBlank() && this is View) {
            val layoutParams = (this as View).layoutParams
            layoutParams.width = Utils.dpToPx(width.toInt())
            setLayoutParams(layoutParams)
        }
    }

    /**
     * Set the padding on all sides
     *
     * @param padding
     */
    @JvmDefault
    fun setPadding(padding: Int) {
        if (this is View) {
            // Relative padding puts the value on start and end rather than left and right, which
            // matters for right-to-left layouts.
            setPaddingRelative(padding, padding, padding, padding)
        }
    }

    /**
     * Set the padding on all sides
     *
     * @param padding
     */
    @JvmDefault
    fun setPadding(padding: String?) {
        if (!padding.isNullOrBlank()) {
            // Only this overload converts dp to pixels; the single-side String overloads pass the
            // number on as pixels.
            this.setPadding(Utils.dpToPx(padding.toInt()))
        }
    }

    /**
     * Set the left padding in pixels, if the current view
     * does not support this property it will do nothing.
     *
     * @param paddingLeft expected in pixels
     */
    @JvmDefault
    fun setPaddingLeft(paddingLeft: Int) {
        if (this is View) {
            // Despite the name, this sets start padding, so in right-to-left layouts it lands on
            // the right edge.
            Utils.setPaddingStart(this as View, paddingLeft)
        }
    }

    /**
     * Set the left padding
     *
     * @param paddingLeft expected in pixels
     */
    @JvmDefault
    fun setPaddingLeft(paddingLeft: String?) {
        if (!paddingLeft.isNullOrBlank()) {
            this.setPaddingLeft(paddingLeft.toInt())
        }
    }

    /**
     * Set the top padding
     *
     * @param paddingTop expected in pixels
     */
    @JvmDefault
    fun setPaddingTop(paddingTop: Int) {
        if (this is View) {
            Utils.setPaddingTop(this as View, paddingTop)
        }
    }

    /**
     * Set the top padding
     *
     * @param paddingTop expected in pixels
     */
    @JvmDefault
    fun setPaddingTop(paddingTop: String?) {
        if (!paddingTop.isNullOrBlank()) {
            this.setPaddingTop(paddingTop.toInt())
        }
    }

    /**
     * Set the right padding
     *
     * @param paddingRight expected in pixels
     */
    @JvmDefault
    fun setPaddingRight(paddingRight: Int) {
        if (this is View) {
            // Despite the name, this sets end padding, so in right-to-left layouts it lands on the
            // left edge.
            Utils.setPaddingEnd(this as View, paddingRight)
        }
    }

    /**
     * Set the right padding
     *
     * @param paddingRight expected in pixels
     */
    @JvmDefault
    fun setPaddingRight(paddingRight: String?) {
        if (!paddingRight.isNullOrBlank()) {
            setPaddingRight(paddingRight.toInt())
        }
    }

    /**
     * Set the bottom padding
     *
     * @param paddingBottom  expected in pixels
     */
    @JvmDefault
    fun setPaddingBottom(paddingBottom: Int) {
        if (this is View) {
            Utils.setPaddingBottom(this as View, paddingBottom)
        }
    }

    /**
     * Set the bottom padding
     *
     * @param paddingBottom expected in pixels
     */
    @JvmDefault
    fun setPaddingBottom(paddingBottom: String?) {
        if (!paddingBottom.isNullOrBlank()) {
            this.setPaddingBottom(paddingBottom.toInt())
        }
    }

    /**
     * Set the top margin
     *
     * @param marginTop represents dp and will be converted to pixels
     */
    @JvmDefault
    fun setMarginTop(marginTop: String?) {
        if (!marginTop.isNullOrBlank() && this is View) {
            Utils.setMarginTop(this as View, marginTop.toInt())
        }
    }

    /**
     * Set the bottom margin
     *
     * @param marginBottom represents dp and will be converted to pixels
     */
    @JvmDefault
    fun setMarginBottom(marginBottom: String?) {
        if (!marginBottom.isNullOrBlank() && this is View) {
            Utils.setMarginBottom(this as View, marginBottom.toInt())
        }
    }

    /**
     * Set the left margin
     *
     * @param marginLeft represents dp and will be converted to pixels
     */
    @JvmDefault
    fun setMarginLeft(marginLeft: String?) {
        if (!marginLeft.isNullOrBlank() && this is View) {
            Utils.setMarginLeft(this as View, marginLeft.toInt())
        }
    }

    /**
     * Set the right margin
     *
     * @param marginRight represents dp and will be converted to pixels
     */
    @JvmDefault
    fun setMarginRight(marginRight: String?) {
        if (!marginRight.isNullOrBlank() && this is View) {
            Utils.setMarginRight(this as View, marginRight.toInt())
        }
    }

    /**
     * Set Layout Scroll Flags
     *
     * @param scrollFlags
     */
    @JvmDefault
    fun setScrollFlags(scrollFlags: String?) {
        // Only emptiness is checked here, so a blank string still reaches getScrollFlags.
        if (!scrollFlags.isNullOrEmpty() && this is View) {
            val layoutParams = (this as View).layoutParams
            // Scroll flags apply only to direct children of an AppBarLayout; any other parent
            // leaves the view untouched.
            if (layoutParams is AppBarLayout.LayoutParams) {
                layoutParams.scrollFlags = RenderableAppBarLayout.getScrollFlags(scrollFlags)
                setLayoutParams(layoutParams)
            }
        }
    }
}
