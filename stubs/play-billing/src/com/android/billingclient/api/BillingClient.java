// Stand-in for the BillingClient of Google Play's billing library: the Play Store's billing
// service is not on this host. It answers from the Play Store stand-in (PlayStore): the products
// it knows, and the purchases made on this device so far. Every answer reaches its listener on
// the main thread, as the library's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public @interface SkuType {
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
    }

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mListener;
    private boolean mConnected;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    /**
     * The context is ignored.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Always reports OK on the next main-loop turn and never calls onBillingServiceDisconnected.
     */
    public void startConnection(BillingClientStateListener listener) {
        mMain.post(() -> {
            mConnected = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        if (mConnected) {
            for (String sku : params.getSkusList()) {
                SkuDetails details = PlayStore.product(sku, params.getSkuType());
                if (details != null) {
                    found.add(details);
                }
            }
        }
        BillingResult result = result();
        mMain.post(() -> listener.onSkuDetailsResponse(result, mConnected ? found : null));
    }

    /** Shows Play's purchase screen; the user's payment goes through only while the store is paid. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!mConnected) {
            return result();
        }
        // No purchase screen is shown and the activity is ignored; the outcome comes from
        // PlayStore.buy.
        Purchase purchase = PlayStore.buy(params.getSkuDetails());
        mMain.post(() -> {
            if (purchase == null) {
                mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ERROR), null);
            } else {
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(purchase);
                mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(result(), mConnected ? PlayStore.purchases(skuType) : null);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult result = !mConnected || PlayStore.acknowledge(params.getPurchaseToken()) ? result() : new BillingResult(BillingResponseCode.ERROR);
        mMain.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    private BillingResult result() {
        return new BillingResult(mConnected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public static final class Builder {
        private PurchasesUpdatedListener mListener;

        /**
         * Does nothing here; the library's build() throws unless this was called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * No listener check here, unlike the library, which throws when none is set.
         */
        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }
}
