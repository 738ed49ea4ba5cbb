/*
 * Empty-state panel with an icon, a title, a description and an optional action button. setData
 * shows the button only when the map holds buttonClickUrl and applies an optional gradient. On
 * click it debounces, sends an analytics event if one is configured, and then hands the click to
 * Library. The setter methods push single values into the child views found in onFinishInflate, so
 * they work only after inflation.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;

import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.tools.ExtensionsKt;
import com.quaravex.nitro.tools.Utils;

import java.util.HashMap;

public class RenderableEmptyCategoryView extends RenderableConstraintLayout {

    DynamicImageView mIconImageView;
    DynamicTextView mTitleTextView;
    DynamicTextView mDescriptionTextView;

    DynamicButton mActionButton;

    @SuppressWarnings("WeakerAccess")
    private static final String BUTTON_GRADIENT = "buttonGradient";

    private static final String CLICK_TRACKING_CONFIG = "clickTrackingConfig";

    /**
     * Shared by every listener this view installs, so a rebind through setData does not reset the
     * one-second window.
     */
    private long mLastClickTime = 0;

    public RenderableEmptyCategoryView(Context context) {
        super(context);
    }

    public RenderableEmptyCategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RenderableEmptyCategoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mIconImageView = findViewById(R.id.empty_view_icon);
        mTitleTextView = findViewById(R.id.empty_view_title);
        mDescriptionTextView = findViewById(R.id.empty_view_description);
        mActionButton = findViewById(R.id.empty_view_button);
    }

    @Override
    public void setData(final HashMap<String, Object> data) {

        super.setData(data);

        if (data.containsKey("buttonClickUrl")) {
            mActionButton.setVisibility(VISIBLE);

            if (data.containsKey(BUTTON_GRADIENT))
                ExtensionsKt.setGradientBackground(mActionButton, (HashMap<String, Object>) data.get(BUTTON_GRADIENT));

            mActionButton.setOnClickListener(view -> {

                // prevent double click
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000)
                    return;
                // Only accepted clicks update the time. Clicks at 5000, 5600 and 6100 ms pass, are
                // dropped, and pass, because 6100 minus 5000 is 1100.
                mLastClickTime = SystemClock.elapsedRealtime();

                // A config of any type other than HashMap throws ClassCastException here.
                HashMap<String, Object> clickTrackingConfig = (HashMap<String, Object>) data.get(CLICK_TRACKING_CONFIG);

                // Both keys are required. Their values go through String.valueOf, so a null value
                // is sent as the text "null".
                if (clickTrackingConfig != null && clickTrackingConfig.containsKey("eventCategory") && clickTrackingConfig.containsKey("eventTitle"))
                    NitroApplication.getInstance().getAnalyticsManager().
                            trackEvent(String.valueOf(clickTrackingConfig.get("eventCategory")),
                                    String.valueOf(clickTrackingConfig.get("eventTitle")));

                // The key name is passed along with the map, not the URL itself.
                Library.handleClick(getContext(), mActionButton, "buttonClickUrl", data);
            });

        } else
            mActionButton.setVisibility(GONE);
    }

    public void setIcon(String value) {
        mIconImageView.setContent(value);
    }

    public void setTitle(String value) {
        mTitleTextView.setContent(value);
    }

    public void setDescription(String value) {
        mDescriptionTextView.setContent(value);
    }

    public void setActionButtonTitle(String value) {
        mActionButton.setContent(value);
    }

    /**
     * Overloads View.setBackground(Drawable): the name is resolved through Utils and the result is
     * passed to the platform setter.
     */
    public void setBackground(String name) {
        setBackground(Utils.getDrawableByName(name));
    }

    public DynamicButton getActionButton() {
        return mActionButton;
    }
}
