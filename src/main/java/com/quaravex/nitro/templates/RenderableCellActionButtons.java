/*
 * Cell with a left and a right action button. setData binds each button to an "action" URL from
 * its own data key. The URL's host names the action passed to Library.handleClick.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.quaravex.nitro.Library;
import com.quaravex.nitro.R;
import com.quaravex.nitro.rendering.DynamicRenderer;

import java.util.HashMap;

public class RenderableCellActionButtons extends RenderableConstraintLayout {

    private DynamicButton mLeftActionButton, mRightActionButton;
    public static final String RIGHT_BUTTON_CLICK_URL = "rightButtonClickUrl";
    public static final String LEFT_BUTTON_CLICK_URL = "leftButtonClickUrl";

    public DynamicViewInfo getDynamicViewInfo() {
        return super.getDynamicViewInfo();
    }

    private void _init() {
    }

    public RenderableCellActionButtons(Context context) {
        super(context);
    }

    public RenderableCellActionButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RenderableCellActionButtons(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initDynamicRenderer() {
        super.initDynamicRenderer();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The setters and setData use both buttons, so both ids must exist in the inflated layout.
        mLeftActionButton = findViewById(R.id.leftActionButton);
        mRightActionButton = findViewById(R.id.rightActionButton);
    }

    public void setLeftActionButtonTitle(String setLeftActionButtonTitle) {
        mLeftActionButton.setContent(setLeftActionButtonTitle);
    }

    public void setRightActionButtonTitle(String setRightActionButtonTitle) {
        mRightActionButton.setContent(setRightActionButtonTitle);
    }

    public DynamicRenderer getRenderDelegate() {
        return super.getRenderDelegate();
    }

    public void setData(HashMap<String, Object> data) {
        super.setData(data);
        setButtonClickAction(data, RIGHT_BUTTON_CLICK_URL, mRightActionButton);
        setButtonClickAction(data, LEFT_BUTTON_CLICK_URL, mLeftActionButton);
    }

    private void setButtonClickAction(HashMap<String, Object> data, String buttonClickUrl, DynamicButton rightButton) {
        // The previous listener is cleared first, so a rebind with data lacking the key leaves the
        // button inert.
        rightButton.setOnClickListener(null);
        if (data.containsKey(buttonClickUrl)) {
            String url = String.valueOf(data.get(buttonClickUrl));
            Uri uri = Uri.parse(url);
            if ("action".equals(uri.getScheme())) {
                rightButton.setOnClickListener(v -> Library.handleClick(getContext(), uri.getHost(), rightButton, data));
            }
        }
    }
}
