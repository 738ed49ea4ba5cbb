/*
 * Fans analytics calls out to up to two service clients, GTM and Mixpanel, chosen once at
 * construction from the "analytics" section of the settings client configurations. Each interface
 * method forwards to whichever clients were created. A service that is not enabled leaves its
 * client null, and calls skip it. Clearing the visitor id, tokens, push-notification and flush
 * calls reach only Mixpanel.
 */
package com.quaravex.nitro.analytics

import android.content.Context
import android.os.Bundle

import com.quaravex.nitro.managers.SettingsManager

import java.util.ArrayList
import java.util.HashMap

class MultipleAnalyticsClient : AnalyticsClient {

  private lateinit var applicationContext: Context
  private var mixpanelAnalyticsClient: MixpanelAnalyticsClient? = null
  private var gtmAnalyticsClient: GtmAnalyticsClient? = null

  init {
    val config = SettingsManager.getInstance().clientConfigurations.value()
    val analyticsConfig = config?.get("analytics")
    analyticsConfig?.let {
      val clientsConfig = it["client"] as ArrayList<*>
      clientsConfig.forEach { client ->
        client as HashMap<*, *>
        // Only a Boolean true enables an entry, so a missing flag or the string "true" leaves that
        // service off.
        if (client["enabled"] == true) {
          when (client["service"]) {
            "GTM" -> {
              // A second enabled entry for the same service replaces the earlier instance, so
              // there is at most one client per service.
              gtmAnalyticsClient = GtmAnalyticsClient()
            }
            "mixpanel" -> {
              mixpanelAnalyticsClient = MixpanelAnalyticsClient()
            }
          }
        }
      }
    }
  }

  override fun initClient(context: Context) {
    applicationContext = context
    gtmAnalyticsClient?.initClient(applicationContext)
    mixpanelAnalyticsClient?.initClient(applicationContext)
  }

  override fun logEvent(eventType: String, params: Bundle) {
    mixpanelAnalyticsClient?.logEvent(eventType, params)
    gtmAnalyticsClient?.logEvent(eventType, params)
  }

  override fun optionTracking(enabled: Boolean) {
    gtmAnalyticsClient?.optionTracking(enabled)
    mixpanelAnalyticsClient?.optionTracking(enabled)
  }

  override fun updateVisitorId(visitorId: String) {
    gtmAnalyticsClient?.updateVisitorId(visitorId)
    mixpanelAnalyticsClient?.updateVisitorId(visitorId)
  }

  override fun clearVisitorId() {
    mixpanelAnalyticsClient?.clearVisitorId()
  }

  /**
   * Entries that are not HashMaps or lack a "token" key are skipped. Each remaining value is
   * converted to a string and passed to Mixpanel, and nothing happens when Mixpanel is disabled.
   */
  override fun setTokenList(token: ArrayList<Any>) {
    token.forEach { obj ->
      if (obj is java.util.HashMap<*, *>) {
        if (obj.contains("token")) {
          mixpanelAnalyticsClient?.setToken(obj["token"].toString())
        }
      }
    }
  }

  override fun fetchPushNotificationOption() {
    mixpanelAnalyticsClient?.fetchPushNotificationOption()
  }

  override fun setupPushNotifications(enabled: Boolean) {
    mixpanelAnalyticsClient?.setupPushNotifications(enabled)
  }

  override fun pushNotificationOptIn() {
    mixpanelAnalyticsClient?.pushNotificationOptIn()
  }

  override fun pushNotificationOptOut(context: Context, data: Any) {
    mixpanelAnalyticsClient?.pushNotificationOptOut(context, data)
  }

  /**
   * Unlike the other methods, this one needs Mixpanel to be enabled, because the !! throws when
   * its client is null.
   */
  override fun isUserTokenRegistered(): Boolean
    = mixpanelAnalyticsClient!!.isUserTokenRegistered

  override fun flushEvents() {
    mixpanelAnalyticsClient?.flushEvents()
  }
}
