// Stand-in for Play Billing's BillingClient (not served here): answers at once, on the caller's thread, from PlayStore.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds without a listener; Play Billing's build() throws when none is set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Always reports OK and never calls onBillingServiceDisconnected, while a real connection can
     * fail or drop.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = PlayStore.getProduct(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            }
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> owned = new ArrayList<>();
        for (Purchase purchase : PlayStore.purchases) {
            if (purchase.productType.equals(params.productType)) {
                owned.add(purchase);
            }
        }
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), owned);
    }

    /**
     * Ignores the activity and shows no screen. The outcome, decided from the catalogue, the offer
     * token and the paying flag, reaches the listener before this returns, whereas Play Billing
     * returns first and reports the purchase later.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingFlowParams.ProductDetailsParams wanted = params.productDetailsParamsList.get(0);
        ProductDetails product = PlayStore.getProduct(wanted.productDetails.getProductId());
        List<Purchase> purchases = null;
        int responseCode;
        if (product == null) {
            responseCode = BillingResponseCode.ITEM_UNAVAILABLE;
        } else if (ProductType.SUBS.equals(product.getProductType())
                && !product.getSubscriptionOfferDetails().get(0).getOfferToken().equals(wanted.offerToken)) {
            responseCode = BillingResponseCode.DEVELOPER_ERROR;
        } else if (!PlayStore.isPaying()) {
            responseCode = BillingResponseCode.USER_CANCELED;
        } else {
            purchases = List.of(PlayStore.addPurchase(product.getProductId()));
            responseCode = BillingResponseCode.OK;
        }
        BillingResult result = new BillingResult(responseCode);
        listener.onPurchasesUpdated(result, purchases);
        return result;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase purchase = PlayStore.findPurchase(params.purchaseToken);
        PlayStore.purchases.remove(purchase);
        responseListener.onConsumeResponse(new BillingResult(purchase == null
                ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = PlayStore.findPurchase(params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(purchase == null
                ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK));
    }
}
