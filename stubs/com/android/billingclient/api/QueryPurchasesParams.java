// Stand-in for Play Billing's QueryPurchasesParams (not served here).
package com.android.billingclient.api;

public class QueryPurchasesParams {
    String productType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends QueryPurchasesParams {
        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        /**
         * Accepts a missing type; Play Billing's build() throws.
         */
        public QueryPurchasesParams build() {
            return this;
        }
    }
}
