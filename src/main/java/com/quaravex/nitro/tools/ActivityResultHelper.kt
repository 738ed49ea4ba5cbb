/*
 * Waits on the event bus for one ActivityResultEvent with a matching request code, passes it to
 * the callback, then unregisters itself. The companion set holds each waiting helper until that
 * event arrives. Because this is a data class, helpers with an equal code and callback share one
 * entry in the set.
 */
package com.quaravex.nitro.tools

import com.quaravex.nitro.event.ActivityResultEvent

import org.greenrobot.eventbus.Subscribe

data class ActivityResultHelper(
    private val requestCode: Int,
    private val resultCallback: ActivityResultCallback?
) {
    companion object {
        private val listeners = mutableSetOf<ActivityResultHelper>()
    }

    init {
        listeners.add(this)
        Utils.registerForEventBus(this)
    }

    @Subscribe
    fun onActivityResultEvent(event: ActivityResultEvent) {
        if (event.requestCode != requestCode) {
            return
        }
        resultCallback?.onActivityResult(
            requestCode = event.requestCode,
            resultCode = event.resultCode,
            data = event.data,
        )
        listeners.remove(this)
        Utils.unRegisterForEventBus(this)
    }
}
