/*
 * One-entry map that stores the given subscription id under purchaseIdentifier.
 */
package com.quaravex.gamesshop.managers;

import java.util.HashMap;

class SubscriptionIdMap extends HashMap<String, Object> {
    SubscriptionIdMap(String subscriptionId) {
        super();
        put("purchaseIdentifier", subscriptionId);
    }
}
