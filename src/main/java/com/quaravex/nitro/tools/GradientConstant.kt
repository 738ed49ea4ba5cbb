/*
 * Map keys that the map-based setGradientBackground reads for corner radii, gradient colours and
 * stroke settings.
 */
package com.quaravex.nitro.tools

object GradientConstant {
    const val CORNERS_RADIUS = "cornerRadius"
    const val TOP_START_RADIUS = "topStartRadius"
    const val TOP_END_RADIUS = "topEndRadius"
    const val BOTTOM_END_RADIUS = "bottomEndRadius"
    const val BOTTOM_START_RADIUS = "bottomStartRadius"

    const val START_COLOR = "startColor"
    const val CENTER_COLOR = "centerColor"
    const val END_COLOR = "endColor"

    const val STROKE_COLOR = "strokeColor"
    const val STROKE_WIDTH = "strokeWidth"
}
