/*
 * Adds margins around the first and last items of a RecyclerView, swapping the side margins when
 * the default locale reads right to left.
 */
package com.quaravex.nitro.templates;

import android.graphics.Rect;
import android.view.View;

import androidx.core.text.TextUtilsCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

class EdgeItemsDecoration extends RecyclerView.ItemDecoration {
    int marginHorizontal = 0;
    int marginVertical = 0;
    private boolean isRtl;
    public EdgeItemsDecoration(int marginHorizontal, int marginVertical) {
        // Direction is read once from the default locale, not from the RecyclerView's own layout
        // direction.
        isRtl = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL;
        this.marginHorizontal = marginHorizontal;
        this.marginVertical = marginVertical;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int position = parent.getChildAdapterPosition(view);
        int itemCount = state.getItemCount();
        boolean isLastItem = position == itemCount - 1;
        boolean isFirstItem = position == 0;

        // Middle items get no offset. In LTR the first item gets the left margin and the last item
        // the right; in RTL these swap. For a single item the guards keep the first block's side,
        // so it gets both side margins plus top and bottom.
        if (isFirstItem) {
            outRect.left = isRtl ? 0 : marginHorizontal;
            outRect.top = marginVertical;
            if (!isLastItem || isRtl)
                outRect.right=isRtl ? marginHorizontal : 0;
        }
        if (isLastItem) {
            if (!isFirstItem || !isRtl)
                outRect.right = isRtl ? 0 : marginHorizontal;
            outRect.bottom = marginVertical;
            if (!isFirstItem || isRtl)
                outRect.left = isRtl ? marginHorizontal : 0;
        }


    }

}
