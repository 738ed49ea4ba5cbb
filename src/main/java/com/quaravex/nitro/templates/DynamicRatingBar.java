/*
 * Shows a rating taken from content, and hides the bar when the content is null.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatRatingBar;

public class DynamicRatingBar extends AppCompatRatingBar implements DynamicView {

    public DynamicRatingBar(Context context) {
        super(context);
    }

    public DynamicRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicRatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setContent(Object rate) {
        if (rate == null) {
            setVisibility(View.GONE);
        } else {
            if (rate instanceof String) {
                // Comma decimals are accepted, so "3,5" becomes 3.5; text that is not a number
                // throws NumberFormatException.
                this.setRating(Float.parseFloat(((String) rate).replace(",", ".").toString()));
            } else {
                // Any value that is not text must be a Float, otherwise the cast throws
                // ClassCastException.
                this.setRating((Float) rate);
            }

            setVisibility(View.VISIBLE);
        }
    }
}
