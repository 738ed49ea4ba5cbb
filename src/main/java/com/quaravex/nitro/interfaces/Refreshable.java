package com.quaravex.nitro.interfaces;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quaravex.nitro.R;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.templates.DynamicTextView;
import com.quaravex.nitro.tools.Utils;

/**
 * Implemented by screens that show a refresh state and an optional empty state.
 */
public interface Refreshable {
    /**
     * @return View that will changed while refreshing
     */
    @NonNull
    View getRefreshView();

    /**
     * @param isVisible Shows view refreshing state
     */
    void showRefreshView(boolean isVisible);

    /**
     * Control emptiness view visibility. Depending on data in particular activity
     *  when state changed, should be invoked this method
     * @param isVisible True when in the list zero items.
     */
    default void showEmptyView(boolean isVisible) {
        // Does nothing when getEmptyView returns null.
        View emptyView = getEmptyView();
        if (emptyView != null) {
            // Utils.getVisibilityValue maps the boolean to the View visibility constant that is
            // applied here.
            emptyView.setVisibility(Utils.getVisibilityValue(isVisible));
            // A DynamicTextView gets the translated "no data" text again on every call, whether it
            // is shown or hidden.
            if (emptyView instanceof DynamicTextView) {
                ((DynamicTextView)emptyView).setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.no_data_found));
            }
        }
    }

    /**
     * @return view shown when there is no data, could be not defined, then it is ignored.
     */
    @Nullable
    View getEmptyView();
}
