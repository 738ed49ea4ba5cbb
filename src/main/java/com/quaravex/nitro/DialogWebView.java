/*
 * A WebView whose constructors all end in _init, which gives it a transparent background so that
 * whatever lies behind the view shows through around the page content.
 */
package com.quaravex.nitro;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class DialogWebView extends WebView {
    public DialogWebView(Context context) {
        super(context);
        _init();
    }

    public DialogWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init();
    }

    public DialogWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _init();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public DialogWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        _init();
    }

    private void _init() {
        // Colour 0 is ARGB 0x00000000, a fully transparent value.
        setBackgroundColor(0);
    }
}
