/*
 * Makes a view follow the finger while it is dragged, and reports quick flings as left, right, up
 * or down swipes. Builder gathers direction flags, thresholds and actions and copies them into a
 * new listener. onTouch moves the view on each ACTION_MOVE using the offset saved at ACTION_DOWN,
 * slides it back on ACTION_UP, and passes every event to a GestureDetector. That detector's
 * GestureListener checks a finished fling against the thresholds and calls the matching onSwipe
 * method, which logs and runs its action.
 */
package com.quaravex.nitro.templates.gestures

import android.annotation.SuppressLint
import android.content.Context
import android.view.GestureDetector
import android.view.GestureDetector.SimpleOnGestureListener
import android.view.MotionEvent
import android.view.View
import android.view.View.OnTouchListener
import android.view.animation.AccelerateDecelerateInterpolator

import com.quaravex.nitro.tools.LoggerManager

import kotlin.math.abs

class OnSwipeTouchListener private constructor(context: Context) : OnTouchListener {

    /**
     * The direction flags only limit dragging in onTouch. onFling never reads them, so a fling in
     * a disabled direction still calls its action.
     */
    var swipeToLeft = false
    var swipeToTop = false
    var swipeToRight = false
    var swipeToBottom = false

    /**
     * Offset between the view's translation and the finger's raw screen position, taken on
     * ACTION_DOWN. Each move puts the view at raw + offset, so the grab point stays under the
     * finger. Example: translationX 50 and rawX 300 give dX -250, and a finger at 280 moves the
     * view to translationX 30.
     */
    private var dX = 0f
    private var dY = 0f

    private var onSwipeLeftAction: Runnable? = null
    private var onSwipeTopAction: Runnable? = null
    private var onSwipeRightAction: Runnable? = null
    private var onSwipeBottomAction: Runnable? = null

    /**
     * These are copied from the Builder in build. onFling compares with a strict greater-than, so
     * with the default 100 a fling of exactly 100 px or 100 px/s doesn't count.
     */
    private var verticalVelocityThreshold = SWIPE_VELOCITY_THRESHOLD
    private var horizontalVelocityThreshold = SWIPE_VELOCITY_THRESHOLD
    private var verticalSwipeThreshold = SWIPE_THRESHOLD
    private var horizontalSwipeThreshold = SWIPE_THRESHOLD

    /**
     * Gathers settings for one listener, and each setter returns this for chaining. Nothing is
     * checked, so zero or negative thresholds are used as given. If a setter is never called,
     * directions are off, thresholds are 100 and actions are null.
     */
    class Builder(private val context: Context) {

        private var verticalVelocityThreshold = SWIPE_VELOCITY_THRESHOLD
        private var horizontalVelocityThreshold = SWIPE_VELOCITY_THRESHOLD
        private var verticalSwipeThreshold = SWIPE_THRESHOLD
        private var horizontalSwipeThreshold = SWIPE_THRESHOLD

        private var swipeToLeftEnabled = false
        private var swipeToTopEnabled = false
        private var swipeToRightEnabled = false
        private var swipeToBottomEnabled = false

        private var onSwipeLeftAction: Runnable? = null
        private var onSwipeTopAction: Runnable? = null
        private var onSwipeRightAction: Runnable? = null
        private var onSwipeBottomAction: Runnable? = null

        fun setVerticalVelocityThreshold(verticalVelocityThreshold: Int): Builder {
            this.verticalVelocityThreshold = verticalVelocityThreshold
            return this
        }

        fun setHorizontalVelocityThreshold(horizontalVelocityThreshold: Int): Builder {
            this.horizontalVelocityThreshold = horizontalVelocityThreshold
            return this
        }

        fun setVerticalSwipeThreshold(verticalSwipeThreshold: Int): Builder {
            this.verticalSwipeThreshold = verticalSwipeThreshold
            return this
        }

        fun setHorizontalSwipeThreshold(horizontalSwipeThreshold: Int): Builder {
            this.horizontalSwipeThreshold = horizontalSwipeThreshold
            return this
        }

        fun setSwipeToLeftEnabled(swipeToLeftEnabled: Boolean): Builder {
            this.swipeToLeftEnabled = swipeToLeftEnabled
            return this
        }

        fun setSwipeToTopEnabled(swipeToTopEnabled: Boolean): Builder {
            this.swipeToTopEnabled = swipeToTopEnabled
            return this
        }

        fun setSwipeToRightEnabled(swipeToRightEnabled: Boolean): Builder {
            this.swipeToRightEnabled = swipeToRightEnabled
            return this
        }

        fun setSwipeToBottomEnabled(swipeToBottomEnabled: Boolean): Builder {
            this.swipeToBottomEnabled = swipeToBottomEnabled
            return this
        }

        fun setOnSwipeLeftAction(onSwipeLeftAction: Runnable?): Builder {
            this.onSwipeLeftAction = onSwipeLeftAction
            return this
        }

        fun setOnSwipeTopAction(onSwipeTopAction: Runnable?): Builder {
            this.onSwipeTopAction = onSwipeTopAction
            return this
        }

        fun setOnSwipeRightAction(onSwipeRightAction: Runnable?): Builder {
            this.onSwipeRightAction = onSwipeRightAction
            return this
        }

        fun setOnSwipeBottomAction(onSwipeBottompAction: Runnable?): Builder {
            this.onSwipeBottomAction = onSwipeBottompAction
            return this
        }

        /**
         * The listener's constructor is private, so this is the only way to make one. Each call
         * returns a new listener holding the values set at that moment, and later setter calls
         * don't reach listeners already built.
         */
        fun build(): OnSwipeTouchListener {
            val onSwipeTouchListener = OnSwipeTouchListener(context)

            onSwipeTouchListener.swipeToLeft = swipeToLeftEnabled
            onSwipeTouchListener.swipeToTop = swipeToTopEnabled
            onSwipeTouchListener.swipeToRight = swipeToRightEnabled
            onSwipeTouchListener.swipeToBottom = swipeToBottomEnabled

            onSwipeTouchListener.verticalVelocityThreshold = verticalVelocityThreshold
            onSwipeTouchListener.horizontalVelocityThreshold = horizontalVelocityThreshold
            onSwipeTouchListener.verticalSwipeThreshold = verticalSwipeThreshold
            onSwipeTouchListener.horizontalSwipeThreshold = horizontalSwipeThreshold

            onSwipeTouchListener.onSwipeLeftAction = onSwipeLeftAction
            onSwipeTouchListener.onSwipeTopAction = onSwipeTopAction
            onSwipeTouchListener.onSwipeRightAction = onSwipeRightAction
            onSwipeTouchListener.onSwipeBottomAction = onSwipeBottomAction

            return onSwipeTouchListener
        }
    }

    /**
     * These are the default minimum fling distance in raw screen pixels and the minimum fling
     * speed in pixels per second, the unit GestureDetector reports.
     */
    companion object {
        private const val SWIPE_THRESHOLD = 100
        private const val SWIPE_VELOCITY_THRESHOLD = 100
    }

    private val gestureDetector: GestureDetector

    init {
        // GestureListener is an inner class, so its onFling reads this listener's thresholds and
        // calls its onSwipe methods.
        gestureDetector = GestureDetector(context, GestureListener())
    }

    /**
     * Always returns the detector's result. Because GestureListener.onDown returns true,
     * ACTION_DOWN yields true, and that keeps the rest of the gesture coming to this view.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        return when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Both offsets must be set before any move, since every ACTION_MOVE in this
                // gesture reuses them.
                dX = view.translationX - event.rawX
                dY = view.translationY - event.rawY
                gestureDetector.onTouchEvent(event)
            }
            MotionEvent.ACTION_UP -> {
                // On release the view slides back to its layout position over 200 ms, but only
                // when no Animation is attached to it.
                if (view.animation == null) {
                    view.animate()
                        .translationX(0f)
                        .translationY(0f)
                        .setDuration(200)
                        .setInterpolator(AccelerateDecelerateInterpolator())
                        .start()
                }
                // The release goes to the detector after the return animation starts. A fling is
                // recognised on this event, so swipe actions run on release.
                gestureDetector.onTouchEvent(event)
            }
            MotionEvent.ACTION_MOVE -> {
                if ((swipeToLeft || swipeToTop || swipeToRight || swipeToBottom)) {
                    // With duration 0, each move step reaches its new translation without easing.
                    val animate = view.animate().setDuration(0)
                    val xPos = event.rawX + dX
                    val yPos = event.rawY + dY
                    // With both horizontal directions enabled, dragging is free. With only one,
                    // the target is pinned to 0 once xPos lands on the side that
                    // isn't enabled.
                    if (swipeToLeft && swipeToRight) {
                        animate.translationX(xPos)
                    } else if (swipeToLeft) {
                        if (xPos >= 0) {
                            animate.translationX(0f)
                        } else {
                            animate.translationX(xPos)
                        }
                    } else if (swipeToRight) {
                        // Example with only right enabled: an xPos of -40 pins translationX to 0,
                        // and an xPos of 60 sets it to 60.
                        if (xPos <= 0) {
                            animate.translationX(0f)
                        } else {
                            animate.translationX(xPos)
                        }
                    }
                    // Vertical moves follow the same rules. If neither direction on an axis is
                    // enabled, no translation is set for that axis and the view keeps its position
                    // there.
                    if (swipeToTop && swipeToBottom) {
                        animate.translationY(yPos)
                    } else if (swipeToTop) {
                        if (yPos >= 0) {
                            animate.translationY(0f)
                        } else {
                            animate.translationY(yPos)
                        }
                    } else if (swipeToBottom) {
                        if (yPos <= 0) {
                            animate.translationY(0f)
                        } else {
                            animate.translationY(yPos)
                        }
                    }
                    if (view.animation != null) {
                        view.animation.cancel()
                    }
                    animate.start()
                    gestureDetector.onTouchEvent(event)
                } else {
                    // With every direction disabled the view stays still, but the detector still
                    // sees the move, so flings are still reported.
                    gestureDetector.onTouchEvent(event)
                }
            }
            else -> gestureDetector.onTouchEvent(event)
        }
    }

    private inner class GestureListener : SimpleOnGestureListener() {
        /**
         * Returning true makes the detector report ACTION_DOWN as handled, so the view receives
         * the later events that lead to onFling.
         */
        override fun onDown(e: MotionEvent?): Boolean {
            return true
        }

        /**
         * Measures the finger's travel from the first down to the last event of the fling. Raw
         * screen coordinates are used because the view follows the finger, so coordinates relative
         * to the view would barely change. The larger axis decides, and a tie goes to vertical.
         * Example: diffX 150, diffY -40 and velocityX 300 pass both defaults and call
         * onSwipeRight. With diffX 90 nothing fires and false is returned, because the vertical
         * axis isn't tried.
         */
        override fun onFling(
            e1: MotionEvent,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            val result = false
            try {
                val diffY = e2.rawY - e1.rawY
                val diffX = e2.rawX - e1.rawX
                if (abs(diffX) > abs(diffY)) {
                    if (abs(diffX) > horizontalSwipeThreshold && abs(velocityX) > horizontalVelocityThreshold) {
                        if (diffX > 0) {
                            onSwipeRight()
                        } else {
                            onSwipeLeft()
                        }
                        return true
                    }
                } else {
                    if (abs(diffY) > verticalSwipeThreshold && abs(velocityY) > verticalVelocityThreshold) {
                        if (diffY > 0) {
                            onSwipeBottom()
                        } else {
                            onSwipeTop()
                        }
                        return true
                    }
                }
            } catch (exception: Exception) {
                // Actions run inside the try, so an exception from a check or an action is printed
                // and the fling is reported as not handled.
                exception.printStackTrace()
            }
            return result
        }
    }

    /**
     * These methods are public, so code can also trigger a swipe directly. Each one logs its
     * direction and runs its action if one was set; with no action it only logs.
     */
    fun onSwipeLeft() {
        LoggerManager.debug("GestureListener event: onSwipeLeft")
        this.onSwipeLeftAction?.run()
    }

    fun onSwipeRight() {
        LoggerManager.debug("GestureListener event: onSwipeRight")
        this.onSwipeRightAction?.run()
    }

    fun onSwipeTop() {
        LoggerManager.debug("GestureListener event: onSwipeTop")
        this.onSwipeTopAction?.run()
    }

    fun onSwipeBottom() {
        LoggerManager.debug("GestureListener event: onSwipeBottom")
        this.onSwipeBottomAction?.run()
    }
}
