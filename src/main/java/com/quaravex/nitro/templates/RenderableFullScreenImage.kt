/*
 * Shows a full-screen image with header, title and subtitle text. The content comes either from a
 * data map via setData or from JSON via setJson through the DynamicRenderer. Both paths load an
 * image URL into imageView and attach a click handler when the custom properties hold a clickUrl.
 * imageView is looked up in onFinishInflate, so content must be set after inflation finishes.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import com.quaravex.nitro.Library
import com.quaravex.nitro.R
import com.quaravex.nitro.interfaces.Refreshable
import com.quaravex.nitro.rendering.DynamicRenderer
import com.quaravex.nitro.tools.Utils
import com.quaravex.nitro.tools.toMap

class RenderableFullScreenImage : RenderableConstraintLayout {


    lateinit var imageView: MatchParentDynamicImageView

    constructor(context: Context) : super(context) {
        _init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        _init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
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

    fun setPaddings(paddings: String) {
        // Expects at least four comma-separated dp integers with no spaces, applied as start, top,
        // end and bottom; for example, "8,16,8,16" becomes dpToPx of each value, and any parts
        // after the fourth are ignored.
        var parts = paddings.split(",").toMutableList()
        var paddingsPx = mutableListOf<Int>()
        for (each in parts) {
            paddingsPx.add(Utils.dpToPx(each.toInt()))
        }
        setPaddingRelative(paddingsPx[0], paddingsPx[1], paddingsPx[2], paddingsPx[3])
    }

    override fun setData(data: HashMap<String, Any?>?) {
        if (data == null) return
        // title must be present as a String. subtitle falls back from the "subtitle" key to
        // "subTitle", and header falls back to title.
        val title = data["title"] as String
        val subTitle = data["subtitle"] ?: data["subTitle"]
        val header = data["header"] ?: title

        setImage(data["image"] as String?)
        if (this.parent is RenderableRecyclerView){
            Log.e("F", "R")
        }

        findViewById<DynamicTextView>(R.id.tvHeader).setContent(header)
        findViewById<DynamicTextView>(R.id.tvImageTitle).setContent(title)
        findViewById<DynamicTextView>(R.id.tvImageSubTitle).setContent(subTitle)

        var customProps = data["customProperties"] as HashMap<String, Any>?
        setupClick(customProps)

    }

    private fun setupClick(customProps: HashMap<String, Any>?) {
        if (customProps != null) {
            // The listener is attached only when clickUrl is present, and the map is copied into a
            // new HashMap on each click.
            if (customProps["clickUrl"] != null) {
                this.setOnClickListener {
                    Library.handleClick(
                        this.context,
                        it,
                        "clickUrl",
                        HashMap(customProps)
                    )
                }
            }
        }
    }

    override fun setJson(json: Any?) {
        // The renderer stores the JSON first, so the key-path lookups below read the stored
        // getRenderDelegate().json.
        getRenderDelegate().setJson(json)

        // GET image url
        val imageUrl = Utils.getObjectForKeyPath(
            getRenderDelegate().json,
            "substructure.0.data.imageUrl"
        )?.asString
        setImage(imageUrl)

        // get customProps for onclick
        val customProps =
            Utils.getObjectForKeyPath(getRenderDelegate().json, "data.customProperties")?.asJsonObject
        setupClick(customProps.toMap() as HashMap<String, Any>?)
    }


    private fun setImage(imageUrl: String?) {
        // A null URL leaves the current image as it is; otherwise the URL template is filled with
        // the fixed arguments 768 and 384 before loading.
        if (imageUrl != null) {
            val imageUrlFormatted =
                Utils.generateImageUrlFromTemplate(
                    imageUrl, 768, 384
                )

            imageView.setContent(imageUrlFormatted, true)
        }
    }


    override fun initDynamicRenderer() {
        // Creates a new renderer on every call and replaces any existing one.
        mRenderDelegate = DynamicRenderer(this, context)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        imageView = this.findViewById(R.id.image_view)
        // Skipped in the layout editor preview, so no renderer is created there.
        if (!isInEditMode) {
            initDynamicRenderer()
        }
    }

    override fun showRefreshView(show: Boolean) {

    }


}
