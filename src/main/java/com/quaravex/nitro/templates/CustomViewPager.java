package com.quaravex.nitro.templates;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.quaravex.nitro.tools.Utils;

/**
 * A wrapped class of {@link ViewPager} that measures
 * the correct height of its children
 */
public class CustomViewPager extends ViewPager {
    /**
     * When false, both touch handlers return false, so the user cannot swipe between pages.
     */
    boolean mSwipable = true;

    public CustomViewPager(@NonNull Context context) {
        super(context);
    }

    public CustomViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mSwipable && super.onInterceptTouchEvent(ev);

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mSwipable && super.onTouchEvent(ev);
    }

    public void setSwipeable(boolean swipable) {
        mSwipable = swipable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An EXACTLY spec skips this block and is passed straight to the final measure.
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        // Unspecified means that the ViewPager is in a ScrollView WRAP_CONTENT.
        // At Most means that the ViewPager is not in a ScrollView WRAP_CONTENT.
        if (mode == MeasureSpec.UNSPECIFIED || mode == MeasureSpec.AT_MOST) {

            int height = 0;

            // The first measure lets ViewPager create and measure its pages, so the children exist
            // for the loop below.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // Get maximum page height from screen height
            int maxPageHeight = (int) (Utils.getScreenHeightInDP() * getResources().getDisplayMetrics().density);

            // Find the height of all of its children from screen height.
            for(int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // An unspecified height lets each page report its natural height.
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int pageHeight = child.getMeasuredHeight();
                if(pageHeight > maxPageHeight) maxPageHeight = pageHeight;
            }

            height = maxPageHeight;

            // Fixes the final height to the tallest value found. For example, a floor of 640 with
            // pages of 500 and 900 gives 900.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
