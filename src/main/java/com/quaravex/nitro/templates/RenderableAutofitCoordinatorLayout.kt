/*
 * Turns off the AppBarLayout's scroll behavior when the RecyclerView's last item fits fully on
 * screen, and turns it back on when it doesn't. After rendering, onFinishRender finds both views
 * and hooks three triggers: app bar offset changes, the first layout pass, and adapter data
 * changes. Each trigger ends in updateScrolling, which chooses between the two toggle methods. The
 * adapter path only rechecks while the app bar is fully expanded, tracked in lastScrollOffset.
 * appBarScrollingEnabled stops the toggles from reassigning layout params when the state would not
 * change.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.quaravex.nitro.R
import com.quaravex.nitro.tools.Utils

open class RenderableAutofitCoordinatorLayout: RenderableCoordinatorLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private var recyclerView: RecyclerView? = null
    private var appBarLayout: AppBarLayout? = null
    private var appBarScrollingEnabled: Boolean = true
    /**
     * Display width and height in pixels, read once during construction; only the height is used,
     * as the visibility cutoff.
     */
    private val screenSize: IntArray
    /**
     * Latest app bar offset: 0 when fully expanded, negative as it collapses.
     */
    private var lastScrollOffset: Int = 0

    init {
        val displayMetrics = DisplayMetrics()
        val wm: WindowManager = Utils.getWindowManager(context)
        wm.defaultDisplay.getMetrics(displayMetrics)
        screenSize = intArrayOf(displayMetrics.widthPixels, displayMetrics.heightPixels)
    }

    override fun onFinishRender() {
        // If either view is missing nothing is wired up, but appBarLayout stays assigned when only
        // the RecyclerView is absent.
        appBarLayout = findViewById(R.id.appBar) ?: return
        val recycleView = findViewById<RecyclerView>(R.id.recycleView) ?: return
        recyclerView = recycleView

        appBarLayout?.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener{

            override fun onOffsetChanged(layout: AppBarLayout?, verticalOffset: Int) {
                lastScrollOffset = verticalOffset
                // Rechecks only when fully expanded, so the behavior is never swapped partway
                // through a collapse.
                if (verticalOffset == 0) {
                    updateScrolling(recycleView)
                }
            }
        })

        //initial state
        if (ViewCompat.isLaidOut(recycleView) && !recycleView.isLayoutRequested) {
            updateScrolling(recycleView)
        }
        else {
            // Before layout, item positions are unknown, so a one-shot listener waits for the next
            // layout pass and then removes itself.
            recycleView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener{
                override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    view.removeOnLayoutChangeListener(this)
                    updateScrolling(recycleView)
                }
            })
        }
        // Returns without observing anything if no adapter is set at this point.
        registerAdapterObserver(recycleView)
    }

    private fun registerAdapterObserver(recycleView: RecyclerView) {
        val adapter = recycleView.adapter ?: return
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                onAdapterItemsChanged()
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                onAdapterItemsChanged()
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                onAdapterItemsChanged()
            }

            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                onAdapterItemsChanged()
            }

            private fun onAdapterItemsChanged() {
                // Skipped while the bar is collapsed, when the offset is negative.
                if (lastScrollOffset == 0) {
                    // Waits for the next layout so the changed items have views.
                    recycleView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                            view.removeOnLayoutChangeListener(this)
                            updateScrolling(recycleView)
                        }
                    })
                }
            }
        })
    }

    private fun updateScrolling(recycleView: RecyclerView) {
        val lm = recycleView.layoutManager ?: return
        if (lm is LinearLayoutManager) {
            // -1 means no item is fully visible yet; the current scrolling state is left
            // unchanged.
            if (lm.findLastCompletelyVisibleItemPosition() == -1) {
                return // no completely visible item yet
            }

            // findViewByPosition gives null when the last item has no attached view, so the list
            // counts as overflowing and scrolling is turned on. Example: 30 items with 10 on
            // screen leaves item 29 detached, so scrolling is enabled.
            if (viewIsVisible(lm.findViewByPosition(lm.itemCount - 1))) {
                turnOffToolbarScrolling()
            }
            else {
                turnOnToolbarScrolling()
            }
        }
    }

    private fun viewIsVisible(view: View?): Boolean {
        if (view == null) {
            return false
        }
        val location = intArrayOf(0, 0)
        view.getLocationOnScreen(location)
        // Example: top at 1700 and height 150 on a 1920-pixel display gives 1850 < 1920, so
        // visible. A bottom exactly at 1920 counts as not visible.
        return view.height + location[1] < screenSize[1]
    }

    open fun turnOffToolbarScrolling() {
        // Early returns keep repeated calls from reassigning layout params.
        if (appBarScrollingEnabled == false) {//already turned off
            return
        }
        if (appBarLayout == null) {
            return
        }

        appBarScrollingEnabled = false

        val params = (appBarLayout!!.layoutParams as CoordinatorLayout.LayoutParams)
        // Reassigning layoutParams below makes the view use the changed params.
        params.behavior = null//detach AppBarLayout Behavior and leave scrolling turned off
        appBarLayout!!.layoutParams = params
    }

    open fun turnOnToolbarScrolling() {
        if (appBarScrollingEnabled == true) {//already turned on
            return
        }
        if (appBarLayout == null) {
            return
        }

        appBarScrollingEnabled = true

        val params = (appBarLayout!!.layoutParams as CoordinatorLayout.LayoutParams)
        val appBarLayoutBehavior = AppBarLayout.Behavior()
        // The new behavior starts at the last known offset, so the app bar keeps its current
        // position instead of resetting to it.
        appBarLayoutBehavior.setTopAndBottomOffset(lastScrollOffset)
        params.behavior = appBarLayoutBehavior
        appBarLayout!!.layoutParams = params
    }
}
