package com.quaravex.nitro.templates;

import java.util.HashMap;

/**
 * Outcome of a web flow (login, logout, subscription pages) shown in a RenderableWebView. The
 * params are the query parameters of the redirect URL that ended the flow.
 */
public interface WebViewClientDelegate {
    void onSuccess(String url, HashMap<String, Object> params);

    void onCanceled(String url, HashMap<String, Object> params);

    void onFailed(String url, HashMap<String, Object> params);
}
