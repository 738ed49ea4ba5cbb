/*
 * Draws the LINE indicator as a centred row of equal bars, one per page, with the selected bar in
 * opaque white. Each draw reads the page count and current position from the attached ViewPager,
 * so the state fields hold only mode settings. Page selection, adapter data changes and every
 * setter trigger a redraw. In infinity mode the row is a window of at most mInfinityPagesAmount
 * bars, and mMinimumPosition shifts the selection. The adapter must be set on the pager before
 * setViewPager, or data changes are not observed.
 */
package com.quaravex.nitro.templates.carousel;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.quaravex.nitro.tools.Utils;

/**
 * The LINE page indicator: one short line per page along the bottom of the carousel, the
 * selected page's line opaque and the others faint.
 */
public class LinePageIndicator extends View implements PageIndicator {

    private final Paint mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * These sizes are converted to pixels once, when the view is constructed.
     */
    private final int mLineWidth = Utils.dpToPx(16);
    private final int mGap = Utils.dpToPx(4);

    private ViewPager mViewPager;
    private boolean mInfinity = false;
    private int mInfinityPagesAmount = 0;
    private int mMinimumPosition = 0;

    public LinePageIndicator(Context context) {
        super(context);
        mSelectedPaint.setColor(Color.WHITE);
        mPaint.setColor(Color.argb(100, 255, 255, 255));

        // The carousel adds the indicator without layout params: it sits across its bottom edge.
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(0, Utils.dpToPx(3));
        layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.bottomMargin = Utils.dpToPx(8);
        setLayoutParams(layoutParams);
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        // Items loaded later change the number of lines.
        if (viewPager.getAdapter() != null) {
            // Only an adapter that is already set at this point gets the observer.
            viewPager.getAdapter().registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    invalidate();
                }
            });
        }
        invalidate();
    }

    @Override
    public void setCurrentItem(int item) {
        if (mViewPager != null) {
            // For a RenderableCarouselViewPager in infinite mode, the pager clamps the item to its
            // own minimum position.
            mViewPager.setCurrentItem(item);
        }
        invalidate();
    }

    @Override
    public void setInfinity(boolean infinity) {
        mInfinity = infinity;
        invalidate();
    }

    @Override
    public void setInfinityPagesAmount(int amount) {
        mInfinityPagesAmount = amount;
        invalidate();
    }

    @Override
    public int getMinimumPosition() {
        // This value only offsets the highlighted bar; it is kept in step with the pager's minimum
        // by whoever calls the setter.
        return mMinimumPosition;
    }

    @Override
    public void setMinimumPosition(int minimumPosition) {
        mMinimumPosition = minimumPosition;
        invalidate();
    }

    /**
     * The number of lines drawn and the one that is selected, e.g. 4 items with the looping pager
     * on page 502 give 4 lines with the third selected.
     */
    private int[] getLinesAndSelection() {
        // No pager, or an adapter of another type, gives zero bars, so onDraw draws nothing.
        if (mViewPager == null || !(mViewPager.getAdapter() instanceof CarouselPagerAdapter)) {
            return new int[]{0, 0};
        }
        int currentItem = mViewPager.getCurrentItem();
        if (mInfinity) {
            // Example: an amount of 5, 20 pages, minimum 10 and current page 12 give 5 bars with
            // index 2 selected; at page 17 the index is capped at 4, the last bar. A current page
            // below the minimum gives a negative index, so no bar is highlighted.
            int count = Math.min(mInfinityPagesAmount, mViewPager.getAdapter().getCount());
            return new int[]{count, Math.min(currentItem - mMinimumPosition, count - 1)};
        }
        int count = ((CarouselPagerAdapter) mViewPager.getAdapter()).getRealCount();
        // The count > 0 test avoids a modulo by zero while no items exist.
        return new int[]{count, count > 0 ? currentItem % count : 0};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int[] linesAndSelection = getLinesAndSelection();
        int count = linesAndSelection[0];
        // A single page needs no indicator.
        if (count < 2) {
            return;
        }
        // Example: 4 bars of 16dp with 4dp gaps need 4×16 + 3×4 = 76dp. Half of the width left
        // over goes before the first bar, and a row wider than the view is clipped evenly at both
        // ends.
        int totalWidth = count * mLineWidth + (count - 1) * mGap;
        float left = (getWidth() - totalWidth) / 2f;
        for (int i = 0; i < count; i++) {
            // Each bar fills the view's full height, which the layout params set to 3dp.
            canvas.drawRect(left, 0, left + mLineWidth, getHeight(), i == linesAndSelection[1] ? mSelectedPaint : mPaint);
            left += mLineWidth + mGap;
        }
    }
}
