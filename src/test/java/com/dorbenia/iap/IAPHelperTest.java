package com.dorbenia.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.example.android.trivialdrivesample.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Tests IAPHelper against the PlayStore stub under Robolectric. Before each test the static store
 * is reset and seeded with gems (one-time, 1.99 USD) and yearly (subscription, 35.88 USD), and the
 * static callback listener is pointed at this instance. Acting as Tracker and listener at once,
 * the instance appends logged purchases and callbacks to one events list, and the tests compare
 * its content and order.
 */
@RunWith(RobolectricTestRunner.class)
public class IAPHelperTest implements Tracker, IAPHelperCallback.Listener {
    static final String GEMS = "gems";
    static final String YEARLY = "yearly";
    private final List<String> events = new ArrayList<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    public Context getAppContext() {
        return activity.getApplicationContext();
    }

    public Activity getActivity() {
        return activity;
    }

    public String getApplicationName() {
        return "TestApp";
    }

    public void logPurchaseEvent(String productId, long priceAmountMicros, String currencyCode) {
        events.add("logged " + productId + " " + priceAmountMicros + " " + currencyCode);
    }

    public void productUnlocked(String productId) {
        events.add("unlocked " + productId);
    }

    public void purchaseFailed() {
        events.add("failed");
    }

    @Before
    public void setUp() {
        // PlayStore is static and outlives each test; without reset, purchases and the paying flag
        // from an earlier test would carry over.
        PlayStore.reset();
        PlayStore.addProduct(GEMS, BillingClient.ProductType.INAPP, "Gems", 1_990_000, "USD");
        PlayStore.addProduct(YEARLY, BillingClient.ProductType.SUBS, "Yearly", 35_880_000, "USD");
        IAPHelperCallback.setListener(this);
    }

    @After
    public void tearDown() {
        IAPHelper.getInstance().onDestroy();
    }

    /**
     * Passes only gems and yearly as identifiers; extra SkuDetails join the product list but not
     * that string.
     */
    IAPHelper init(SkuDetails... extra) {
        List<SkuDetails> products = new ArrayList<>(List.of(
                new SkuDetails(BillingClient.ProductType.INAPP, GEMS), new SkuDetails(BillingClient.ProductType.SUBS, YEARLY)));
        products.addAll(List.of(extra));
        IAPHelper helper = IAPHelper.getInstance();
        helper.initWithProductIdentifiers(GEMS + "," + YEARLY, products, this);
        return helper;
    }

    /**
     * Returns the entry of the JSON array from requestProductDetails whose productIdentifier
     * matches, and throws AssertionError when none does, so a missing product fails the test.
     */
    static JSONObject product(IAPHelper helper, String productId) throws Exception {
        JSONArray products = new JSONArray(helper.requestProductDetails());
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("productIdentifier").equals(productId)) {
                return products.getJSONObject(i);
            }
        }
        throw new AssertionError(productId + " not listed");
    }

    /**
     * Opened under the Tracker's application name, where the tests expect the helper to store
     * owned products by id.
     */
    private SharedPreferences saved() {
        return activity.getSharedPreferences("TestApp", Context.MODE_PRIVATE);
    }

    @Test
    public void listsTheStoreProducts() throws Exception {
        IAPHelper helper = init();
        assertEquals(2, new JSONArray(helper.requestProductDetails()).length());
        // 1,990,000 micros formats as $1.99, and 1.99 / 12 = 0.166 gives the expected monthly
        // 0.17; type 0 is one-time, as in SkuDetails.getTypeInt.
        assertEquals("{\"localizedTitle\":\"Gems\",\"productIdentifier\":\"gems\",\"formattedPrice\":\"$1.99\","
                + "\"formattedMonthlyPrice\":\"0.17\",\"priceAmountMicros\":1990000,\"type\":0,\"purchased\":false}",
                product(helper, GEMS).toString());
        // 35.88 / 12 = 2.99 monthly; type 1 marks a subscription.
        assertEquals("{\"localizedTitle\":\"Yearly\",\"productIdentifier\":\"yearly\",\"formattedPrice\":\"$35.88\","
                + "\"formattedMonthlyPrice\":\"2.99\",\"priceAmountMicros\":35880000,\"type\":1,\"purchased\":false}",
                product(helper, YEARLY).toString());
    }

    @Test
    public void restoresSavedAndOwnedProducts() throws Exception {
        // commit writes at once, so the flag is stored before init; legacy is in neither the
        // catalogue nor the identifier string, so only this flag can mark it purchased.
        saved().edit().putBoolean("legacy", true).commit();
        PlayStore.addPurchase(YEARLY);
        IAPHelper helper = init(new SkuDetails(BillingClient.ProductType.INAPP, "legacy"));
        assertTrue(product(helper, "legacy").getBoolean("purchased"));
        assertTrue(product(helper, YEARLY).getBoolean("purchased"));
        assertFalse(product(helper, GEMS).getBoolean("purchased"));
    }

    @Test
    public void buysThroughTheStore() throws Exception {
        IAPHelper helper = init();
        // Paying is false after reset, so the stub answers USER_CANCELED and a single failure is
        // expected.
        helper.buyProduct(GEMS);
        assertEquals(List.of("failed"), events);
        assertFalse(product(helper, GEMS).getBoolean("purchased"));

        events.clear();
        PlayStore.setPaying(true);
        helper.buyProduct(GEMS);
        helper.buyProduct(YEARLY);
        helper.buyProduct(GEMS);
        helper.buyProduct("unknown");
        // The first gems buy logs and unlocks, and yearly does the same; the second gems buy only
        // unlocks, with no new log or store purchase; unknown adds nothing. This leaves two store
        // purchases.
        assertEquals(List.of("logged gems 1990000 USD", "unlocked gems",
                "logged yearly 35880000 USD", "unlocked yearly", "unlocked gems"), events);
        assertEquals(2, PlayStore.getPurchases().size());
        assertTrue(PlayStore.getPurchases().get(0).isAcknowledged());
        assertTrue(product(helper, GEMS).getBoolean("purchased"));
        assertTrue(saved().getBoolean(GEMS, false));
        assertTrue(saved().getBoolean(YEARLY, false));
    }

    @Test
    public void paidAppUsesNoBilling() {
        IAPHelper helper = IAPHelper.getInstance();
        // With a null identifier string, billing is expected to stay unused: even with paying on,
        // nothing is listed, no callback fires and the store records nothing.
        helper.initWithProductIdentifiers(null, List.of(new SkuDetails(BillingClient.ProductType.INAPP, GEMS)), this);
        PlayStore.setPaying(true);
        helper.buyProduct(GEMS);
        assertEquals("[]", helper.requestProductDetails());
        assertTrue(events.isEmpty());
        assertTrue(PlayStore.getPurchases().isEmpty());
    }

    @Test
    public void ignoresPurchaseAnswerAfterDestroy() throws Exception {
        IAPHelper helper = init();
        PlayStore.setPaying(true);
        // After onDestroy the store's answer is expected to be dropped: no callback, no purchased
        // flag, no saved entry.
        helper.onDestroy();
        helper.buyProduct(GEMS);
        assertTrue(events.isEmpty());
        assertFalse(product(helper, GEMS).getBoolean("purchased"));
        assertFalse(saved().contains(GEMS));
    }
}
