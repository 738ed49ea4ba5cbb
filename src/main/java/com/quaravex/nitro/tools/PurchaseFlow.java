package com.quaravex.nitro.tools;

public enum PurchaseFlow {
    SUBSCRIPTION_CONSUMPTION("subscriptionConsumption"),
    PURCHASE_SUBSCRIPTION("purchaseSubscription");

    private final String purchaseFlowName;

    PurchaseFlow(final String text) {
        this.purchaseFlowName = text;
    }

    public String getPurchaseFlowName() {
        return purchaseFlowName;
    }

    /**
     * Return the enum even if it passes a null
     * @param text null or value to be converted to
     * SUBSCRIPTION_CONSUMPTION or PURCHASE_SUBSCRIPTION
     * @return SUBSCRIPTION_CONSUMPTION if passing null or the referring value
     */
    public static PurchaseFlow valueOfSafe(final String text) {
        // valueOf matches constant names such as "PURCHASE_SUBSCRIPTION", not the camelCase names.
        // Unknown text throws IllegalArgumentException.
        if (text == null)
            return SUBSCRIPTION_CONSUMPTION;
        return PurchaseFlow.valueOf(text);
    }

    /**
     *
     * @param text purchase flow name to be converted to
     * SUBSCRIPTION_CONSUMPTION or PURCHASE_SUBSCRIPTION
     * @return the value with the matching purchase flow name, or
     * SUBSCRIPTION_CONSUMPTION if none matches
     */
    public static PurchaseFlow valueOfIfKnown(final String text) {
        // This compares the camelCase names, for example "purchaseSubscription". Null or unknown
        // text falls through to SUBSCRIPTION_CONSUMPTION.
        for (PurchaseFlow purchaseFlow: PurchaseFlow.values()) {
            if (purchaseFlow.purchaseFlowName.equals(text))
                return purchaseFlow;
        }
        return SUBSCRIPTION_CONSUMPTION;
    }
}
