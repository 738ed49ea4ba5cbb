/*
 * Builds linear GradientDrawable instances from a start, an optional center and an end color, with
 * the direction taken from an angle. The string overload parses each color with Color.parseColor,
 * which throws IllegalArgumentException for unknown formats, and then delegates to the int
 * overload. That overload assembles the color array and maps the angle to a GradientDrawable
 * orientation.
 */
package com.quaravex.nitro.tools

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

import androidx.annotation.ColorInt

object DrawableUtils {

    @JvmStatic
    fun createLinearGradientDrawable(colorStart: String, colorCenter: String?, colorEnd: String, angle: Int): Drawable {
        // Both branches differ only in whether the center string is parsed, because parseColor
        // cannot take null.
        return if (colorCenter != null) {
            createLinearGradientDrawable(
                    Color.parseColor(colorStart),
                    Color.parseColor(colorCenter),
                    Color.parseColor(colorEnd),
                    angle
            )
        } else {
            createLinearGradientDrawable(
                    Color.parseColor(colorStart),
                    null,
                    Color.parseColor(colorEnd),
                    angle
            )
        }
    }

    @JvmStatic
    fun createLinearGradientDrawable(@ColorInt colorStart: Int, colorCenter: Int?, @ColorInt colorEnd: Int, angle: Int): Drawable  {
        // Without a center color the gradient has two stops instead of three.
        val colors = if (colorCenter != null) {
            intArrayOf(colorStart, colorCenter, colorEnd)
        } else {
            intArrayOf(colorStart, colorEnd)
        }
        return GradientDrawable(resolveGradientDrawableOrientation(angle), colors)
    }

    /**
     * Only exact multiples of 45 between 45 and 315 are recognised, counterclockwise from
     * left-to-right. Any other value, such as 0, 30 or 360, falls back to LEFT_RIGHT.
     */
    private fun resolveGradientDrawableOrientation(angle: Int): GradientDrawable.Orientation {
        return when (angle) {
            45 -> GradientDrawable.Orientation.BL_TR
            90 -> GradientDrawable.Orientation.BOTTOM_TOP
            135 -> GradientDrawable.Orientation.BR_TL
            180 -> GradientDrawable.Orientation.RIGHT_LEFT
            225 -> GradientDrawable.Orientation.TR_BL
            270 -> GradientDrawable.Orientation.TOP_BOTTOM
            315 -> GradientDrawable.Orientation.TL_BR
            else -> GradientDrawable.Orientation.LEFT_RIGHT
        }
    }
}
