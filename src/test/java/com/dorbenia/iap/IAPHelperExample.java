/*
 * Walks through the calls an app makes: register the callback listener, let the store offer
 * products, init the helper with identifiers and matching SkuDetails, print the listed products,
 * then buy. The class serves as both Tracker and listener and prints each callback. Nothing here
 * turns PlayStore's paying flag on, so the stub billing client answers any billing flow with
 * USER_CANCELED.
 */
package com.dorbenia.iap;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.example.android.trivialdrivesample.util.SkuDetails;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// An app using the library, with Robolectric as its host: mvn -B test -Dtest=IAPHelperExample
@RunWith(RobolectricTestRunner.class)
public class IAPHelperExample implements Tracker, IAPHelperCallback.Listener {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    public Context getAppContext() {
        return activity.getApplicationContext();
    }

    public Activity getActivity() {
        return activity;
    }

    public String getApplicationName() {
        return "ExampleApp";
    }

    public void logPurchaseEvent(String productId, long priceAmountMicros, String currencyCode) {
        System.out.println("logged purchase: " + productId + " " + priceAmountMicros + " " + currencyCode);
    }

    public void productUnlocked(String productId) {
        System.out.println("unlocked: " + productId);
    }

    public void purchaseFailed() {
        System.out.println("purchase failed");
    }

    @Test
    public void run() {
        IAPHelperCallback.setListener(this);
        // Prices are in micros: 2,990,000 is 2.99 USD.
        PlayStore.addProduct("remove_ads", BillingClient.ProductType.INAPP, "Remove ads", 2_990_000, "USD");
        // 23,880,000 micros is 23.88 USD.
        PlayStore.addProduct("pro_yearly", BillingClient.ProductType.SUBS, "Pro, yearly", 23_880_000, "USD");
        IAPHelper helper = IAPHelper.getInstance();
        // Identifiers go as one comma-separated string, and each also gets a SkuDetails whose type
        // matches the one the store was given.
        helper.initWithProductIdentifiers("remove_ads,pro_yearly", List.of(
                new SkuDetails(BillingClient.ProductType.INAPP, "remove_ads"),
                new SkuDetails(BillingClient.ProductType.SUBS, "pro_yearly")), this);
        System.out.println("products: " + helper.requestProductDetails());
        System.out.println("buying remove_ads");
        helper.buyProduct("remove_ads");
    }
}
