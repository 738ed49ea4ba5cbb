package com.quaravex.nitro.templates;

import com.quaravex.nitro.interfaces.Renderable;

/**
 * A cell view that holds dynamic child views and is rendered from data.
 */
public interface RenderableCell extends DynamicViewContainer, Renderable {
    /**
     * Config flag to change the typeface of a DynamicTextView on expand.
     */
    String CELL_CHANGE_TYPEFACE_ON_EXPAND = "changeTypefaceOnExpand";

    /**
     * Listener notified when a cell has been rendered.
     */
    interface RenderDelegate {
        void onRender(RenderableCell cell);
    }

}
