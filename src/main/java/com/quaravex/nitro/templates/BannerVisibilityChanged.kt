package com.quaravex.nitro.templates

/**
 * event for receive a change in banner visibility.
 */
data class BannerVisibilityChanged(val visible: Boolean)
