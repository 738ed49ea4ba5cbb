package com.quaravex.nitro.templates

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.annotation.CallSuper
import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.quaravex.nitro.interfaces.Refreshable
import com.quaravex.nitro.interfaces.ReloadOnPropertyChangeHandler
import com.quaravex.nitro.interfaces.Renderable
import com.quaravex.nitro.rendering.DynamicRenderer
import com.quaravex.nitro.rendering.ReloadDelegate
import com.quaravex.nitro.tools.Property

/**
 * Implementation of a [CoordinatorLayout] that supports the dynamic rendering of its children.
 */
@SuppressLint("Registered")
open class RenderableCoordinatorLayout : CoordinatorLayout, Renderable, Refreshable,
    DynamicViewContainer, ReloadOnPropertyChangeHandler {

    // region Member variables.

    protected lateinit var mDynamicViewInfo: DynamicViewInfo
    protected lateinit var mRenderDelegate: DynamicRenderer
    private var mAlwaysReload = false
    var mReloadChangeProperties: HashMap<Property<*>, Int>? = null
    private var mReloadDelegate: ReloadDelegate? = null

    // endregion

    //region Constructors.

    constructor(context: Context) : super(context) {

    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {

    }

    //endregion

    //region DynamicViewContainer members.

    override fun getDynamicViewInfo(): DynamicViewInfo {
        // Created on the first call and reused afterwards, so every caller sees the same instance.
        if (!::mDynamicViewInfo.isInitialized) {
            mDynamicViewInfo = DynamicViewInfo.getViewInfo(context, this)
        }

        return this.mDynamicViewInfo
    }

    //endregion

    //region Refreshable members.

    override fun getRefreshView(): View {
        return this
    }

    override fun getEmptyView(): View? {
        // Null when neither this layout nor any descendant has the android.R.id.empty id.
        return findViewById(android.R.id.empty)
    }

    override fun showRefreshView(show: Boolean) {
    }

    //endregion

    //region Initializers.

    /**
     * Initialize the dynamic render delegate which is responsible for rendering the layout.
     */
    fun initDynamicRenderer() {
        // Check if it was already initialized.
        if (!::mRenderDelegate.isInitialized) {
            this.mRenderDelegate = DynamicRenderer(this, this.context)
        }
    }

    //endregion

    //region View members.

    @CallSuper
    override fun onFinishInflate() {
        // Only inflated views reach here; a layout built in code must call initDynamicRenderer
        // itself before rendering.
        super.onFinishInflate()

        // Initialize a dynamic layout.
        initDynamicRenderer()
    }

    //endregion

    //region Renderable members.

    override fun getRenderDelegate(): DynamicRenderer {
        // Throws UninitializedPropertyAccessException if initDynamicRenderer has not run yet.
        return mRenderDelegate
    }

    override fun isAlwaysReload(): Boolean {
        return mAlwaysReload
    }

    /**
     * Parses the given value as a boolean; a missing value counts as false.
     */
    override fun setAlwaysReload(reload: String?) {
        // Only "true", in any letter case, gives true; any other text gives false.
        mAlwaysReload = reload != null && reload.toBoolean()
    }

    override fun getReloadChangeProperties(): Map<Property<*>, Int>? {
        return mReloadChangeProperties
    }

    override fun setReloadChangeProperties(properties: HashMap<Property<*>, Int>) {
        mReloadChangeProperties = properties

        // If the on property change delegate is uninitialized create and register it.
        if (mReloadDelegate == null){
            mReloadDelegate = ReloadDelegate().also {
                it.register(this, object : Renderable.RenderCallback {
                    override fun onResult(o: Any?) {
                        this@RenderableCoordinatorLayout.onFinishRender()
                    }
                })
            }
        }
    }

    override fun setJson(json: Any) {
        getRenderDelegate().setJson(json)
    }

    @CallSuper
    override fun onAttachedToWindow() {
        // The qualified super selects CoordinatorLayout's implementation among the supertypes.
        super<CoordinatorLayout>.onAttachedToWindow()


        // Check if we need to reload the layout after every appearance.
        if (shouldReload()) {
            // Does nothing until setReloadChangeProperties has created the delegate.
            mReloadDelegate?.register(this, object : Renderable.RenderCallback {
                override fun onResult(o: Any?) {
                    this@RenderableCoordinatorLayout.onFinishRender()
                }
            })
        }
    }

    @CallSuper
    override fun onDetachedFromWindow() {
        super<CoordinatorLayout>.onDetachedFromWindow()

        // Undoes the registration made here or in setReloadChangeProperties; a later attach
        // registers again.
        mReloadDelegate?.unregister()
    }

    //endregion
}
