package com.quaravex.nitro.model;

import androidx.annotation.NonNull;

/**
 * Event used to navigate to fragments connected with this ID
 */
public final class NavigationEvent {
    private final String id;

    public NavigationEvent(@NonNull String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Derived from String.hashCode, so different ids may give the same int.
     */
    public int getIdAsInt() {
        return id.hashCode();
    }
}
