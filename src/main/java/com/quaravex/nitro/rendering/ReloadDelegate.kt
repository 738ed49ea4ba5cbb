/*
 * Lets a Renderable view reload its content when a "reload_fragment" event arrives on the event
 * bus. register stores the view and an optional callback, then subscribes. onReloadEvent checks
 * that the event carries a DynamicRenderer matching the view's own delegate by structure id or
 * name. It then builds a fragment structure URL from the hosting activity's root structure name
 * and refreshes the delegate with it, passing results to the stored callback. unregister
 * unsubscribes and clears both fields.
 */
package com.quaravex.nitro.rendering

import android.view.View
import com.quaravex.nitro.interfaces.Renderable
import com.quaravex.nitro.model.NitroEvent
import com.quaravex.nitro.templates.RenderableActivity
import com.quaravex.nitro.tools.LoggerManager
import com.quaravex.nitro.tools.Utils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ReloadDelegate {

    private var renderCallback: Renderable.RenderCallback? = null
    private var reloadCandidate: Renderable? = null

    fun register(reloadCandidate: Renderable, renderCallback: Renderable.RenderCallback? = null) {
        // Candidates that are not Views are ignored without subscribing, since the handler needs
        // the view's context to reach its activity.
        if (reloadCandidate !is View)
            return

        this.reloadCandidate = reloadCandidate
        this.renderCallback = renderCallback

        // Subscribing after the fields are set means any delivered event sees the candidate.
        Utils.registerForEventBus(this)

        LoggerManager.debug("ReloadDelegate registered for $reloadCandidate")
    }

    fun unregister() {
        Utils.unRegisterForEventBus(this)

        LoggerManager.debug("ReloadDelegate un-registered for $reloadCandidate")

        reloadCandidate = null
        renderCallback = null
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReloadEvent(event: NitroEvent) {
        // Reload fragment
        if (event.eventType != "reload_fragment" ||
                event.extraData == null ||
                event.extraData !is DynamicRenderer ||
                reloadCandidate == null)
            return

        // A finishing or destroyed host activity ends the reload here.
        val activity = ((reloadCandidate as View).context as RenderableActivity?)?.takeIf { !it.isFinishing && !it.isDestroyed } ?: return

        val renderer = event.extraData as DynamicRenderer? ?: return

        val renderDelegate = reloadCandidate!!.renderDelegate ?: return

        val structureIdentifier = getStructureIdentifier(renderDelegate, renderer)

        if (structureIdentifier.isNullOrBlank() || activity.rootStructureName.isNullOrBlank())
            return

        val structureURL = Utils.getUniqueStructureUrl("structureref", activity.rootStructureName, "fragment", structureIdentifier)

        val queryParams = activity.rootQueryParams

        if (queryParams == null)
            renderDelegate.refreshWithURL(structureURL, true, true, object: Renderable.RenderCallback {
                override fun onResult(result: Any) {
                    // renderCallback is read only when the result arrives, so a result that lands
                    // after unregister is dropped.
                    renderCallback?.onResult(result)
                }
            })
        else
            renderDelegate.refreshWithURL(structureURL, true, true, object: Renderable.RenderCallback {
                override fun onResult(result: Any) {
                    renderCallback?.onResult(result)
                }
            }, queryParams)
    }

    /**
     * An id match wins over a name match. Delegate and event ids "a"/"a" return "a"; ids "a"/"c"
     * with names "b"/"b" return "b". Anything else returns null, and the reload is skipped.
     */
    private fun getStructureIdentifier(renderDelegate: DynamicRenderer, render: DynamicRenderer): String? {
        if (!renderDelegate.structureId.isNullOrBlank() && renderDelegate.structureId == render.structureId)
            return renderDelegate.structureId

        return if (!renderDelegate.structureName.isNullOrBlank() && renderDelegate.structureName == render.structureName)
            renderDelegate.structureName
        else null

    }
}
