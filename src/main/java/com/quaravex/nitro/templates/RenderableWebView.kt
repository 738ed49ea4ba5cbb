/*
 * Hosts a CustomWebView inside a frame layout and passes the web client's success, cancel and
 * failure reports on to an optional delegate. Until onFinishInflate finds the inner view, load
 * requests are not sent. They are stored in url and mHeaders or in mHtml, then replayed once and
 * cleared. setJson reads data.customProperties.content and loads it as a URL when it parses as
 * one. Otherwise it loads it as localized HTML, with placeholders filled in when the JSON asks for
 * it.
 */
package com.quaravex.nitro.templates

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.util.Base64
import android.view.View
import android.webkit.URLUtil
import com.google.gson.JsonObject
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.R
import com.quaravex.nitro.managers.LocalizationManager
import com.quaravex.nitro.managers.SettingsManager
import com.quaravex.nitro.tools.FileUtils
import com.quaravex.nitro.tools.LoggerManager
import com.quaravex.nitro.tools.Utils
import java.util.Locale

class RenderableWebView : RenderableFrameLayout, WebViewClientDelegate {

  /**
   * Holds a pending URL only while webView is null and is cleared after replay, so it does not
   * track the page currently shown.
   */
  var url: String? = null
    private set
  private var mHtml: String? = null
  private var mHeaders: Map<String, String>? = null
  /**
   * Stays null until onFinishInflate looks up R.id.web_view, and every load method checks it to
   * choose between loading now and storing the request.
   */
  internal var webView: CustomWebView? = null

  var clientDelegate: WebViewClientDelegate? = null
    private set

  constructor(context: Context) : super(context) {
    _init()
  }

  constructor(context: Context, attrs: AttributeSet?): super(context, attrs){
      _init()
  }

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
    _init()
  }

  private fun _init() {
  }

  fun setDelegate(delegate: WebViewClientDelegate?) {
    this.clientDelegate = delegate
  }
  
  @SuppressLint("SetJavaScriptEnabled")
  override fun onFinishInflate() {
    super.onFinishInflate()
    // Setup the view
    this.webView = this.findViewById<View>(R.id.web_view) as CustomWebView?
    if (this.webView != null) {
      this.webView?.settings?.javaScriptEnabled = true
    }
    // The client is attached before any stored request is replayed, so those loads already report
    // through this view's callbacks.
    this.webView?.webViewClient = RenderableWebViewClient(this)

    // Load the stored URL if any
    // Load the stored HTML if any
    if (this.url != null) {
      if (this.mHeaders != null) webView?.loadUrl(this.url, this.mHeaders) else webView?.loadUrl(this.url)
      this.url = null
      this.mHeaders = null
    }
    else if (this.mHtml != null) {
      this.loadHtmlContent(this.mHtml!!)
      this.mHtml = null
    }
  }

  public override fun setBackgroundColor(color: Int) {
    super.setBackgroundColor(color)
    this.webView?.setBackgroundColor(color)
  }

  override fun setJson(json: Any) {
    super.setJson(json)

    // If the content is a valid URL load it as url
    // Else load the content as HTML
    val data = Utils.toMap(json as JsonObject)
    val content = Utils.getObjectForKeyPath(data, String.format("%s.%s.content", "data", "customProperties"))
    if (content != null) {
      if (URLUtil.isValidUrl(content.toString())) {
        this.webView?.loadUrl(content.toString())
      } else {
        var htmlText = Utils.getLocalizedString(content)

        // Placeholders are substituted only when customProperties.hasReplacements is true
        // according to Utils.isTrue.
        if (Utils.isTrue(Utils.getObjectForKeyPath(data, String.format("%s.%s.hasReplacements", "data", "customProperties")))) {
          htmlText = replaceParameters(htmlText)
        }

        this.webView?.loadDataWithBaseURL(null, htmlText?.toString(),
                String.format("text/html; charset=%s", "UTF-8".lowercase(Locale.getDefault())) ,"UTF-8" , null)
      }
    }
  }

  /**
   * Each token is replaced literally and case-sensitively, and null content yields null. With
   * version name 2.1 and code 40, "v%appVersion% (%appVersionCode%)" becomes "v2.1 (40)", because
   * the trailing % keeps the first token from matching the second. The SettingsManager values must
   * be non-null here.
   */
  private fun replaceParameters(content: String?): String? {

    val nitroApplication = NitroApplication.getInstance()
    val appName = nitroApplication.settingsManager.appName
    var finalHtmlString = content?.replace("%appName%", appName, false)
    finalHtmlString = finalHtmlString?.replace("%appVersion%", SettingsManager.getAppVersionName()!!, false)
    finalHtmlString = finalHtmlString?.replace("%appVersionCode%", SettingsManager.getAppVersionCode()!!, false)
    finalHtmlString = finalHtmlString?.replace("%environment%", SettingsManager.getEnvironment()!!, false)
    finalHtmlString = finalHtmlString?.replace("%changeLog%", FileUtils.readFileFromAssets("changelog.txt"), false)
    finalHtmlString = finalHtmlString?.replace("%countryCode%", SettingsManager.getCountryCode()!!, false)

    // Falls back to the translated no-subscription text when no purchase identifier is stored.
    val mmSubscriptionId = if (SettingsManager.getInstance().purchaseIdentifier.value() != null) SettingsManager.getInstance().purchaseIdentifier.value() else LocalizationManager.getInstance().getTranslatedStringById(R.string.no_subscription_bought_yet)
    finalHtmlString = finalHtmlString?.replace("%mmSubscriptionId%", mmSubscriptionId, false)

    return finalHtmlString
  }

  /**
   * Each callback logs first and then forwards to clientDelegate; without a delegate the outcome
   * is only logged.
   */
  override fun onSuccess(url: String?, urlParams: HashMap<String, Any>?) {
    LoggerManager.debug("Success Got token")
    this.clientDelegate?.onSuccess(url, urlParams)
  }

  override fun onCanceled(url: String?, urlParams: HashMap<String, Any>?) {
    LoggerManager.debug("WebView status: Canceled")
    this.clientDelegate?.onCanceled(url, urlParams)
  }

  override fun onFailed(url: String?, urlParams: HashMap<String, Any>?) {
    LoggerManager.debug("WebView status: Failed")
    this.clientDelegate?.onFailed(url, urlParams)
  }

  fun loadUrl(url: String?) {
    if (this.webView != null) {
      this.webView?.loadUrl(url)
    }
    else {
      this.url = url
      // Clearing headers makes sure a later replay uses the plain loadUrl overload, not headers
      // from an earlier call.
      this.mHeaders = null
    }
  }

  fun loadUrlWithHeaders(url: String?, extraHeaders: Map<String, String>?) {
    if (this.webView != null) {
      this.webView?.loadUrl(url, extraHeaders)
    }
    else {
      this.url = url
      this.mHeaders = extraHeaders
    }
  }

  fun loadHtml(html: String) {
    if (this.webView != null) {
      this.loadHtmlContent(html)
    }
    else {
      this.mHtml = html
    }
  }

  private fun loadHtmlContent(html: String) {
    // The markup is Base64-encoded without line breaks and loaded with the "base64" encoding, so
    // characters such as # or % are not read as URL syntax.
    this.webView?.loadData(Base64.encodeToString(html.toByteArray(Charsets.UTF_8), Base64.NO_WRAP), "text/html; charset=utf-8", "base64")
  }

  /**
   * Key and values for a status query parameter.
   */
  companion object {
    const val QUERY_PARAM_KEY_STATUS   = "status"
    const val QUERY_PARAM_VALUE_HOME   = "home"
    const val QUERY_PARAM_VALUE_SUCCESS = "success"
    const val QUERY_PARAM_VALUE_ERROR = "error"
    const val QUERY_PARAM_VALUE_CANCELLED = "cancelled"
    const val QUERY_PARAM_UNKNOWN = "unknown"
  }
}
