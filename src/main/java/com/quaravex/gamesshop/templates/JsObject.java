package com.quaravex.gamesshop.templates;

import android.webkit.JavascriptInterface;

/**
 * Bridge between a web view's page and the app. The page calls
 * window.mDelegate.onAnyClick(type, url) when one of its buttons or links is tapped.
 */
public class JsObject {

    /**
     * Told of each tap in the page. It runs on the web view's JavaScript thread, not on the UI
     * thread.
     */
    public interface OnClickListener {
        void onClick(String source, String target);
    }

    private final OnClickListener mListener;

    public JsObject(OnClickListener listener) {
        mListener = listener;
    }

    @JavascriptInterface
    public void onAnyClick(String source, String target) {
        if (mListener != null) {
            mListener.onClick(source, target);
        }
    }
}
