// Stand-in for the billing library's BillingFlowParams (see BillingClient): the product to buy.
package com.android.billingclient.api;

public final class BillingFlowParams {
    private SkuDetails mSkuDetails;

    public static Builder newBuilder() {
        return new Builder();
    }

    SkuDetails getSkuDetails() {
        return mSkuDetails;
    }

    public static final class Builder {
        private final BillingFlowParams mParams = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            mParams.mSkuDetails = skuDetails;
            return this;
        }

        /**
         * Unlike the billing library, whose build() throws when no SkuDetails was given, this
         * build() runs no such check.
         */
        public BillingFlowParams build() {
            return mParams;
        }
    }
}
