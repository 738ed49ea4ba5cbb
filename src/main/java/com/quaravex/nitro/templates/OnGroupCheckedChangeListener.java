/*
 * Copies a radio group's checked button tag onto the group and, during initialization, into a
 * Property.
 */
package com.quaravex.nitro.templates;

import android.view.View;
import android.widget.RadioGroup;

import androidx.annotation.IdRes;

import com.quaravex.nitro.tools.Property;

public interface OnGroupCheckedChangeListener {
    default void onCheckedChanged(RadioGroup group, @IdRes int checkedId, boolean initializing, Property property) {

        if (checkedId != -1) {

            View checkedView = group.findViewById(checkedId);
            if(null != checkedView) {
                // The property is written only while initializing with a String tag; the group tag
                // is set either way.
                if(checkedView.getTag() instanceof String && initializing) {
                    if(property != null)
                        property.setValue(checkedView.getTag());
                }

                group.setTag(checkedView.getTag());
            }
        }
    }
}
