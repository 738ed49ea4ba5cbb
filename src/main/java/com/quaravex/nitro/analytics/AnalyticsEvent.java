package com.quaravex.nitro.analytics;

import java.util.HashMap;

/**
 * A screen's tracking config that needs parameters before it can be tracked. Renderable posts it
 * instead of tracking the page itself.
 */
public class AnalyticsEvent {

    private final HashMap<String, Object> trackingConfig;

    public AnalyticsEvent(HashMap<String, Object> trackingConfig) {
        this.trackingConfig = trackingConfig;
    }

    public HashMap<String, Object> getTrackingConfig() {
        return trackingConfig;
    }
}
