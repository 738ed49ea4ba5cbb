/*
 * Shows or hides the switch depending on whether Utils counts the content as empty, and uses text
 * content, localized, as its label.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

import com.quaravex.nitro.tools.Utils;

public class DynamicSwitch extends SwitchCompat implements DynamicView {

    public DynamicSwitch(Context context) {
        super(context);
    }

    public DynamicSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setContent(Object content) {
        setVisibility(Utils.isEmptyContent(content) ? GONE : VISIBLE);

        // Content that is not text only affects visibility and leaves the label as it was.
        if (content instanceof String) {
            setText(Utils.getLocalizedString((String) content));
        }
    }
}
