package com.dorbenia.iap;

import android.app.Activity;
import android.content.Context;

// What the app hands to IAPHelper: where it runs, its name, and where purchases are logged.
public interface Tracker {
    Context getAppContext();

    Activity getActivity();

    String getApplicationName();

    void logPurchaseEvent(String productId, long priceAmountMicros, String currencyCode);
}
