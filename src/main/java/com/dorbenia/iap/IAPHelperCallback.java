/*
 * Keeps one listener in a static field shared by the whole process, so the last setListener call
 * decides who gets events; both relays do nothing while no listener is set.
 */
package com.dorbenia.iap;

// Hands IAPHelper's purchase events to the listener the app registers.
public class IAPHelperCallback {
    public interface Listener {
        void productUnlocked(String productId);

        void purchaseFailed();
    }

    private static Listener listener;

    public static void setListener(Listener listener) {
        IAPHelperCallback.listener = listener;
    }

    public static void productUnlocked(String productId) {
        if (listener != null) {
            listener.productUnlocked(productId);
        }
    }

    public static void purchaseFailed() {
        if (listener != null) {
            listener.purchaseFailed();
        }
    }
}
