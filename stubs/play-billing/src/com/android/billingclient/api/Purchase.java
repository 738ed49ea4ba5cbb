// Stand-in for the billing library's Purchase (see BillingClient): a purchase as the store
// describes it in JSON (orderId, productId, purchaseToken, autoRenewing, acknowledged...).
package com.android.billingclient.api;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    private final JSONObject mParsedJson;

    /**
     * The signature is dropped, unlike the library's Purchase, which keeps it for getSignature().
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mParsedJson = new JSONObject(jsonPurchaseInfo);
    }

    /**
     * Rebuilt from the parsed JSON, not the given string the library returns.
     */
    public String getOriginalJson() {
        return mParsedJson.toString();
    }

    public String getOrderId() {
        return mParsedJson.optString("orderId");
    }

    public String getPurchaseToken() {
        return mParsedJson.optString("purchaseToken");
    }

    String getType() {
        return mParsedJson.optString("type");
    }

    void acknowledge() {
        try {
            mParsedJson.put("acknowledged", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class PurchasesResult {
        private final BillingResult mBillingResult;
        private final List<Purchase> mPurchaseList;

        public PurchasesResult(BillingResult billingResult, @Nullable List<Purchase> purchaseList) {
            mBillingResult = billingResult;
            mPurchaseList = purchaseList;
        }

        public BillingResult getBillingResult() {
            return mBillingResult;
        }

        @Nullable
        public List<Purchase> getPurchasesList() {
            return mPurchaseList;
        }
    }
}
