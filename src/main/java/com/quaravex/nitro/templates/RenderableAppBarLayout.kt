/*
 * AppBarLayout that takes part in the dynamic rendering and refresh contracts: it creates its
 * DynamicRenderer once inflation finishes, builds its DynamicViewInfo lazily on first request, and
 * applies an elevation given as a string. A static helper turns a pipe-separated scroll flag
 * string into AppBarLayout scroll flag bits.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View

import androidx.core.view.ViewCompat

import com.google.android.material.appbar.AppBarLayout
import com.quaravex.nitro.interfaces.Refreshable
import com.quaravex.nitro.interfaces.Renderable
import com.quaravex.nitro.rendering.DynamicRenderer
import com.quaravex.nitro.tools.Utils

open class RenderableAppBarLayout : AppBarLayout, Renderable, Refreshable, DynamicViewContainer {


    private var mDynamicViewInfo: DynamicViewInfo? = null

    /**
     * The result is cached after the first non-null value; a null result is looked up again on the
     * next call.
     */
    override fun getDynamicViewInfo(): DynamicViewInfo?
        {
            if (mDynamicViewInfo == null) {
                mDynamicViewInfo = DynamicViewInfo.getViewInfo(context, this)
            }
            return mDynamicViewInfo
        }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    companion object {

        @JvmStatic
        fun getScrollFlags(scrollFlags: String?): Int {
            var scrollFlag = 0
            if (scrollFlags != null) {
                for (flag in scrollFlags.split("|")) {
                    when (flag) {
                        "scroll" -> scrollFlag = scrollFlag or AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                        "exitUntilCollapsed" -> scrollFlag = scrollFlag or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
                        "enterAlways" -> scrollFlag = scrollFlag or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
                        "enterAlwaysCollapsed" -> scrollFlag = scrollFlag or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS_COLLAPSED
                        "snap" -> scrollFlag = scrollFlag or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
                        "snapMargins" -> scrollFlag = scrollFlag or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP_MARGINS
                    }
                }
            }
            return scrollFlag
        }

    }

    override fun getRefreshView(): View
        = this

    override fun getEmptyView(): View?
        = findViewById(android.R.id.empty)

    override fun showRefreshView(show: Boolean) {
        //nothing
    }

    /**
     * Within this class only onFinishInflate calls this, so a view built in code without inflation
     * returns a null render delegate until it is called.
     */
    fun initDynamicRenderer() {
        mRenderDelegate = DynamicRenderer(this, context)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        initDynamicRenderer()
    }

    protected var mRenderDelegate: DynamicRenderer? = null

    override fun getRenderDelegate(): DynamicRenderer?
        = mRenderDelegate

    override fun setElevation(elevation: String?) {
        // Only an integer string is applied; null, blank or non-integer values leave the elevation
        // unchanged. For "0" on Lollipop and later the state list animator is also removed, since
        // it could otherwise set the elevation again.
        if(!elevation.isNullOrBlank() && Utils.isInteger(elevation)){
            val elevationInt = elevation.toInt()
            if (elevationInt == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                stateListAnimator = null
            }
            ViewCompat.setElevation(this, Utils.dpToPx(elevationInt).toFloat())
        }
    }
}
