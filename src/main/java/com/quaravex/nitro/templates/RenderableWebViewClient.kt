/*
 * Connects a RenderableWebView to the Android WebView callbacks. A loading dialog opens when a
 * page starts and closes when the page finishes or when the web view reports that its content has
 * been rendered. Redirects to the auth prefix are read as query parameters and passed to the
 * delegate as success, cancel or failure. Main-frame load errors are reported to the delegate's
 * client as failures. The companion object looks up the running activity through reflection on the
 * framework's ActivityThread.
 */
package com.quaravex.nitro.templates

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.R
import com.quaravex.nitro.managers.LocalizationManager
import com.quaravex.nitro.tools.DialogUtils
import com.quaravex.nitro.tools.LoggerManager
import com.quaravex.nitro.tools.Utils
import java.util.Locale

class RenderableWebViewClient(private val mDelegate: RenderableWebView?) : WebViewClient() {

    /**
     * Holds at most one loading dialog per load; onPageLoaded clears it so the next onPageStarted
     * can open a new one.
     */
    private var mLoadingDialog: Dialog? = null

    init {
        // Rendered content dismisses the dialog just as onPageFinished does, so whichever comes
        // first closes it.
        this@RenderableWebViewClient.mDelegate?.webView?.onContentRenderedListener = object : OnContentRenderedListener {
            override fun onContentRendered() {
                this@RenderableWebViewClient.onPageLoaded()
            }
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // The dialog is tied to NitroApplication's current activity, not to the web view's
        // context, so nothing opens when that activity is null.
        if (mLoadingDialog == null && mDelegate != null && !mDelegate.isActivityFinished&& NitroApplication.getCurrentActivity() != null) {
            mLoadingDialog = DialogUtils.showLoadingDialog(NitroApplication.getCurrentActivity(), LocalizationManager.getInstance().getTranslatedStringById(R.string.loading), false)
        }
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // A null request also counts as a main-frame error, because the safe call gives null and
        // null != false; subresource failures are ignored.
        if (mDelegate != null && mDelegate.clientDelegate != null && request?.isForMainFrame != false) {
            mDelegate.clientDelegate?.onFailed(mDelegate.url, HashMap())
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        onPageLoaded()
    }

    private fun onPageLoaded() {
        // Dismissal is skipped when the delegate's activity has finished, but the reference is
        // still dropped below.
        if (mLoadingDialog != null && mLoadingDialog!!.isShowing){
            if (mDelegate != null && !mDelegate.isActivityFinished) {
                mLoadingDialog?.dismiss()
            }
        }
        mLoadingDialog = null
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        LoggerManager.debug("Redirect url: %s", url)
        // A null url also takes this branch and is parsed for parameters.
        return if (url == null || url.startsWith("http://auth.example/nitro")) {
            if (mDelegate != null) {
                val urlParams = Utils.getUrlParams(url)

                val errorCode = urlParams["errorCode"] as String?

                if (errorCode != null) {
                    // The error code is lowercased first, so "PIN_ERROR" and "pin_error" match
                    // alike; unknown codes trigger no callback but still make the method return
                    // true.
                    when (errorCode.lowercase(Locale.getDefault())) {
                        "token_not_valid" -> {
                            mDelegate.onFailed(url, urlParams)
                        }
                        "no_valid_number" -> {
                            // This and the next two cases reload the redirect inside the web view.
                            if (view != null) view.loadUrl(url)
                        }
                        "no_valid_pin" -> {
                            if (view != null) view.loadUrl(url)
                        }
                        "pin_error" -> {
                            if (view != null) view.loadUrl(url)
                        }
                    }
                }

                // Both the error code and the status are checked, so one redirect carrying both
                // can fire two delegate callbacks.
                val status = urlParams[RenderableWebView.QUERY_PARAM_KEY_STATUS] as String?
                if (status != null) {

                    when (status.lowercase(Locale.getDefault())) {
                        RenderableWebView.QUERY_PARAM_VALUE_SUCCESS -> {
                            // Auth Success
                            mDelegate.onSuccess(url, urlParams)
                        }
                        "home" -> {
                            // Treated as a cancel followed by an unknown failure
                            mDelegate.onCanceled(url, urlParams)
                            mDelegate.onFailed(url, hashMapOf(RenderableWebView.QUERY_PARAM_KEY_STATUS to RenderableWebView.QUERY_PARAM_UNKNOWN))
                        }
                        RenderableWebView.QUERY_PARAM_VALUE_ERROR -> {
                            // Auth Failure
                            mDelegate.onFailed(url, urlParams)
                        }
                        RenderableWebView.QUERY_PARAM_VALUE_CANCELLED -> {
                            // Auth Cancelled
                            mDelegate.onCanceled(url, urlParams)
                        }
                        else -> mDelegate.onFailed(url, hashMapOf(RenderableWebView.QUERY_PARAM_KEY_STATUS to RenderableWebView.QUERY_PARAM_UNKNOWN))
                    }
                }
                // Only a redirect with neither parameter is left to WebViewClient's default
                // handling; any other is consumed.
                if (status == null && errorCode == null) super.shouldOverrideUrlLoading(view, url) else true
            }
            else {
                LoggerManager.warn("RenderableWebView WebViewDelegate is null")
                // Without a delegate, auth redirects are consumed and nothing is loaded.
                true
            }
        } else {
            super.shouldOverrideUrlLoading(view, url)
        }
    }

    companion object {
        val activity: Activity?
            get() {
                try {
                    @SuppressLint("PrivateApi") val activityThreadClass = Class.forName("android.app.ActivityThread")
                    val activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null)
                    val activitiesField = activityThreadClass.getDeclaredField("mActivities")
                    activitiesField.isAccessible = true

                    // A null activity map ends the lookup with null.
                    val activities = activitiesField[activityThread] as Map<*,*>?
                        ?: return null
                    for (activityRecord in activities.values) {
                        val activityRecordClass: Class<*> = activityRecord!!.javaClass
                        val pausedField = activityRecordClass.getDeclaredField("paused")
                        pausedField.isAccessible = true
                        // The result is the first record, in map iteration order, whose paused
                        // flag is false; when every record is paused the getter falls through to
                        // null.
                        if (!pausedField.getBoolean(activityRecord)) {
                            val activityField = activityRecordClass.getDeclaredField("activity")
                            activityField.isAccessible = true
                            return activityField[activityRecord] as Activity
                        }
                    }
                } catch (e: Exception) {
                    // Reflection lookup is best effort; any failure yields null
                }
                return null
            }
    }
}
