/*
 * Extends WebView to report rendered content: each invalidate that sees a nonzero content height
 * notifies the listener, and the listener is cleared on detach.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

class CustomWebView : WebView {
    var onContentRenderedListener: OnContentRenderedListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr)


    override fun invalidate() {
        super.invalidate()

        // Call the callback when the content is rendered
        if (contentHeight > 0){
            onContentRenderedListener?.onContentRendered()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        onContentRenderedListener = null
    }
}
