package com.quaravex.nitro.templates.carousel;

import android.content.Context;

import androidx.viewpager.widget.ViewPager;

/**
 * Shows which page of a carousel is selected. Implementations are Views.
 */
public interface PageIndicator {

    /**
     * The indicator styles. id is the value of the indicatorType XML attribute.
     */
    enum IndicatorType {
        LINE(0);

        public final int id;

        IndicatorType(int id) {
            this.id = id;
        }

        /**
         * Unknown ids give LINE.
         */
        public static IndicatorType fromId(int id) {
            for (IndicatorType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return LINE;
        }
    }

    /**
     * A new indicator of the type. LINE is the only type, and a null type gives it too.
     */
    static PageIndicator getPageIndicator(IndicatorType type, Context context) {
        return new LinePageIndicator(context);
    }

    void setViewPager(ViewPager viewPager);

    /**
     * Selects the page, moving the pager to it.
     */
    void setCurrentItem(int item);

    /**
     * In infinity mode the indicator shows a window of pages that ends one page after the current
     * one, instead of every item.
     */
    void setInfinity(boolean infinity);

    void setInfinityPagesAmount(int amount);

    /**
     * The first page that can still be reached in infinity mode.
     */
    int getMinimumPosition();

    void setMinimumPosition(int minimumPosition);
}
