/*
 * Holds one product's type and identifier, the title and price that copyFrom takes from Play
 * Billing's ProductDetails, and whether the user owns it along with that purchase's token.
 * Ownership comes from a purchase list through updateIsPurchased, or is set directly by either
 * setPurchased. Title and prices stay null or zero until copyFrom runs.
 */
package com.example.android.trivialdrivesample.util;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

// One product the app sells, and what the store and the saved state tell of it.
public class SkuDetails {
    private final String itemType;
    private final String sku;
    private String title;
    private String price;
    private long priceAmountMicros;
    private String priceCurrencyCode;
    private boolean purchased;
    private String purchasedToken;

    public SkuDetails(String itemType, String sku) {
        this.itemType = itemType;
        this.sku = sku;
    }

    /**
     * Subscriptions take their price from the first pricing phase of their first offer, other
     * types from the one-time offer, so at least one subscription offer, or a one-time offer, must
     * be present.
     */
    public void copyFrom(ProductDetails productDetails) {
        title = productDetails.getTitle();
        if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType())) {
            ProductDetails.PricingPhase phase = productDetails.getSubscriptionOfferDetails().get(0)
                    .getPricingPhases().getPricingPhaseList().get(0);
            price = phase.getFormattedPrice();
            priceAmountMicros = phase.getPriceAmountMicros();
            priceCurrencyCode = phase.getPriceCurrencyCode();
        } else {
            ProductDetails.OneTimePurchaseOfferDetails offer = productDetails.getOneTimePurchaseOfferDetails();
            price = offer.getFormattedPrice();
            priceAmountMicros = offer.getPriceAmountMicros();
            priceCurrencyCode = offer.getPriceCurrencyCode();
        }
    }

    public void updateIsPurchased(BillingResult billingResult, List<Purchase> purchases) {
        // A failed query returns early, leaving the owned flag and token as they were instead of
        // clearing them.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            return;
        }
        Purchase owned = null;
        // The last purchased entry that lists this sku wins; if none does, setPurchased(null)
        // clears both flag and token.
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.getProducts().contains(sku)) {
                owned = purchase;
            }
        }
        setPurchased(owned);
    }

    public void setPurchased(Purchase purchase) {
        purchased = purchase != null;
        purchasedToken = purchase == null ? null : purchase.getPurchaseToken();
    }

    /**
     * Changes only the flag; any token stored earlier stays.
     */
    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    /**
     * 1 for subscriptions and 0 for every other type, e.g. INAPP gives 0.
     */
    public int getTypeInt() {
        return BillingClient.ProductType.SUBS.equals(itemType) ? 1 : 0;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public String getPurchasedToken() {
        return purchasedToken;
    }
}
