package com.quaravex.nitro.tutorial;

import com.quaravex.nitro.interfaces.Renderable;

import java.util.List;

/**
 * Posted when a list stops scrolling, with the renderables of its fully visible cells.
 */
public class RecyclerViewIdleEvent {

    private final List<Renderable> renderables;

    public RecyclerViewIdleEvent(List<Renderable> renderables) {
        this.renderables = renderables;
    }

    public List<Renderable> getRenderables() {
        return renderables;
    }
}
