// Stand-in for Google Play Billing's QueryPurchasesParams: the stand-in store holds one-time products only.
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    public static final class Builder {
        public Builder setProductType(String productType) { return this; }
        public QueryPurchasesParams build() { return new QueryPurchasesParams(); }
    }

    public static Builder newBuilder() { return new Builder(); }
}
