/*
 * Draws a URL link in the inherited link style, minus the underline.
 */
package com.quaravex.nitro.tools;

import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * A link drawn without its underline.
 */
public class URLNoUnderlineSpan extends URLSpan {

    public URLNoUnderlineSpan(String url) {
        super(url);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // This runs after the parent has set the underline, so it overrides it.
        ds.setUnderlineText(false);
    }
}
