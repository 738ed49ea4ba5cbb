package com.quaravex.nitro.templates.carousel;

import com.google.gson.JsonObject;

/**
 * Supplies the pages of a carousel to its CarouselPagerAdapter.
 */
public interface ViewPagerDataSource {

    /**
     * Number of items, including those not loaded yet.
     */
    int getItemCount();

    /**
     * The item at the index, or null when it is not loaded (yet).
     */
    JsonObject getItemAt(int index);

    /**
     * The click URL of items that have none of their own.
     */
    String getItemClickUrl();
}
