/* STAND-IN for the Play Billing 3 library (com.android.billingclient), which is not served here: only the members that the app calls. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Answers from PlayStore, the reader's side of the store, through the main looper. */
public class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int ITEM_UNAVAILABLE = 4;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even with no listener and without enablePendingPurchases, unlike the Play Billing
         * library, whose build throws IllegalArgumentException in either case.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored in this stub.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private BillingResult result() {
        return connected ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
    }

    public void startConnection(BillingClientStateListener stateListener) {
        post(() -> {
            connected = true;
            // Setup always succeeds here and onBillingServiceDisconnected is never called, unlike
            // the library, which can report a failed setup or a lost service.
            stateListener.onBillingSetupFinished(result());
        });
    }

    public void endConnection() {
        connected = false;
    }

    public boolean isReady() {
        return connected;
    }

    /** Ends as PlayStore says: already owned, or the code a test gave, else cancelled by the reader. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return result();
        }
        // The activity is not used and no purchase screen is shown, unlike the library, which
        // opens the Google Play purchase UI over that activity.
        String sku = params.skuDetails.getSku();
        int code = PlayStore.finishFlow(sku);
        List<Purchase> purchases = code == BillingResponseCode.OK ? Collections.singletonList(PlayStore.buy(sku)) : null;
        post(() -> listener.onPurchasesUpdated(new BillingResult(code, code == BillingResponseCode.OK ? "" : "Purchase flow ended with " + code), purchases));
        return result();
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        BillingResult result = result();
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            SkuDetails product = PlayStore.product(sku);
            if (product != null && product.type().equals(params.type)) {
                details.add(product);
            }
        }
        post(() -> responseListener.onSkuDetailsResponse(result, connected ? details : null));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(result(), connected ? PlayStore.owned(skuType) : null);
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
        BillingResult result = result();
        List<PurchaseHistoryRecord> history = connected ? PlayStore.history(skuType) : null;
        post(() -> responseListener.onPurchaseHistoryResponse(result, history));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        BillingResult result = !connected ? result() : PlayStore.acknowledge(params.purchaseToken)
                ? new BillingResult(BillingResponseCode.OK, "") : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No such purchase");
        post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }
}
