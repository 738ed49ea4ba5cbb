/*
 * Gives the first and last adapter items of a vertical LinearLayoutManager list extra space and
 * fills that space with a drawable. getItemOffsets reserves a top inset for position 0 and a
 * bottom inset for the final position. onDraw then paints the matching drawable into exactly that
 * inset. A null drawable turns off both the inset and the painting for that end.
 */
package com.quaravex.nitro.templates;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Custom item decoration for the first and last background item.
 * Adds the item background and paddings.
 */
@SuppressWarnings("WeakerAccess")
class BackgroundItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable mFirstItemBackground;
    private final Drawable mLastItemBackground;
    private final int mFirstItemPaddingTop;
    private final int mLastItemPaddingBottom;

    /**
     * Scratch rect reused for every child in drawVertical, so no rect is allocated per frame; it
     * is overwritten before each read.
     */
    private final Rect mBounds = new Rect();

    public BackgroundItemDecoration(Drawable mFirstItemBackground, int mFirstItemPaddingTop,
                                    Drawable mLastItemBackground, int mLastItemPaddingBottom) {
        this.mFirstItemBackground = mFirstItemBackground;
        this.mFirstItemPaddingTop = mFirstItemPaddingTop;

        this.mLastItemBackground = mLastItemBackground;
        this.mLastItemPaddingBottom = mLastItemPaddingBottom;
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {

        // Any other layout manager, or none, gets no background drawing, although getItemOffsets
        // still applies its insets.
        if (!(parent.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }

        if (((LinearLayoutManager) parent.getLayoutManager()).getOrientation() == RecyclerView.VERTICAL) {
            drawVertical(c, parent, state);
        } else {
            drawHorizontal(c, parent, state);
        }
    }

    private void drawHorizontal(Canvas c, RecyclerView parent, RecyclerView.State state) {

    }

    private void drawVertical(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        c.save();

        final int width = parent.getWidth();

        final int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {

            View child = parent.getChildAt(i);

            int position = parent.getChildAdapterPosition(child);
            boolean firstItem = (position == 0);
            // With a single item, position 0 is both first and last, and the else-if below draws
            // only the first-item background.
            boolean lastItem = (position == state.getItemCount() - 1);
            if (firstItem || lastItem) {
                // Decorated bounds include the insets from getItemOffsets, so the padding area
                // lies inside mBounds.
                parent.getDecoratedBoundsWithMargins(child, mBounds);

                if (firstItem && mFirstItemBackground != null) {
                    // Bounds run from the decorated top down by the padding, shifted by the
                    // child's translation so the band follows item animations; e.g. top 100,
                    // padding 24 and no translation give the band 100 to 124.
                    final int top = mBounds.top + mFirstItemPaddingTop + Math.round(child.getTranslationY());
                    final int bottom = top - mFirstItemPaddingTop;
                    mFirstItemBackground.setBounds(0, bottom, width, top);
                    mFirstItemBackground.draw(c);
                } else if (lastItem && mLastItemBackground != null) {
                    // Covers the last padding-tall strip of the decorated bounds; e.g. bottom 500
                    // and padding 16 give 484 to 500.
                    final int bottom = mBounds.bottom - mLastItemPaddingBottom + Math.round(child.getTranslationY());
                    final int top = bottom + mLastItemPaddingBottom;
                    mLastItemBackground.setBounds(0, bottom, width, top);
                    mLastItemBackground.draw(c);
                }
            }
        }

        c.restore();
    }

    @Override
    public void getItemOffsets(@NonNull Rect rect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        boolean firstItem = (position == 0);
        boolean lastItem = (position == state.getItemCount() - 1);

        if (firstItem && mFirstItemBackground != null) {
            // A lone item matches both cases but gets only this top inset.
            rect.set(0, mFirstItemPaddingTop, 0, 0);
        } else if (lastItem && mLastItemBackground != null) {
            rect.set(0, 0, 0, mLastItemPaddingBottom);
        }
    }
}
