package com.quaravex.nitro.templates;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.facebook.imagepipeline.image.ImageInfo;

/**
 * A DynamicImageView that keeps filling its parent when an image is set in fit mode, instead of
 * taking the image's size. The image is scaled inside the view.
 */
public class MatchParentDynamicImageView extends DynamicImageView {

    public MatchParentDynamicImageView(Context context) {
        super(context);
    }

    public MatchParentDynamicImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MatchParentDynamicImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void updateImageViewSize(@Nullable ImageInfo imageInfo) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(layoutParams);
        }
    }
}
