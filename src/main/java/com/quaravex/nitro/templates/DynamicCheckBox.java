package com.quaravex.nitro.templates;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.quaravex.nitro.tools.Utils;

/**
 * This class is a check box whose content managed dynamically.
 * It decides it's visibility by itself.
 * If the set data equals empty string then this view will hide.
 * The content of the check box can be set by string.
 */
public class DynamicCheckBox extends AppCompatCheckBox implements DynamicView {

    public DynamicCheckBox(Context context) {
        super(context);
    }

    public DynamicCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setContent(Object data) {
        // Null data makes the box visible, since only "" hides it. Non-String data shows the box
        // but keeps the current text.
        setVisibility("".equals(data) ? GONE : VISIBLE);

        if (data instanceof String) {
            setText(Utils.getLocalizedString((String) data));
        }
    }
}
