// Stand-in for Google Play Billing's Purchase: a purchase that the stand-in store in BillingClient keeps.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
        private PurchaseState() {}
    }

    private final String token, product, accountId;
    private final int state;

    Purchase(String token, String product, String accountId, int state) {
        this.token = token;
        this.product = product;
        this.accountId = accountId;
        this.state = state;
    }

    static Purchase parse(String line) {
        String[] fields = line.split("\t");
        return new Purchase(fields[0], fields[1], fields[2], Integer.parseInt(fields[3]));
    }

    @Override public String toString() { return token + "\t" + product + "\t" + accountId + "\t" + state; }

    public String getPurchaseToken() { return token; }
    public List<String> getProducts() { return List.of(product); }
    public int getPurchaseState() { return state; }
    /**
     * This stub always returns an AccountIdentifiers, even with no account id; Play Billing
     * returns null when the purchase carries no identifiers.
     */
    public AccountIdentifiers getAccountIdentifiers() { return new AccountIdentifiers(accountId); }
}
