// Stand-in for the billing library's SkuDetailsParams (see BillingClient): the products asked for, of one type.
package com.android.billingclient.api;

import java.util.List;

public final class SkuDetailsParams {
    private List<String> mSkusList;
    private String mSkuType;

    public static Builder newBuilder() {
        return new Builder();
    }

    List<String> getSkusList() {
        return mSkusList;
    }

    String getSkuType() {
        return mSkuType;
    }

    public static final class Builder {
        private final SkuDetailsParams mParams = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList) {
            mParams.mSkusList = skusList;
            return this;
        }

        public Builder setType(String type) {
            mParams.mSkuType = type;
            return this;
        }

        /**
         * No check that type and list are set; the library's build() throws then.
         */
        public SkuDetailsParams build() {
            return mParams;
        }
    }
}
