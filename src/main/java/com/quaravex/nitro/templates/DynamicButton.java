package com.quaravex.nitro.templates;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.quaravex.nitro.tools.Utils;

import java.util.HashMap;

/**
 * This class is a button whose content managed dynamically.
 * It decides it's visibility by itself.
 * If the set data equals empty string then this view will hide.
 * The content of the button can be set by string or string map.
 */
public class DynamicButton extends AppCompatButton implements DynamicView {
    public DynamicButton(Context context) {
        super(context);
        _init();
    }

    public DynamicButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init();
    }

    public DynamicButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _init();
    }

    private void _init() {
    }

    /**
     * Null content leaves text and visibility unchanged, and an empty String hides the button. Any
     * other value shows it, but only String or HashMap content replaces the text.
     */
    @Override
    public void setContent(Object content) {
        if (content != null) {

            boolean emptyText = content instanceof String && TextUtils.isEmpty((String) content);
            setVisibility(emptyText ? GONE : VISIBLE);

            if (content instanceof String) {
                setText(Utils.getLocalizedString((String) content));
            } else if (content instanceof HashMap) {
                setText(Utils.getLocalizedString(content));
            }
        }
    }
}
