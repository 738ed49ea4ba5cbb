package com.quaravex.nitro.templates;

/**
 * Called by CustomWebView once its page content has a height, i.e. has been drawn.
 */
public interface OnContentRenderedListener {
    void onContentRendered();
}
