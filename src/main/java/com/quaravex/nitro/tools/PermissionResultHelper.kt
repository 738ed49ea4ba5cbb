package com.quaravex.nitro.tools

import com.quaravex.nitro.event.permissions.PermissionResultEvent
import org.greenrobot.eventbus.Subscribe

/**
 * Helper class to listen to permission results
 */
data class PermissionResultHelper(private val permissionResultCallback: PermissionResultCallback?, private val requestCode: Int) {
    /**
     * Constructing a helper registers it; no separate subscribe call is needed.
     */
    init {
        // Keep this helper referenced until its permission result arrives
        listeners.add(this)

        Utils.registerForEventBus(this)
    }

    @Subscribe
    fun onPermissionEvent(event: PermissionResultEvent) {
        // Return if this is not the selected requestCode
        if (event.permissionRequestCode != requestCode) {
            // Results for other request codes are ignored, and the helper stays registered.
            return
        }

        // Call callback if this was the selected requestCode
        if (event.isGranted) {
            permissionResultCallback?.onPermissionGranted(requestCode)
        } else {
            permissionResultCallback?.onPermissionDenied(requestCode)
        }

        // remove the listener
        listeners.remove(this)
        // After one matching result the helper detaches, so each helper reports at most once.
        Utils.unRegisterForEventBus(this)
    }

    companion object {
        /**
         * This set is shared by every helper. Because helpers are data classes, an equal callback
         * and request code count as one entry.
         */
        private val listeners = LinkedHashSet<PermissionResultHelper>()
    }
}
