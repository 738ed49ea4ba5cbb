/*
 * One-entry map whose purchaseIdentifier key holds the shared purchase identifier, read at the
 * moment the map is built.
 */
package com.quaravex.gamesshop.managers;

import com.quaravex.nitro.managers.SettingsManager;

import java.util.HashMap;

class PurchaseIdentifierMap extends HashMap<String, Object> {
    PurchaseIdentifierMap(GamesApplicationManager manager) {
        super();
        put("purchaseIdentifier", SettingsManager.getInstance().purchaseIdentifier.value());
    }
}
