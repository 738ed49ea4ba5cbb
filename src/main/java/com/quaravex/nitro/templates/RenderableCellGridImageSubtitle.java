/*
 * Shows a card cell for a grid image with a subtitle by filling in the data map before the card
 * superclass renders it. "id" is set from "customProperties.id". When there is an "imageUrl"
 * template, it is expanded into an "image" URL using the given or default width and height.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.util.AttributeSet;

import com.quaravex.nitro.R;
import com.quaravex.nitro.tools.Utils;

import java.util.HashMap;

public class RenderableCellGridImageSubtitle extends RenderableCellCard {

    public RenderableCellGridImageSubtitle(Context context) {
        super(context);
    }

    public RenderableCellGridImageSubtitle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RenderableCellGridImageSubtitle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setData(HashMap<String, Object> data) {
        // Replaces any "id" already in the map with the value read from the nested key path.
        data.put("id", Utils.getObjectForKeyPath(data, "customProperties.id"));

        if (data.containsKey("imageUrl")) {
            // "imageWidth" and "imageHeight" must be numeric strings when present, or the cast or
            // parse throws. When they are absent, both sides use the default_icon_size dimension,
            // converted to pixels.
            int width = data.containsKey("imageWidth") ?
                    Integer.parseInt((String) data.get("imageWidth"))
                    : getContext().getResources().getDimensionPixelSize(R.dimen.default_icon_size);
            int height = data.containsKey("imageHeight") ?
                    Integer.parseInt((String) data.get("imageHeight"))
                    : getContext().getResources().getDimensionPixelSize(R.dimen.default_icon_size);

            String imageUrlTemplate = String.valueOf(data.get("imageUrl"));
            String imageUrl = Utils.generateImageUrlFromTemplate(imageUrlTemplate, width, height);
            data.put("image", imageUrl);
        }
        // Must follow the map edits so the superclass renders the derived "image" and "id".
        super.setData(data);
    }

}
