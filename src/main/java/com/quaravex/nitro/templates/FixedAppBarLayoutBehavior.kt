/*
 * AppBarLayout behavior whose drag callback always refuses, so the app bar cannot be dragged
 * directly by touch; both constructors install the same callback, covering creation from code and
 * from XML.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.util.AttributeSet

import com.google.android.material.appbar.AppBarLayout

class FixedAppBarLayoutBehavior : AppBarLayout.Behavior {
    constructor() : super() {
        setDragCallback(object : DragCallback() {
            override fun canDrag(appBarLayout: AppBarLayout): Boolean {
                return false
            }
        })
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        setDragCallback(object : DragCallback() {
            override fun canDrag(appBarLayout: AppBarLayout): Boolean {
                return false
            }
        })
    }
}
