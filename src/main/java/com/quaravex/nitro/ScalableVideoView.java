/*
 * Extends the platform VideoView so that its measured size follows a scale type read from layout
 * attributes. Normal keeps VideoView's own measurement, fill takes the whole size the parent
 * offers, and center crop enlarges one dimension so the video covers the offered area. onMeasure
 * lets VideoView measure first and then overrides the result, and layout applies offsets that the
 * center-crop measure resets to zero.
 */
package com.quaravex.nitro;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.VideoView;

public class ScalableVideoView extends VideoView {

    //region Fields - Private
    private int mScaleType;
    /**
     * Offsets added to every edge in applyCenterCropLayout; each center-crop measure pass sets
     * them back to 0.
     */
    private int mHorizontalAspectRatioThreshold;
    private int mVerticalAspectRatioThreshold;

    /**
     * These are matched against the integer read from the scaleType attribute; any other value
     * behaves like normal.
     */
    private static final int SCALE_TYPE_NORMAL = 0;
    private static final int SCALE_TYPE_CENTER_CROP = 1;
    private static final int SCALE_TYPE_FILL = 2;
    //endregion

    //region Constructors
    public ScalableVideoView(Context context) {
        this(context, null);
    }

    public ScalableVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScalableVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ScalableVideoView, 0, 0);
        try {
            mScaleType = styledAttributes.getInt(R.styleable.ScalableVideoView_scaleType, SCALE_TYPE_NORMAL);

        } finally {
            // Recycled in finally so the TypedArray is returned even if reading the attribute
            // throws.
            styledAttributes.recycle();
        }
    }
    //endregion

    //region Public Methods
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Must run first, because the crop branch reads the getMeasuredWidth and getMeasuredHeight
        // values that VideoView sets here.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (mScaleType == SCALE_TYPE_CENTER_CROP) {
            applyCenterCropMeasure(widthMeasureSpec, heightMeasureSpec);

        } else if (mScaleType == SCALE_TYPE_FILL) {
            applyFillMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        // Every other scale type uses the standard layout unchanged.
        if (mScaleType == SCALE_TYPE_CENTER_CROP) {
            applyCenterCropLayout(l, t, r, b);

        } else {
            super.layout(l, t, r, b);
        }
    }
    //endregion

    //region Private Methods
    private void applyCenterCropLayout(int left, int top, int right, int bottom) {
        int w = mHorizontalAspectRatioThreshold;
        int h = mVerticalAspectRatioThreshold;
        super.layout(left + w, top + h, right + w, bottom + h);
    }

    private void applyCenterCropMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int currentWidth = getMeasuredWidth();
        int currentHeight = getMeasuredHeight();

        // With a default of 0, getDefaultSize gives the spec size for EXACTLY and AT_MOST, and 0
        // for UNSPECIFIED.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);

        // layout offsets used by the center-crop layout
        mHorizontalAspectRatioThreshold = 0;
        mVerticalAspectRatioThreshold = 0;

        // Multiplies before dividing, so a ratio such as 1080/720 scales by 1.5 instead of
        // truncating to 1.
        if (currentHeight == height) {
            // height needs to be resized
            int correctHeight = width * height / currentWidth;
            setMeasuredDimension(width, correctHeight);
        }

        // Example: the parent offers 1080x1920 and VideoView measured 1080x608, so this branch
        // gives 1080*1920/608 = 3410 and measures 3410x1920. When both branches match, this one
        // runs last and its size wins.
        if (currentWidth == width && currentHeight != 0) {
            // width needs to be resized
            int correctWidth = width * height / currentHeight;
            setMeasuredDimension(correctWidth, height);
        }
    }

    private void applyFillMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);

        // Ignores the video's aspect ratio, so the content may be stretched.
        setMeasuredDimension(width, height);
    }
    //endregion
}
