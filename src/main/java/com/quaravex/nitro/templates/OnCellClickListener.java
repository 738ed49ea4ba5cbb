package com.quaravex.nitro.templates;

import android.view.View;

/**
 * Receives the taps on the cells of a RenderableRecyclerView, with the item bound to the cell.
 */
public interface OnCellClickListener {
    void onClick(View view, RenderableRecyclerViewAdapter.CellItem item);
}
