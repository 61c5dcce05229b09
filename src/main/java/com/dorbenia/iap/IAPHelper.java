/*
 * Wraps the Google Play Billing client as a process-wide singleton that tracks which configured
 * products the user owns. initWithProductIdentifiers fills skuDetailsHashMap, restores saved owned
 * flags from SharedPreferences and connects. A successful connection queries store details for
 * in-app and other products separately. Each answer then queries that type's purchases and merges
 * both into the local SkuDetails entries. buyProduct launches the purchase screen from the
 * collected ProductDetails, and the result comes back through onPurchasesUpdated and
 * handlePurchase, which acknowledge, unlock and save. The static instance doubles as a liveness
 * flag: onDestroy clears it, and the billing callbacks that check it stop early.
 */
package com.dorbenia.iap;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.example.android.trivialdrivesample.util.SkuDetails;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the BillingClient's purchase listener, so every purchase started by
 * buyProduct, or any other purchase update, arrives in onPurchasesUpdated.
 */
public class IAPHelper implements PurchasesUpdatedListener {
    /**
     * True when the system property log.tag.MAKIAP reads DEBUG in any letter case; in that mode
     * owned items found during the inventory query are consumed so they can be bought again.
     */
    public final boolean isDebugIAP;
    private static final String TAG = "IAPHelper";
    public static final String DEBUG = "DEBUG";
    private static final String GETPROP_EXECUTABLE_PATH = "/system/bin/getprop";
    private static IAPHelper instance;
    /**
     * Keyed by SKU string and filled only in initWithProductIdentifiers; if two SkuDetails share a
     * SKU, the later one in the list replaces the earlier.
     */
    private final Map<String, SkuDetails> skuDetailsHashMap = new HashMap<>();
    private Tracker tracker = null;
    /**
     * Stays null until initWithProductIdentifiers runs with non-null product identifiers.
     */
    private BillingClient mBillingClient = null;
    /**
     * Collects store answers from both product-type queries, appended even when a query's response
     * code is not OK; buyProduct searches only this list, so a product absent here cannot be
     * bought.
     */
    private List<ProductDetails> productDetailsListGlobal = new ArrayList<>();

    private IAPHelper() {
        // getprop is run once, at construction, so changing the property later has no effect on an
        // existing instance.
        isDebugIAP = DEBUG.equalsIgnoreCase(readProperty("log.tag.MAKIAP"));
    }

    /**
     * Runs getprop with the given name and returns the first output line, or an empty string when
     * there is no output or anything throws.
     */
    public static String readProperty(String name) {
        BufferedReader reader = null;
        Process process = null;
        try {
            ProcessBuilder builder = new ProcessBuilder();
            builder.command(GETPROP_EXECUTABLE_PATH, name);
            // With stderr merged into stdout, an error message printed by getprop would be
            // returned as the property value.
            builder.redirectErrorStream(true);
            process = builder.start();

            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            if (line == null) {
                line = "";
            }
            Log.i(TAG, "read System Property: " + name + "=" + line);
            return line;
        } catch (Exception e) {
            Log.e(TAG, "Failed to read System Property " + name, e);
            return "";
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
    }

    public static IAPHelper getInstance() {

        // After onDestroy clears the field, the next call builds a fresh helper with an empty SKU
        // map.
        if (instance == null) {
            instance = new IAPHelper();
            Log.d(TAG, "getInstance: Created Instance");

        }
        return instance;
    }

    public void initWithProductIdentifiers(String productIdentifiers, List<SkuDetails> skuDetailsList, Tracker tracker) {
        // Stored before the null check, so the tracker is set even when billing is skipped.
        this.tracker = tracker;
        // Only the nullness of productIdentifiers matters; its content is never read, and the
        // products come from skuDetailsList.
        if (productIdentifiers == null) {
            Log.w(TAG, "THIS LOOKS TO BE A PAID APP NO NEED FOR IAP's");
            return;
        }
        for (SkuDetails skuDetails : skuDetailsList) {
            skuDetailsHashMap.put(skuDetails.getSku(), skuDetails);
        }
        // Must follow the loop above, because loadData restores flags only for SKUs already in the
        // map.
        loadData();

        Log.d(TAG, "Creating IAB helper.");
        mBillingClient = BillingClient
                .newBuilder(tracker.getAppContext())
                .enablePendingPurchases()
                .setListener(this)
                .build();
        // Asynchronous; only an OK setup result starts the product query, and any other result is
        // logged nowhere and not retried.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "The Billing setup is finished and we have a good connection!");
                    onSuccessfulConnection();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A dropped connection triggers the retry loop, which does not call
                // onSuccessfulConnection, so products are not queried again after a reconnect.
                retryBillingServiceConnection();
            }
        });

    }

    /**
     * Calls startConnection at most five times, with retryCount going 1 to 5. It stops early only
     * if a callback has already set the flag by the time the loop condition is checked.
     */
    private void retryBillingServiceConnection() {
        Log.d(TAG, "retryBillingServiceConnection: Attempting to reconnect billing services");
        // A one-element array lets the anonymous listener write a flag that the enclosing loop
        // reads, since captured locals must be effectively final.
        final Boolean[] isConnectionEstablished = {false};
        int retryCount = 1;
        do {
            try {
                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Log.i(TAG, "The Billing setup is finished and we have a good connection!");
                            isConnectionEstablished[0] = true;
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        Log.d(TAG, "onBillingServiceDisconnected: retry failed");
                    }
                });
            } catch (Exception e) {
                // Handle any exceptions that may occur
                Log.e(TAG, "retryBillingServiceConnection: " + e.getMessage(), e);
            }

            retryCount++;
        } while (!isConnectionEstablished[0] && retryCount <= 5);

    }

    /**
     * Splits the configured SKUs by item type and sends two independent asynchronous detail
     * queries. Their callbacks may finish in either order and each passes its own type on to
     * handleSKUDetailsResponse.
     */
    private void onSuccessfulConnection() {
        List<QueryProductDetailsParams.Product> inAppProductCompleteList = new ArrayList<>();
        List<QueryProductDetailsParams.Product> subscriptionsCompleteList = new ArrayList<>();

        final List<QueryProductDetailsParams.Product> queryProductList = new ArrayList<>();

        for (SkuDetails sku : skuDetailsHashMap.values()) {
            queryProductList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku.getSku()).setProductType(sku.getItemType()).build());
            // Any type other than INAPP goes into the subscription query, so a SKU typed "subs" is
            // asked for as a subscription.
            if (BillingClient.ProductType.INAPP.equals(sku.getItemType())) {
                inAppProductCompleteList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku.getSku()).setProductType(sku.getItemType()).build());
            } else {
                subscriptionsCompleteList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku.getSku()).setProductType(sku.getItemType()).build());
            }
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(inAppProductCompleteList)
                        .build();
        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        productDetailsListGlobal.addAll(productDetailsList);
                        handleSKUDetailsResponse(billingResult.getResponseCode(), productDetailsList, BillingClient.ProductType.INAPP);

                    }
                }
        );
        QueryProductDetailsParams queryProductDetailsParamsSubscription =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(subscriptionsCompleteList)
                        .build();
        mBillingClient.queryProductDetailsAsync(queryProductDetailsParamsSubscription, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        Log.d(TAG, "###Product details for subscriptoins!: " + productDetailsList);
                        productDetailsListGlobal.addAll(productDetailsList);

                        handleSKUDetailsResponse(billingResult.getResponseCode(), productDetailsList, BillingClient.ProductType.SUBS);
                    }
                }
        );
    }


    /**
     * Synchronized because both detail-query callbacks call it on the same instance. On an OK
     * response it asks for purchases of the same type. It then copies store data and owned state
     * into each matching local SkuDetails.
     */
    private synchronized void handleSKUDetailsResponse(int responseCode, List<ProductDetails> productDetailsList, String buyType) {
        Log.d(TAG, "Query inventory finished: " + buyType);

        // Have we been disposed of in the meantime? If so, quit.
        if (instance == null) return;
        // Is it a failure?
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            complain("Failed to query inventory: " + responseCode);
            return;
        }

        Log.w(TAG, "Query inventory was successful.");
        // Update the known SKU details and their purchase state from the store.

        Log.w(TAG, "Initializing the SKU DETAILS" + productDetailsList.size());
        // Passing buyType restricts the purchase list to the product type whose details are being
        // handled.
        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(buyType).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        for (ProductDetails productDetails : productDetailsList) {
                            SkuDetails skuDetailsLocal = skuDetailsHashMap.get(productDetails.getProductId());


                            // Products returned by the store but not supplied to
                            // initWithProductIdentifiers are skipped.
                            if (skuDetailsLocal == null) continue;
                            skuDetailsLocal.copyFrom(productDetails);
                            Log.w(TAG, "SKU Details: " + productDetails);
                            skuDetailsLocal.updateIsPurchased(billingResult, list);
                            // Debug mode: consume purchased items so they can be bought again

                            if (isDebugIAP && skuDetailsLocal.isPurchased()) {
                                // The callback clears the local purchase and saves whatever
                                // consume result code comes back.
                                mBillingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(skuDetailsLocal.getPurchasedToken()).build(), new ConsumeResponseListener() {
                                    @Override
                                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                        Log.i(TAG, "Purchase consumed and now you can be happy about it: " + purchaseToken);
                                        skuDetailsLocal.setPurchased(null);
                                        saveData();
                                    }
                                });

                            }

                            // Logged before the consume callback runs, so in debug mode this still
                            // shows the item as purchased.
                            Log.d(TAG, "INVENTORY DATA data sku: " + skuDetailsLocal.getSku()
                                    + " isPurchased = " + skuDetailsLocal.isPurchased());
                        }
                    }
        });


    }

    /**
     * Scans the collected store details for productID. If the local entry is already owned it
     * reports an unlock instead of charging again; otherwise it launches the billing screen. An
     * unknown ID does nothing, and any throwable is reported through complain.
     */
    public void buyProduct(String productID) {
        try {
            Activity activity = tracker.getActivity();
            Log.w(TAG, "The activity Instance for purchase: " + activity);
            // get the formProductDetailsList according to the productID
            for (ProductDetails productDetails : productDetailsListGlobal) {
                if (productDetails.getProductId().equals(productID)) {
                    // subscriptions need an offer token
                    String offerToken = getOfferToken(productDetails);
                    SkuDetails sku = skuDetailsHashMap.get(productID);

                    if (sku != null && sku.isPurchased()) {
                        Log.w(TAG, "Product: " + sku.getSku() + " is purchased: " + sku.isPurchased());
                        IAPHelperCallback.productUnlocked(productID);
                        return;

                    }
                    // we have a real product from the store make the call
                    List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                    BillingFlowParams.ProductDetailsParams.Builder paramsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails);
                    if (offerToken != null) {
                        paramsBuilder = paramsBuilder.setOfferToken(offerToken);
                    }
                    productDetailsParamsList.add(paramsBuilder.build());

                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build();

                    // The returned BillingResult is ignored; the outcome arrives later in
                    // onPurchasesUpdated.
                    mBillingClient.launchBillingFlow(activity, billingFlowParams);

                }
            }
        } catch (Throwable t) {
            complain("Error launching purchase flow. Another async operation in progress.");
            Log.e(TAG, "Error launching purchase flow. Another async operation in progress.", t);
        }
    }

    /**
     * For a subscription, returns the token of the first offer in the store's list; for any other
     * type, or an empty offer list, returns null.
     */
    private String getOfferToken(ProductDetails productDetails) {
        if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList = productDetails.getSubscriptionOfferDetails();
            for (ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails : subscriptionOfferDetailsList) {
                return subscriptionOfferDetails.getOfferToken();
            }
        }
        return null;
    }

    /**
     * Logs the message at error level, then passes it to alert, which only writes a debug log line
     * and shows nothing to the user.
     */
    void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }

    void alert(String message) {

        Log.d(TAG, "Showing alert dialog: " + message);
    }

    /**
     * Clears the static reference without ending the billing client. Callbacks that check instance
     * then return early, while the consume callback has no such check.
     */
    public void onDestroy() {
        instance = null;

    }

    // Saves persistent state.
    void saveData() {
        SharedPreferences.Editor spe = tracker.
                getAppContext().
                getSharedPreferences(tracker.getApplicationName(), Context.MODE_PRIVATE).edit();
        for (String key : skuDetailsHashMap.keySet()) {
            SkuDetails details = skuDetailsHashMap.get(key);
            spe.putBoolean(key, details.isPurchased());
            Log.i(TAG, "SAVED data: Key = " + key + " isPurchased = " + details.isPurchased());
        }
        spe.apply();
    }

    void loadData() {
        SharedPreferences sp = tracker.
                getAppContext().
                getSharedPreferences(tracker.getApplicationName(), Context.MODE_PRIVATE);
        // restore the saved purchase state of each SKU
        for (SkuDetails details : skuDetailsHashMap.values()) {
            // A SKU never saved before starts out as not purchased.
            details.setPurchased(sp.getBoolean(details.getSku(), false));
        }
    }

    /**
     * Builds a JSON array with one object per configured SKU, whether or not the store returned
     * details for it. If a JSONException occurs, the objects already added are still returned.
     */
    public String requestProductDetails() {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = null;
        try {
            for (SkuDetails data : skuDetailsHashMap.values()) {
                jsonObject = new JSONObject();
                Log.e(TAG, "SKU DETAILS: " + data);
                jsonObject.put("localizedTitle", data.getTitle());
                jsonObject.put("productIdentifier", data.getSku());
                jsonObject.put("formattedPrice", data.getPrice());
                // The full price is divided by twelve, treating it as a yearly price whatever the
                // product type.
                jsonObject.put("formattedMonthlyPrice", getMonthlyFormattedPrice(data.getPriceAmountMicros()));
                jsonObject.put("priceAmountMicros", data.getPriceAmountMicros());
                jsonObject.put("type", data.getTypeInt());
                jsonObject.put("purchased", data.isPurchased());
                jsonArray.put(jsonObject);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error while converting the products", e);
        }

        String jsonString = jsonArray.toString();
        Log.e(TAG, "JSON SKU DETAILS: " + jsonString);
        return jsonString;
    }

    /**
     * Converts micros to units, divides by twelve and rounds to at most two decimals. For example,
     * 23,880,000 micros gives 23.88, then 1.99, so "1.99" is returned. 11,990,000 micros gives
     * about 0.9992, which formats as "1" and is returned as "1.0".
     */
    public String getMonthlyFormattedPrice(long priceAmountMicros) {
        Log.e(TAG, "priceAmountMicros: " + priceAmountMicros);
        float price = priceAmountMicros / 1000000.0f;
        float monthlyPrice = price / 12;
        Log.e(TAG, "monthlyPrice: " + monthlyPrice);
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        float roundedMonthlyPrice = Float.parseFloat(decimalFormat.format(monthlyPrice));
        return String.valueOf(roundedMonthlyPrice);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.d(TAG, "Purchase finished: " + billingResult.getResponseCode()
                + ", purchase: " + purchases);
        // if we were disposed of in the meantime, quit.
        if (instance == null) return;
        // An OK code with a null list falls into the failure branch, as does any non-OK code,
        // including a user cancellation.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else {
            IAPHelperCallback.purchaseFailed();
            complain("Error purchasing: " + billingResult.getResponseCode());
        }
    }

    /**
     * Acts only on completed purchases. It acknowledges first, then logs a purchase event and
     * unlocks each product in the purchase, and finally saves every SKU's flag once.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Purchase successful
            acknowledgePurchase(purchase);

            for (String productId : purchase.getProducts()) {
                // Log the purchase event
                SkuDetails skuDetails = skuDetailsHashMap.get(productId);
                if (skuDetails != null) {
                    tracker.logPurchaseEvent(productId, skuDetails.getPriceAmountMicros(), skuDetails.getPriceCurrencyCode());
                    skuDetails.setPurchased(purchase);
                    IAPHelperCallback.productUnlocked(skuDetails.getSku());
                    Log.w(TAG, "IAP UNLOCKED: " + skuDetails.getSku() + " Purchased: " + skuDetails.isPurchased());
                } else {
                    // Products with no local entry are still logged, with zero price and a fixed
                    // USD currency, but are not unlocked.
                    tracker.logPurchaseEvent(productId, 0L, "USD");
                }
            }
            Log.d(TAG, "Purchase successful.");


            // bought the premium upgrade!
            Log.d(TAG, "Purchase is premium upgrade. Congratulating user.");
            alert("Thank you for upgrading to premium!");
            saveData();

        }
    }

    /**
     * Play refunds purchases that stay unacknowledged. Already-acknowledged ones are skipped, and
     * a failed acknowledgement is neither logged nor retried.
     */
    private void acknowledgePurchase(Purchase purchase) {
        if (purchase.isAcknowledged()) {
            return;
        }
        // Grant entitlement to the user.
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        AcknowledgePurchaseResponseListener listener = billingResult -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Log.w(TAG, "Purchase was successfully acknowledged!: " + purchase.getProducts());
            }
        };

        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
    }

}
