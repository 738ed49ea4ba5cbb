package com.quaravex.nitro.templates;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

/**
 * It extends the TabLayout with support for dynamic methods like setContent
 */
public class DynamicTabLayout extends TabLayout implements DynamicView {
    /**
     * Each constructor only delegates; visibility is left alone until setContent runs.
     */
    public DynamicTabLayout(Context context) {
        super(context);
    }

    public DynamicTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Added in case content is empty to hide this view
     *
     * @param content The content to be set, expected to be a string
     */
    @Override
    public void setContent(Object content) {
        // Null leaves visibility as it is. Any other content must be a String, or the cast throws.
        if (content != null) {
            setVisibility(TextUtils.isEmpty((String) content) ? View.GONE : View.VISIBLE);
        }
    }
}
