/*
 * Wraps the Play Billing client for subscription purchases. The constructor builds the client with
 * pending purchases enabled, makes the given PurchaseListener its purchase-updates listener and
 * starts connecting. Callers query SKU details, then pass a chosen SkuDetails to
 * startPurchaseFlow; the purchase result arrives later on PurchaseListener.onPurchasesUpdated, not
 * through this class. restore and getPurchasesList read cached subscription purchases
 * synchronously, and restore reports through the listener's PurchaseCallback.
 */
package com.quaravex.nitro.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.quaravex.nitro.tools.LoggerManager;

import java.util.List;

public class BillingManager {
    private static final String TAG = "BillingManager";
    /**
     * The same object receives purchase updates from the client and supplies the callback used by
     * restore, so a callback swapped on it affects both paths.
     */
    private PurchaseListener mPurchaseListener;
    public static final String GOOGLE_SUBSCRIPTIONS_URL = "https://play.google.com/store/account/subscriptions";
    public static final String GOOGLE_SPECIFIC_SUBSCRIPTION_URL = "https://play.google.com/store/account/subscriptions?sku=%googleSubscriptionId%&package=%googlePackageName%";
    private final BillingClient mBillingClient;
    public String purchaseToken = null;
    public BillingManager(Context context, PurchaseListener purchaseListener) {
        mPurchaseListener = purchaseListener;
        mBillingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(mPurchaseListener)
                .build();
        // Connecting is asynchronous and its outcome is only logged. No connection state is kept,
        // so restore relies on the response code to detect a disconnected service.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                LoggerManager.debug("BillingManager -> onBillingSetupFinished() response: " + billingResult.getResponseCode());
            }

            @Override
            public void onBillingServiceDisconnected() {
                LoggerManager.warn("BillingManager -> onBillingServiceDisconnected()");
            }
        });
    }

    public void querySkuDetailsAsync(@BillingClient.SkuType String skuType, List<String> skuList, SkuDetailsResponseListener skuDetailsResponseListener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(skuType)
                .build();
        // Forwards the client's result and list unchanged to the caller's listener.
        mBillingClient.querySkuDetailsAsync(params, ((billingResult, skuDetails) -> skuDetailsResponseListener.onSkuDetailsResponse(billingResult, skuDetails)));
    }

    public void startPurchaseFlow(Activity context, SkuDetails skuDetails) {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        // The launch result is not checked; success, cancellation or failure reach the client's
        // listener, PurchaseListener.
        mBillingClient.launchBillingFlow(context, flowParams);
    }

    /**
     * The disconnected case is checked first and returns early, so only onServiceDisconnected
     * fires for it. A non-empty purchase list goes to onRestore; a null or empty list goes to
     * onRestoreFailed.
     */
    public void restore() {
        Purchase.PurchasesResult r = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
        if (r.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            mPurchaseListener.getPurchaseCallback().onServiceDisconnected();
            return;
        }
        if (r.getBillingResult().getResponseCode() != BillingClient.BillingResponseCode.OK) {
            mPurchaseListener.getPurchaseCallback().onRestoreFailed();
        }
        if (r.getPurchasesList() != null && r.getPurchasesList().size() > 0) {
            mPurchaseListener.getPurchaseCallback().onRestore(r.getPurchasesList());
        } else {
            mPurchaseListener.getPurchaseCallback().onRestoreFailed();
        }
    }

    /**
     * Acknowledges by purchase token; the completion lambda is empty, so the outcome is not
     * reported to anyone.
     */
    public void acknowledge(Purchase purchase) {
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {

        });
    }

    /**
     * Queries subscriptions only, so in-app products never appear here; the list may be null when
     * the query fails.
     */
    public List<Purchase> getPurchasesList() {
        return mBillingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
    }
}
