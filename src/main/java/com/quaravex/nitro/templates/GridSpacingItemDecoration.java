/*
 * Spaces grid cells in a RecyclerView: horizontalSpacing pads item tops, and verticalSpacing is
 * split between left and right so that every column gap sums to it. Columns are mirrored for
 * right-to-left locales.
 */
package com.quaravex.nitro.templates;

import android.graphics.Rect;
import android.view.View;

import androidx.core.text.TextUtilsCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int horizontalSpacing;
    private int verticalSpacing;
    private boolean includeEdge;
    private int skipSpacingStart;
    private boolean isRtl;

    public GridSpacingItemDecoration(int spanCount, int verticalSpacing, int horizontalSpacing, boolean includeEdge, int skipSpacingStart) {
        isRtl = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL;
        this.spanCount = spanCount;
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
        this.includeEdge = includeEdge;
        this.skipSpacingStart = skipSpacingStart;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (view == null) return; // nothing to offset without a view

        int position = parent.getChildAdapterPosition(view);

        // item column
        int column = 0;
        // With spanCount 3, position 0 lands in column 2 under RTL and in column 0 otherwise.
        if (isRtl) column = (spanCount - 1) - position % spanCount;
        else column = position % spanCount;


        // The first skipSpacingStart positions get no offset at all.
        if (position < skipSpacingStart) return;

        if (includeEdge) {
            // With spanCount 3 and spacing 30, the columns get left/right 30/10, 20/20 and 10/30,
            // so the outer edges are 30 and every gap is 10+20=30.
            int outer = verticalSpacing - column * verticalSpacing / spanCount;
            int inner = (column + 1) * verticalSpacing / spanCount;
            outRect.left = outer;
            outRect.right = inner;
            outRect.top = horizontalSpacing;
        } else {
            // The same example without edges gives 0/20, 10/10 and 20/0, so the outer edges are
            // flush; top padding starts on the second row.
            outRect.left = column * verticalSpacing / spanCount;
            outRect.right = verticalSpacing - (column + 1) * verticalSpacing / spanCount;
            if (position >= spanCount) {
                outRect.top = horizontalSpacing;
            }
        }
    }
}
