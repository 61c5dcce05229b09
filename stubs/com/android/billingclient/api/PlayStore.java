// Stand-in for the Play Store app behind BillingClient: its catalogue and the purchases the user owns.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayStore {
    private static final Map<String, ProductDetails> catalogue = new HashMap<>();
    static final List<Purchase> purchases = new ArrayList<>();
    private static boolean paying;

    public static void addProduct(String productId, String productType, String title, long priceAmountMicros, String priceCurrencyCode) {
        catalogue.put(productId, new ProductDetails(productId, productType, title, priceAmountMicros, priceCurrencyCode));
    }

    // The user comes to own the catalogue's product: a new purchase, not acknowledged.
    public static Purchase addPurchase(String productId) {
        Purchase purchase = new Purchase(productId, catalogue.get(productId).getProductType());
        purchases.add(purchase);
        return purchase;
    }

    public static List<Purchase> getPurchases() {
        return new ArrayList<>(purchases);
    }

    // Whether the user pays when a billing flow is launched; false until a test sets it.
    public static void setPaying(boolean paying) {
        PlayStore.paying = paying;
    }

    public static void reset() {
        catalogue.clear();
        purchases.clear();
        paying = false;
    }

    static ProductDetails getProduct(String productId) {
        return catalogue.get(productId);
    }

    static boolean isPaying() {
        return paying;
    }

    static Purchase findPurchase(String purchaseToken) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }
}
