/*
 * Wraps CollapsingToolbarLayout as a renderable container. When inflation finishes it creates a
 * DynamicRenderer bound to itself and its context, which getRenderDelegate then returns. Its
 * DynamicViewInfo is built on first request and cached. A companion helper turns collapse-mode
 * strings into the child layout constants of CollapsingToolbarLayout. The refresh hooks report the
 * toolbar itself as the refresh view.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.quaravex.nitro.interfaces.Refreshable
import com.quaravex.nitro.interfaces.Renderable
import com.quaravex.nitro.rendering.DynamicRenderer

open class RenderableCollapsingToolbar : CollapsingToolbarLayout, Renderable, Refreshable, DynamicViewContainer {
    private var mDynamicViewInfo: DynamicViewInfo? = null
    private var mRenderDelegate: DynamicRenderer? = null

    protected fun getMRenderDelegate(): DynamicRenderer? {
        return mRenderDelegate
    }

    protected fun setMRenderDelegate(renderDelegate: DynamicRenderer?) {
        mRenderDelegate = renderDelegate
    }

    override fun getDynamicViewInfo(): DynamicViewInfo? {
        // Looked up only on the first call; every later call returns the same cached object.
        if (mDynamicViewInfo == null) {
            mDynamicViewInfo = DynamicViewInfo.getViewInfo(context,  this)
        }
        return mDynamicViewInfo
    }


    companion object {
        @JvmStatic
          fun getCollapseMode(mode: String?): Int {

            // Null, blank and unrecognised values all fall through to COLLAPSE_MODE_OFF. Matching
            // is exact and case-sensitive, so "Pin" gives OFF while "pin" gives COLLAPSE_MODE_PIN.
            mode ?: return CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_OFF

            if (!mode.isBlank()) {
                when (mode) {
                    "pin" -> return CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PIN
                    "parallax" -> return CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX
                }
            }
            return CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_OFF
        }
    }

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

    override fun getEmptyView(): View
        = findViewById(android.R.id.empty)

    fun initDynamicRenderer() {
        mRenderDelegate = DynamicRenderer(this, context)
    }

    override fun onFinishInflate() {
        // Runs after the XML children are attached, so only inflated instances get a renderer
        // here; a toolbar built in code has no delegate until initDynamicRenderer is called.
        super.onFinishInflate()
        initDynamicRenderer()
    }

    override fun getRenderDelegate(): DynamicRenderer? {
        return mRenderDelegate
    }

    /**
     * Left empty, so asking this toolbar to show or hide a refresh view changes nothing.
     */
    override fun showRefreshView(show: Boolean) {

    }

    override fun getRefreshView(): RenderableCollapsingToolbar {
        return this
    }

}
