/*
 * Activity that shows one URL, passed as an intent extra, in an immersive full-screen WebView.
 * getIntent builds the launching intent; onCreate applies the full-screen flags, inflates the
 * layout, then configures and loads the WebView, showing a progress bar until the client reports
 * that the page finished. Immersive mode is reapplied whenever the window regains focus, and the
 * Back key walks the WebView's history before leaving the activity.
 */
package com.quaravex.nitro.templates

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.WebViewClientCompat

import com.quaravex.nitro.R

open class FullScreenWebView : AppCompatActivity() {

    companion object {

        const val URL = "url"

        /**
         * Stores the URL under the URL key, which onCreate reads back.
         */
        fun getIntent(context: AppCompatActivity, url: String): Intent {
            return Intent(context, FullScreenWebView::class.java).apply {
                putExtra(URL, url)
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFullScreenActivity()
        setContentView(R.layout.activity_full_screen_web_view)
        // With no extras or no URL value nothing is loaded, and the progress bar keeps whatever
        // visibility the layout gives it.
        intent.extras?.apply {
            get(URL)?.apply {
                loadContentUrl(toString())
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun loadContentUrl(url: String) {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        // The client is set before loadUrl so that the first page's finish hides the progress bar.
        findViewById<WebView>(R.id.webViewContent).webViewClient = getWebViewClient()
        findViewById<WebView>(R.id.webViewContent).settings.javaScriptEnabled = true // enable javascript
        findViewById<WebView>(R.id.webViewContent).settings.setSupportZoom(true)
        findViewById<WebView>(R.id.webViewContent).settings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.webViewContent).settings.useWideViewPort = true
        findViewById<WebView>(R.id.webViewContent).settings.domStorageEnabled = true
        findViewById<WebView>(R.id.webViewContent).loadUrl(url)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Flags are reapplied each time focus returns so the system bars are hidden again.
            setFullScreenActivity()
        }
    }

    private fun setFullScreenActivity() {
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    private fun getWebViewClient(): WebViewClient {
        return object : WebViewClientCompat() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        }
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is consumed only while the WebView has history; otherwise it falls through to the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
            && findViewById<WebView>(R.id.webViewContent).canGoBack()
        ) {
            findViewById<WebView>(R.id.webViewContent).goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
