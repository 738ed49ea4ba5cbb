/*
 * Provides a FrameLayout that hosts a DynamicRenderer and can reload when properties change,
 * through a ReloadDelegate. The renderer is created once, after inflation. The reload delegate is
 * created lazily when reload properties are first set. After that it is registered or unregistered
 * as the view attaches, detaches, or as useReloadDelegate changes. Each overlay change is
 * announced by posting the view itself on the default EventBus.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.quaravex.nitro.interfaces.Refreshable
import com.quaravex.nitro.interfaces.ReloadOnPropertyChangeHandler
import com.quaravex.nitro.interfaces.Renderable
import com.quaravex.nitro.rendering.DynamicRenderer
import com.quaravex.nitro.rendering.ReloadDelegate
import com.quaravex.nitro.tools.Property
import org.greenrobot.eventbus.EventBus

open class RenderableFrameLayout : FrameLayout, Renderable, Refreshable,
    ReloadOnPropertyChangeHandler {

    /**
     * Only setShowOverlay writes this, through Boolean.valueOf, so only "true" in any letter case
     * sets it and null gives false.
     */
    var isShowOverlay: Boolean = false
        private set
    private var mAlwaysReload: Boolean = false
    private var mReloadChangeProperties: HashMap<Property<*>, Int>? = null

    /**
     * Stays null until setReloadChangeProperties runs while useReloadDelegate is true; until then
     * every register or unregister call below is skipped.
     */
    private var mReloadDelegate: ReloadDelegate? = null
    protected lateinit var mRenderDelegate: DynamicRenderer
    var useReloadDelegate = true
        set(value) {
            field = value
            // Re-evaluates registration at once, so setting this to false unregisters an existing
            // delegate.
            updateReloadDelegateState()
        }

    constructor(context: Context) : super(context) {
        _init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        _init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        _init()
    }

    private fun _init() {}

    override fun getRefreshView(): View = this

    override fun getEmptyView(): View? {
        return this.findViewById(android.R.id.empty)
    }

    fun initDynamicRenderer() {
        // The guard keeps an already created renderer, so an explicit call followed by
        // onFinishInflate builds only one.
        if (!this::mRenderDelegate.isInitialized)
            mRenderDelegate = DynamicRenderer(this, context)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        initDynamicRenderer()
    }

    /**
     * Throws UninitializedPropertyAccessException if initDynamicRenderer has not run yet.
     */
    override fun getRenderDelegate(): DynamicRenderer {
        return mRenderDelegate
    }

    fun setShowOverlay(show: String?) {
        isShowOverlay = java.lang.Boolean.valueOf(show)
        EventBus.getDefault().post(this)
    }

    override fun isAlwaysReload(): Boolean {
        return mAlwaysReload
    }

    override fun setAlwaysReload(alwaysReload: String?) {
        // A null value or any text other than "true" (in any letter case) gives false.
        mAlwaysReload = alwaysReload != null && java.lang.Boolean.parseBoolean(alwaysReload)
    }

    override fun getReloadChangeProperties(): Map<Property<*>, Int>? {
        return mReloadChangeProperties
    }

    override fun setReloadChangeProperties(reloadChangeOnProperties: HashMap<Property<*>, Int>?) {
        mReloadChangeProperties = reloadChangeOnProperties
        if (mReloadDelegate == null && useReloadDelegate) {
            mReloadDelegate = ReloadDelegate()
            mReloadDelegate!!.register(this)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateReloadDelegateState()
    }

    private fun updateReloadDelegateState() {
        // Registers only while shouldReload() and useReloadDelegate both hold; otherwise it
        // unregisters.
        if (shouldReload() && useReloadDelegate)
            mReloadDelegate?.register(this)
        else mReloadDelegate?.unregister()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Pairs with onAttachedToWindow, so the delegate is registered only while the view is
        // attached.
        mReloadDelegate?.unregister()
    }

    override fun showRefreshView(show: Boolean) {

    }


}
