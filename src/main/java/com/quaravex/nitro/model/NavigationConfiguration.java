/*
 * Holds navigation items as a Gson JsonArray that is set in the constructor and can be replaced by
 * the setter, with no copy made.
 */
package com.quaravex.nitro.model;

import com.google.gson.JsonArray;

public class NavigationConfiguration {

    private JsonArray mNavigationItems;

    public NavigationConfiguration(JsonArray navigationItems) {
        mNavigationItems = navigationItems;
    }

    public JsonArray getNavigationItems() {
        return mNavigationItems;
    }

    public void setNavigationItems(JsonArray navigationItems) {
        this.mNavigationItems = navigationItems;
    }
}
