package com.quaravex.nitro.templates.carousel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.quaravex.nitro.tools.LoggerManager;

import java.lang.reflect.Field;

/**
 * The pager of a RenderableCarousel. Its page changes can take a set duration, and in infinite mode
 * it does not go back before a minimum position.
 */
public class RenderableCarouselViewPager extends ViewPager {

    private boolean mIsInfinite = false;
    private int mMinimumPosition = 0;

    public RenderableCarouselViewPager(@NonNull Context context) {
        super(context);
        _init();
    }

    public RenderableCarouselViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        _init();
    }

    private void _init() {
        // A swipe that ends before the minimum position is sent back to it.
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (mIsInfinite && position < mMinimumPosition) {
                    setCurrentItem(mMinimumPosition);
                }
            }
        });
    }

    /**
     * Sets how long, in milliseconds, every page change takes, swipes and setCurrentItem alike.
     * ViewPager keeps its scroller private, so it is replaced by reflection.
     */
    public void setScrollDuration(int duration) {
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, new FixedDurationScroller(getContext(), new DecelerateInterpolator(), duration));
        } catch (Exception e) {
            LoggerManager.error(e, "Could not set the carousel scroll duration");
        }
    }

    public void setIsInfinite(boolean isInfinite) {
        mIsInfinite = isInfinite;
    }

    /**
     * In infinite mode, pages before this position can no longer be reached.
     */
    public void setMinimumPosition(int minimumPosition) {
        mMinimumPosition = minimumPosition;
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(mIsInfinite ? Math.max(item, mMinimumPosition) : item);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(mIsInfinite ? Math.max(item, mMinimumPosition) : item, smoothScroll);
    }

    private static class FixedDurationScroller extends Scroller {
        private final int mDuration;

        FixedDurationScroller(Context context, Interpolator interpolator, int duration) {
            super(context, interpolator);
            mDuration = duration;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }
    }
}
