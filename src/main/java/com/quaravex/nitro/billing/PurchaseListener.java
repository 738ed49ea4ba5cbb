/*
 * Turns purchase updates from the billing client into PurchaseCallback calls, handing each
 * successful list over together with the subscription-type map set earlier through
 * setSubscriptionType. A user-cancelled flow produces no callback, and every other outcome
 * produces onError. The VerifyCallback is only stored and returned here.
 */
package com.quaravex.nitro.billing;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.HashMap;
import java.util.List;

public class PurchaseListener implements PurchasesUpdatedListener {
    /**
     * Passed as is with every successful update; it stays null until setSubscriptionType is
     * called.
     */
    private HashMap<String, Object> mSubscriptionType;
    private VerifyCallback mVerifyCallback;
    private PurchaseCallback mPurchaseCallback;

    public interface PurchaseCallback {
        void onPurchaseSucceeded(@Nullable List<Purchase> purchases, HashMap<String, Object> subscriptionType);
        void onRestore(@Nullable List<Purchase> purchases);
        void onError();

        /**
         * Empty defaults let implementers ignore disconnects and failed restores unless they
         * override them.
         */
        default void onServiceDisconnected(){};
        default void onRestoreFailed(){};
    }

    public interface VerifyCallback {
        void onVerified(String verifyPurchaseResponse);
    }

    public PurchaseListener(PurchaseCallback purchaseCallback) {
        mPurchaseCallback = purchaseCallback;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // An OK code with a null purchase list fails this test and is not a cancel, so it falls
        // through to onError.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            mPurchaseCallback.onPurchaseSucceeded(purchases, mSubscriptionType);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // A purchase flow cancelled by the user is not reported as an error.
        } else {
            // Handle any other error codes.
            mPurchaseCallback.onError();
        }
    }

    public void setSubscriptionType(HashMap<String, Object> subscriptionType) {
        mSubscriptionType = subscriptionType;
    }

    public HashMap<String, Object> getSubscriptionType() {
        return mSubscriptionType;
    }

    /**
     * Replacing the callback redirects both later purchase updates and BillingManager.restore
     * results.
     */
    public void setPurchaseCallback(PurchaseCallback purchaseCallback) {
        mPurchaseCallback = purchaseCallback;
    }

    public PurchaseCallback getPurchaseCallback() {
        return mPurchaseCallback;
    }

    public void setVerifyCallback(VerifyCallback verifyCallback) {
        mVerifyCallback = verifyCallback;
    }

    public VerifyCallback getVerifyCallback() {
        return mVerifyCallback;
    }
}
