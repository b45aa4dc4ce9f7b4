// Stand-in for Google Play Billing, which no registry here serves: only the members the app calls.
// One store serves the whole process. It is empty and unpaid: only a test's own call fills it,
// sets the response code of the details query, or sets what the next billing flow answers.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public @interface SkuType {
        String INAPP = "inapp";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public @interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    // The store: products on sale, purchases owned, the code the details query answers, and what
    // the next billing flow answers (by default the user cancels it).
    public static final List<SkuDetails> storeProducts = new ArrayList<>();
    public static final List<Purchase> storePurchases = new ArrayList<>();
    public static int storeQueryResponseCode = BillingResponseCode.OK;
    public static int storeNextFlowResponseCode = BillingResponseCode.USER_CANCELED;
    public static List<Purchase> storeNextFlowPurchases = null;

    public static void resetStore() {
        storeProducts.clear();
        storePurchases.clear();
        storeQueryResponseCode = BillingResponseCode.OK;
        storeNextFlowResponseCode = BillingResponseCode.USER_CANCELED;
        storeNextFlowPurchases = null;
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * This does nothing here; in the library it lets pending purchases reach the app.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Answers OK at once, on the caller's thread, and never disconnects, unlike the library, which
     * binds to the Play Store service and answers later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(storePurchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        if (storeQueryResponseCode != BillingResponseCode.OK) {
            responseListener.onSkuDetailsResponse(new BillingResult(storeQueryResponseCode), null);
            return;
        }
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails skuDetails : storeProducts) {
            if (params.skusList.contains(skuDetails.getSku())) {
                found.add(skuDetails);
            }
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    /**
     * Calls the listener before returning and shows no purchase screen, whereas in the library the
     * screen shows and the listener hears later.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = new BillingResult(storeNextFlowResponseCode);
        List<Purchase> purchases = storeNextFlowPurchases;
        storeNextFlowResponseCode = BillingResponseCode.USER_CANCELED;
        storeNextFlowPurchases = null;
        if (purchases != null) {
            storePurchases.addAll(purchases);
        }
        listener.onPurchasesUpdated(result, purchases);
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = find(params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(
                purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase purchase = find(params.purchaseToken);
        storePurchases.remove(purchase);
        responseListener.onConsumeResponse(new BillingResult(
                purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
    }

    /**
     * Every feature is unsupported here, while the library asks the device's Play Store.
     */
    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    private static Purchase find(String purchaseToken) {
        for (Purchase purchase : storePurchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }
}
