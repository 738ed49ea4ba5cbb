/*
 * Turns a data map into a dismissible banner view. setData fills its title, description, image and
 * two buttons, wires button clicks and optional swipe gestures, and sets the first visibility from
 * display-rule conditions or from a persisted closed flag. Every way of leaving the banner,
 * whether a button click or a finished swipe animation, goes through handleButtonClick. That
 * method posts a hidden event on the default EventBus, stores the closed flag, tracks the click
 * and hands any URL to Library. Each instance registers on the bus during setData and unregisters
 * when detached, so every attached banner collapses when any one is closed.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import com.google.gson.JsonObject
import com.quaravex.nitro.Library
import com.quaravex.nitro.R
import com.quaravex.nitro.interfaces.Renderable
import com.quaravex.nitro.managers.SettingsManager
import com.quaravex.nitro.templates.gestures.OnSwipeTouchListener
import com.quaravex.nitro.tools.ConditionsProcessor
import com.quaravex.nitro.tools.Utils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RenderableBanner : RenderableConstraintLayout {

    /**
     * Stays null until setData receives non-empty display rules. Once set, its reached value
     * replaces the stored closed flag in isVisible, and its observer drives visibility whenever
     * the conditions change.
     */
    private var conditionsProcessor: ConditionsProcessor? = null

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    constructor(context: Context, attrs: AttributeSet?) : super(
        context,
        attrs
    )

    constructor(context: Context) : super(context)

    /**
     * The base implementation runs first; a null map still reaches the base class but leaves the
     * banner's content, listeners and bus registration untouched.
     */
    override fun setData(data: HashMap<String, Any>?) {
        super.setData(data)
        setupBanner(data)
    }

    private fun setupBanner(data: HashMap<String, Any>?) {
        if (data != null) {
            // An absent key gives null here, and null or empty rules fall through to the
            // stored-flag path below.
            val displayRules = data[KEY_DISPLAY_RULES] as HashMap<String, Any>?
            if (!displayRules.isNullOrEmpty()) {
                conditionsProcessor = ConditionsProcessor(displayRules as Map<String, Any>, object : ConditionsProcessor.ConditionsObserver {
                    override fun onConditionsValueChanged(result: Boolean) {
                        toggleBannerVisibility(result)
                    }
                })
            } else {
                // Without rules, visibility is applied once from isVisible, so a banner closed
                // earlier collapses again as soon as it is given data.
                toggleBannerVisibility(isVisible())
            }
            subscribeToEventBus()
            setupContent(data)
            setupClicks(data)
            setupGestures(data)
        }
    }

    private fun isVisible(): Boolean {
        // A processor, when present, decides alone. Without one, a missing or false flag both
        // count as visible, because only an exact true hides the banner.
        return conditionsProcessor?.let {
            it.reached
        } ?: run {
            SettingsManager.fetchValue(BANNER_WAS_CLOSED) != true
        }
    }

    private fun setupContent(data: Map<String, Any>) {
        // Each child is looked up by id, so the layout must contain all five ids; otherwise
        // findViewById returns null and the setContent call fails.
        findViewById<DynamicTextView>(R.id.title).setContent(Utils.getValueByKey(data, KEY_TITLE))
        findViewById<DynamicTextView>(R.id.description).setContent(Utils.getValueByKey(data, KEY_DESCRIPTION))
        findViewById<DynamicImageView>(R.id.image).setContent(Utils.getValueByKey(data, KEY_ICON))
        findViewById<DynamicButton>(R.id.button_positive).setContent(Utils.getValueByKey(data, KEY_POSITIVE_BUTTON_TEXT))
        findViewById<DynamicButton>(R.id.button_negative).setContent(Utils.getValueByKey(data, KEY_NEGATIVE_BUTTON_TEXT))
    }

    private fun setupClicks(data : HashMap<String, Any>) {
        val positiveButton = findViewById<DynamicButton>(R.id.button_positive)
        positiveButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                // The config and URL are read from the captured map when the button is pressed,
                // not when setData ran, so the buttons follow that map's current contents.
                val trackingConfig = data[KEY_POSITIVE_BUTTON_TRACKING_CONFIG] as HashMap<String, Any>?
                val clickUrl = Utils.getValueByKey(data, KEY_POSITIVE_BUTTON_CLICK_URL)
                handleButtonClick(v, clickUrl, trackingConfig)
            }
        })

        val negativeButton = findViewById<DynamicButton>(R.id.button_negative)
        negativeButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                val trackingConfig = data[KEY_NEGATIVE_BUTTON_TRACKING_CONFIG] as HashMap<String, Any>?
                val clickUrl = Utils.getValueByKey(data, KEY_NEGATIVE_BUTTON_CLICK_URL)
                handleButtonClick(v, clickUrl, trackingConfig)
            }
        })
    }

    override fun setTrackingConfig(trackingConfig : String?) {
        // Gson parses the JSON string into a tree that Utils turns into a map, and that map
        // replaces the delegate's previous tracking config.
        val root = Utils.getGson().fromJson(trackingConfig, JsonObject::class.java)
        val config = Utils.toMap(root) as HashMap<String, Any>
        renderDelegate.trackingConfig = config
        // The impression is sent only while isVisible holds. A closed banner, or one whose
        // conditions are not reached, stores the config without tracking it.
        if (isVisible()) {
            Renderable.track(renderDelegate.trackingConfig)
        }
    }


    private fun handleButtonClick(view: View, clickUrl: String?, clickEventTrackingConfig: HashMap<String, Any>?) {
        // Closing comes first, so the hide event and the stored flag are in place before tracking
        // runs and before Library opens anything.
        closeBanner()

        Renderable.trackEventByConfig(clickEventTrackingConfig)

        // A null URL skips navigation, yet the banner is still closed and the click still tracked.
        // Swipes reach here with their exitAction as the URL.
        clickUrl?.let {
            val uri = Uri.parse(clickUrl)
            // The scheme picks the route. A value such as "promo" parses with no scheme and goes
            // to Library as a plain string with null extras. A value with a scheme is wrapped in a
            // params map under "clickUrl" together with the clicked view.
            if (uri.scheme != null) {
                val params = hashMapOf<String, Any>(
                    "clickUrl" to clickUrl
                )
                Library.handleClick(context, view, "clickUrl", params)
            } else {
                Library.handleClick(context, clickUrl, null, null)
            }
        }
    }

    /**
     * Nothing is attached unless both the gestures map and its swipes map are present.
     */
    private fun setupGestures(data: Map<String, Any>) {
        (data[KEY_GESTURES] as HashMap<String, Any>?)?.let { gestures ->
            (gestures[KEY_SWIPES] as HashMap<String, Any>?)?.let { swipes ->
                val builder = OnSwipeTouchListener.Builder(this.context)

                // Each threshold setter is called only when its key exists and Utils.isInteger
                // accepts the value; otherwise the builder is left as it was.
                if (swipes.contains(KEY_SWIPE_HORIZONTAL_THRESHOLD)) {
                    val value = Utils.getValueByKey(swipes, KEY_SWIPE_HORIZONTAL_THRESHOLD)
                    if (Utils.isInteger(value)) builder.setHorizontalSwipeThreshold(
                        value.toInt()
                    )
                }
                if (swipes.contains(KEY_SWIPE_VERTICAL_THRESHOLD)) {
                    val value = Utils.getValueByKey(swipes, KEY_SWIPE_VERTICAL_THRESHOLD)
                    if (Utils.isInteger(value)) builder.setVerticalSwipeThreshold(
                        value.toInt()
                    )
                }
                if (swipes.contains(KEY_SWIPE_HORIZONTAL_VELOCITY_THRESHOLD)) {
                    val value = Utils.getValueByKey(swipes, KEY_SWIPE_HORIZONTAL_VELOCITY_THRESHOLD)
                    if (Utils.isInteger(value)) builder.setHorizontalVelocityThreshold(
                        value.toInt()
                    )
                }
                if (swipes.contains(KEY_SWIPE_VERTICAL_VELOCITY_THRESHOLD)) {
                    val value = Utils.getValueByKey(swipes, KEY_SWIPE_VERTICAL_VELOCITY_THRESHOLD)
                    if (Utils.isInteger(value)) builder.setVerticalVelocityThreshold(
                        value.toInt()
                    )
                }

                // A direction is enabled just by its key being present. If its map lacks
                // trackingConfig or exitAction, the swipe still slides out and closes the banner,
                // passing null config and a null URL on.
                if (swipes.contains(KEY_SWIPE_TO_LEFT)) {
                    builder.setSwipeToLeftEnabled(true)
                    val leftSwipe = swipes[KEY_SWIPE_TO_LEFT] as HashMap<String, Any>?
                    val trackingConfig = leftSwipe?.get("trackingConfig") as HashMap<String, Any>?
                    val exitAction = Utils.getValueByKey(leftSwipe, KEY_EXIT_ACTION)
                    val action = object : Runnable {
                        override fun run() {
                            // Slides off to the left by the full width while keeping the vertical
                            // offset. With a width of 1080 it moves to translationX -1080 over 100
                            // ms, and only then does the click handling run.
                            dismiss(-width.toFloat(), translationY, Runnable {
                                handleButtonClick(this@RenderableBanner, exitAction, trackingConfig)
                            })
                        }
                    }
                    builder.setOnSwipeLeftAction(action)
                }
                if (swipes.contains(KEY_SWIPE_TO_TOP)) {
                    builder.setSwipeToTopEnabled(true)
                    val topSwipe = swipes[KEY_SWIPE_TO_TOP] as HashMap<String, Any>?
                    val trackingConfig = topSwipe?.get("trackingConfig") as HashMap<String, Any>?
                    val exitAction = Utils.getValueByKey(topSwipe, KEY_EXIT_ACTION)
                    val action = object : Runnable {
                        override fun run() {
                            // Moves up by the view's own height, leaving translationX where it is.
                            dismiss(translationX, -height.toFloat(), Runnable {
                                handleButtonClick(this@RenderableBanner, exitAction, trackingConfig)
                            })
                        }
                    }
                    builder.setOnSwipeTopAction(action)
                }
                if (swipes.contains(KEY_SWIPE_TO_RIGHT)) {
                    builder.setSwipeToRightEnabled(true)
                    val rightSwipe = swipes[KEY_SWIPE_TO_RIGHT] as HashMap<String, Any>?
                    val trackingConfig = rightSwipe?.get("trackingConfig") as HashMap<String, Any>?
                    val exitAction = Utils.getValueByKey(rightSwipe, KEY_EXIT_ACTION)
                    val action = object : Runnable {
                        override fun run() {
                            // Mirror of the left swipe: the view slides to translationX +width.
                            dismiss(width.toFloat(), translationY, Runnable {
                                handleButtonClick(this@RenderableBanner, exitAction, trackingConfig)
                            })
                        }
                    }
                    builder.setOnSwipeRightAction(action)
                }
                if (swipes.contains(KEY_SWIPE_TO_BOTTOM)) {
                    builder.setSwipeToBottomEnabled(true)
                    val bottomSwipe = swipes[KEY_SWIPE_TO_BOTTOM] as HashMap<String, Any>?
                    val trackingConfig = bottomSwipe?.get("trackingConfig") as HashMap<String, Any>?
                    val exitAction = Utils.getValueByKey(bottomSwipe, KEY_EXIT_ACTION)
                    val action = object : Runnable {
                        override fun run() {
                            // Moves down by the view's own height, leaving translationX unchanged.
                            dismiss(translationX, height.toFloat(), Runnable {
                                handleButtonClick(this@RenderableBanner, exitAction, trackingConfig)
                            })
                        }
                    }
                    builder.setOnSwipeBottomAction(action)
                }

                // The built listener replaces any touch listener set earlier on this view.
                setOnTouchListener(builder.build())
            }
        }
    }

    private fun dismiss(x: Float, y: Float, action: Runnable?) {
        // withEndAction runs the callback on the UI thread after the translation ends, so closing
        // and navigation happen once the banner is off-screen.
        animate().translationY(y).translationX(x).setDuration(100).withEndAction(action).start()
    }

    private fun closeBanner() {
        // Every registered banner, this one included, receives the event on the main thread and
        // collapses. The stored flag then keeps banners without display rules hidden on later
        // setData calls.
        EventBus.getDefault().post(BannerVisibilityChanged(false))
        SettingsManager.storeValue(BANNER_WAS_CLOSED, true)
    }

    private fun subscribeToEventBus() {
        // greenrobot EventBus throws if the same subscriber registers twice, and setData can run
        // more than once on one view; this check avoids that exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun bannerVisibilityChanged(event: BannerVisibilityChanged) {
        toggleBannerVisibility(event.visible)
    }

    fun toggleBannerVisibility(visible: Boolean) {
        if (visible) {
            // Showing only sets VISIBLE; the collapse restores the layout height when it ends.
            findViewById<RenderableBanner>(R.id.banner_root).visibility = View.VISIBLE
        } else {
            // findViewById also matches the view itself, so banner_root may be this banner or a
            // child with that id. Its size is read before the animation starts.
            findViewById<RenderableBanner>(R.id.banner_root).let {
                // Collapse the banner, then hide it
                val initialHeight = it.measuredHeight
                // The original layout height, possibly a constant such as WRAP_CONTENT, is saved
                // so it can be put back after the collapse.
                val initialParamHeight = it.layoutParams.height

                val a: Animation = object : Animation() {
                    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                        // On the final frame the view goes GONE and gets its saved height back
                        // instead of staying at zero.
                        if (interpolatedTime == 1f) {
                            findViewById<RenderableBanner>(R.id.banner_root).visibility = View.GONE
                            findViewById<RenderableBanner>(R.id.banner_root).layoutParams.height = initialParamHeight
                        } else {
                            // Height shrinks with the interpolated time. For a measured height of
                            // 300, a time of 0.5 gives 300 - 150 = 150 pixels, and requestLayout
                            // makes the parent apply it each frame.
                            findViewById<RenderableBanner>(R.id.banner_root).layoutParams.height = initialHeight - (initialHeight * interpolatedTime).toInt()
                            findViewById<RenderableBanner>(R.id.banner_root).requestLayout()
                        }
                    }

                    // Returning true tells the framework that this animation changes the view's
                    // bounds on each frame.
                    override fun willChangeBounds(): Boolean {
                        return true
                    }
                }

                a.duration = 250
                // The 250 ms animation runs on this banner while its frames resize banner_root.
                startAnimation(a)
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // After detaching, the bus stops delivering events to this view; a reattached view
        // registers again only when setData runs again.
        EventBus.getDefault().unregister(this)
    }

    companion object {
        /**
         * Persisted key shared by all banners: once any banner is closed, every banner without
         * display rules starts hidden.
         */
        const val BANNER_WAS_CLOSED = "BANNER_WAS_CLOSED"
        /**
         * Keys read from the map passed to setData, or from its gestures and swipes sub-maps.
         */
        const val KEY_TITLE = "title"
        const val KEY_DESCRIPTION = "description"
        const val KEY_ICON = "icon"
        const val KEY_POSITIVE_BUTTON_TEXT = "positiveButtonText"
        const val KEY_NEGATIVE_BUTTON_TEXT = "negativeButtonText"
        const val KEY_POSITIVE_BUTTON_CLICK_URL = "positiveButtonClickUrl"
        const val KEY_NEGATIVE_BUTTON_CLICK_URL = "negativeButtonClickUrl"
        const val KEY_DISPLAY_RULES = "displayRules"
        const val KEY_GESTURES = "gestures"
        const val KEY_SWIPES = "swipes"
        const val KEY_POSITIVE_BUTTON_TRACKING_CONFIG = "positiveButtonTrackingConfig"
        const val KEY_NEGATIVE_BUTTON_TRACKING_CONFIG = "negativeButtonTrackingConfig"
        const val KEY_SWIPE_HORIZONTAL_THRESHOLD = "horizontalSwipeThreshold"
        const val KEY_SWIPE_VERTICAL_THRESHOLD = "verticalSwipeThreshold"
        const val KEY_SWIPE_HORIZONTAL_VELOCITY_THRESHOLD = "horizontalVelocityThreshold"
        const val KEY_SWIPE_VERTICAL_VELOCITY_THRESHOLD = "verticalVelocityThreshold"

        /**
         * Direction keys inside the swipes map; each maps to a map that may carry "trackingConfig"
         * and an exitAction.
         */
        const val KEY_SWIPE_TO_LEFT = "left"
        const val KEY_SWIPE_TO_TOP = "top"
        const val KEY_SWIPE_TO_RIGHT = "right"
        const val KEY_SWIPE_TO_BOTTOM = "bottom"
        const val KEY_EXIT_ACTION = "exitAction"
    }
}
