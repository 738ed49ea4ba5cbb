/*
 * Shows an image on a button from a String: a value starting with "http" is loaded as a URI, and
 * any other value is looked up as a drawable resource name. An empty string hides the button, and
 * null leaves it unchanged.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

import com.quaravex.nitro.tools.Utils;

public class DynamicImageButton extends AppCompatImageButton implements DynamicView{

    public DynamicImageButton(Context context) {
        super(context);
        _init();
    }

    public DynamicImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init();
    }

    public DynamicImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setContent(Object data) {
        if (data == null) {
            return;
        }

        // Visibility is set before the image is chosen, so an empty name hides the button and then
        // still passes through the resource lookup.
        setVisibility(TextUtils.isEmpty((String)data)? View.GONE:View.VISIBLE);

        // The test is a plain prefix match, so both "http" and "https" addresses take the URI
        // branch.
        if (data instanceof String && ((String)data).startsWith("http")) {
            this.setImageURI(Uri.parse((String) data));
        } else {
            this.setImageResource(Utils.getDrawableResByName((String) data));
        }
    }

    private void _init()
    {

    }
}
