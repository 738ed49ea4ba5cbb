package com.quaravex.nitro.templates;

import android.content.Context;

import androidx.recyclerview.widget.LinearSmoothScroller;

/**
 * Smooth scroller class that snaps to the exact center of the view (not to it's edge).
 * Use it in recycler views that are centered.
 */
public class CenterSmoothScroller extends LinearSmoothScroller {

    CenterSmoothScroller(Context context) {
        super(context);
    }

    /**
     * Ignores snapPreference and returns the distance from the view's centre to the box's centre.
     * For example, box 0..1000 and view 700..900 give 500 - 800 = -300.
     */
    @Override
    public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
        return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
    }
}
