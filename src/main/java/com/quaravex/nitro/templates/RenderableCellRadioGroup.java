/*
 * Binds a radio group and a confirm button from one data map. After the parent binding, it sets
 * the button label, passes the whole map to the radio group, and wires the button only when the
 * click URL uses the action scheme. Both child views are looked up in onFinishInflate, so setData
 * must come after inflation.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.quaravex.nitro.Library;
import com.quaravex.nitro.R;

import java.util.HashMap;

public class RenderableCellRadioGroup extends RenderableCellConstraintLayout {

    public static final String POSITIVE_BUTTON_TEXT = "positiveButtonText";
    public static final String POSITIVE_BUTTON_CLICK_URL = "positiveButtonClickUrl";

    private DynamicButton mDynamicButton;
    private DynamicRadioGroup mDynamicRadioGroup;

    public RenderableCellRadioGroup(Context context) {
        super(context);
    }

    public RenderableCellRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RenderableCellRadioGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mDynamicRadioGroup = findViewById(R.id.dynamicRadioGroup);
        mDynamicButton = findViewById(R.id.button_positive);
    }

    @Override
    public void setData(final HashMap<String, Object> data) {

        super.setData(data);

        if (data.containsKey(POSITIVE_BUTTON_TEXT))
            mDynamicButton.setContent(data.get(POSITIVE_BUTTON_TEXT));

        mDynamicRadioGroup.setContent(data);

        if (data.containsKey(POSITIVE_BUTTON_CLICK_URL)) {

            final Uri clickUrl = Uri.parse(String.valueOf(data.get(POSITIVE_BUTTON_CLICK_URL)));

            if ("action".equals(clickUrl.getScheme())) {

                mDynamicButton.setOnClickListener(view -> {
                    // The selection is read when the button is clicked, not when the view is
                    // bound. It is written into the same map the caller passed in, so the handler
                    // sees the current choice.
                    data.put("selectedItem", mDynamicRadioGroup.getSelectedKey());
                    Library.handleClick(getContext(), clickUrl.getHost(), mDynamicButton, data);
                });
            }
        }
    }
}
