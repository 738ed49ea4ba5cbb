package com.quaravex.nitro.templates;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Told of every horizontal scroll step of a RenderableRecyclerView.
 */
public interface OnScrolledListener {
    void onScrolled(RecyclerView recyclerView, int dx);
}
