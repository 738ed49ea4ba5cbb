/*
 * One-entry map whose purchaseIdentifier key holds the shared purchase identifier, read at the
 * moment the map is built.
 */
package com.quaravex.gamesshop.managers;

import com.quaravex.nitro.managers.SettingsManager;

import java.util.HashMap;

class SubscribeIdentifierMap extends HashMap<String, Object> {
    SubscribeIdentifierMap() {
        super();
        put("purchaseIdentifier", SettingsManager.getInstance().purchaseIdentifier.value());
    }
}
