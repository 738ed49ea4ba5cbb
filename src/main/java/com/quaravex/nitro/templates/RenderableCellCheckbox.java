/*
 * Settings cell that shows either a toggle or a checkbox, depending on whether the data has
 * "toggleTitle". setData reads the initial state from SettingsManager for "settingKey". It also
 * binds to a matching Property on the settings manager, so external changes are mirrored without
 * triggering click handling. A user change is tracked, may be visually reverted, and is then
 * handed to Library.handleCheckBoxClick. The listener is detached whenever the code sets the
 * checked state itself, and reattached afterwards.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.managers.SettingsManager;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.Property;
import com.quaravex.nitro.tools.Utils;

import java.util.EnumSet;
import java.util.HashMap;

public class RenderableCellCheckbox extends RenderableCellConstraintLayout {

    private static final String SETTING_KEY = "settingKey";
    private static final String TOGGLE_TITLE = "toggleTitle";
    private static final String ON_PARAM = "onParam";
    private static final String OFF_PARAM = "offParam";
    CompoundButton mCheckBox = null;
    HashMap<String, Object> mData = null;
    CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            trackCheck(RenderableCellCheckbox.this, isChecked);
            // With a clickUrl and a bound property, the box is flipped back, so it shows the new
            // value only once the property changes and its observer sets it.
            if (mData.containsKey("clickUrl") && mUpdateProperty != null) {
                // Detaching first keeps the programmatic reset from firing this listener again.
                mCheckBox.setOnCheckedChangeListener(null);
                mCheckBox.setChecked(!isChecked);
                mCheckBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
            }

            // Receives the user's chosen value even when the box was reverted above.
            Library.handleCheckBoxClick(NitroApplication.getCurrentActivity(), mCheckBox, mData, isChecked);
            LoggerManager.info(mData.get(SETTING_KEY) + " check changed to " + isChecked);
        }
    };

    Property<Boolean> mUpdateProperty = null;

    public RenderableCellCheckbox(Context context) {
        super(context);
        _init();
    }

    public RenderableCellCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init();
    }

    public RenderableCellCheckbox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _init();
    }

    private void _init() {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void setData(HashMap<String, Object> data) {
        super.setData(data);
        mData = data;
        if (mCheckBox != null) {
            // A rebind may switch between toggle and checkbox, so the previously used widget is
            // hidden and silenced.
            mCheckBox.setOnCheckedChangeListener(null);
            mCheckBox.setVisibility(GONE);
        }
        mCheckBox = findViewById(data.containsKey(TOGGLE_TITLE) ? R.id.toggle : R.id.checkbox);

        mCheckBox.setVisibility(VISIBLE);
        String settingKey = String.valueOf(data.get(SETTING_KEY));
        Object value = SettingsManager.fetchValue(settingKey);
        // Set before the listener is attached, so the initial state triggers no tracking or click
        // handling.
        mCheckBox.setChecked(Utils.isTrue(value));


        try {
            // The observer on the old property is dropped before binding to the property for the
            // new key.
            if (mUpdateProperty != null) {
                mUpdateProperty.removeObserver(this);
                mUpdateProperty = null;
            }
            // The property is looked up by the trimmed setting key.
            mUpdateProperty = (Property<Boolean>) Utils.getPropertyFromObject(NitroApplication.getInstance().getSettingsManager(), settingKey != null ? settingKey.trim(): null);

            if (mUpdateProperty != null) {
                // Reflect external changes without triggering the click handling
                mUpdateProperty.observe(this, EnumSet.of(Property.NotificationFlag.CHANGED), checked -> {
                    mCheckBox.setOnCheckedChangeListener(null);
                    mCheckBox.setChecked(checked);
                    mCheckBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
                });
            }
        } catch (Exception e) {
           // On failure the widget still works, but it does not follow external changes.
           LoggerManager.error(e, "cant locate the property with name %s for the check box", settingKey);
        }

        // Attached last, after all programmatic state changes.
        mCheckBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
    }

    /**
     * Tracks nothing without a tracking config or pageTitle. A "%s" in pageTitle is filled with
     * the on or off parameter; for example, "Alerts %s" with onParam "on" becomes "Alerts on" when
     * checked.
     */
    static protected void trackCheck(RenderableCell cell, boolean isChecked) {
        if (cell.getTrackingConfig() == null) {
            return;
        }

        HashMap trackingConfig = cell.getTrackingConfig();
        String pageCategory = (String) trackingConfig.get("pageCategory");
        String pageTitle = (String) trackingConfig.get("pageTitle");

        if (pageTitle != null && pageTitle.contains("%s")) {
            Object param = trackingConfig.get(isChecked ? ON_PARAM : OFF_PARAM);
            pageTitle = String.format(pageTitle, param);
        }
        if (pageTitle != null) {
            NitroApplication.getInstance().getAnalyticsManager().trackEvent(pageCategory, pageTitle);
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops property updates from reaching a detached view.
        if (mUpdateProperty != null) {
            mUpdateProperty.removeObserver(this);
        }
    }
}
