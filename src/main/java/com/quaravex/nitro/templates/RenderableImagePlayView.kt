/*
 * Shows a main image with title, subtitle and header texts, plus a play button that opens a
 * configurable URL. setJson reads two maps from the JSON: customProperties, which becomes the
 * click payload, and the data of the first substructure element, which supplies the image URL. The
 * button listener reads buttonClickUrl only when tapped, so it may be set before or after setJson.
 * The refresh view is the view itself, and showing it does nothing.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.util.AttributeSet
import android.view.View

import com.quaravex.nitro.Library
import com.quaravex.nitro.R
import com.quaravex.nitro.tools.Utils
import com.quaravex.nitro.tools.toMap

class RenderableImagePlayView : RenderableConstraintLayout {

	/**
	 * Stays null until setButtonClickUrl is called; while null, tapping the play button does
	 * nothing.
	 */
	private var buttonClickUrl: String? = null

	@JvmOverloads
	constructor(context: Context) : super(context) {
		_init()
	}

	@JvmOverloads
	constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
		_init()
	}

	@JvmOverloads
	constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
		_init()
	}

	private fun _init() {
	}


	override fun getEmptyView(): View? {
		return findViewById(android.R.id.empty)
	}

	override fun getRefreshView(): View {
		return this
	}

	override fun showRefreshView(refreshed: Boolean) { /* NO OP */
	}

	/**
	 * The view may be absent from the layout, in which case the title is ignored.
	 */
	fun setTitle(title: String?) {
		val tvTitle = findViewById<DynamicTextView?>(R.id.tvTitle)
		if (tvTitle != null) tvTitle.setContent(title)
	}

	fun setSubtitle(subtitle: String?) {
		val tvTitle = findViewById<DynamicTextView?>(R.id.tvSubtitle)
		if (tvTitle != null) tvTitle.setContent(subtitle)
	}

	fun setHeader(header: String?) {
		val tvTitle = findViewById<DynamicTextView?>(R.id.tvHeader)
		if (tvTitle != null) tvTitle.setContent(header)
	}

	fun setButtonClickUrl(buttonClickUrl: String?) {
		this.buttonClickUrl = buttonClickUrl
	}

	fun setButtonText(buttonText: String?) {
		val btnPlay = findViewById<DynamicButton>(R.id.btnPlay)
		btnPlay.setContent(buttonText)
	}

	override fun setJson(json: Any?) {
		// The JSON is stored in renderDelegate and then read back from renderDelegate.json for
		// both lookups.
		renderDelegate.setJson(json)

		// Either map may be null when its path is missing; setupImage and setupClick both accept
		// null.
		val convertedCustomProps = Utils.getObjectForKeyPath(renderDelegate.json, "data.customProperties")?.asJsonObject.toMap() as HashMap<String, Any?>?
		val convertedElementData = Utils.getObjectForKeyPath(renderDelegate.json, "substructure.0.data")?.asJsonObject.toMap() as HashMap<String, Any?>?

		setupImage(convertedElementData)
		setupClick(convertedCustomProps)
    }

	/**
	 * With no customProperties, no listener is attached to the play button.
	 */
	private fun setupClick(customProps : HashMap<String, Any?>?) {
		if (customProps != null) {
			val btnPlay = findViewById<DynamicButton>(R.id.btnPlay)
			btnPlay.setOnClickListener {
				val clickUrl = buttonClickUrl
				if (clickUrl != null) {
					// A copy is made so the "clickUrl" entry written here never alters customProps
					// between taps.
					Library.handleClick(this@RenderableImagePlayView.context, it,  "clickUrl", HashMap<String, Any?>(customProps).apply {
						put("clickUrl", clickUrl)
					})
				}
			}
		}
	}

	private fun setupImage(elementData: HashMap<String, Any?>?) {
		// The raw template URL is passed through generateImageUrlFromTemplate with 768 and 768
		// before display; a missing entry passes null.
		val imageUrl = elementData?.get("imageUrl") as String?
		val generatedImageUrl = Utils.generateImageUrlFromTemplate(imageUrl, 768, 768)
		findViewById<DynamicImageView>(R.id.ivMainImage).setContent(generatedImageUrl, false)
	}
}
