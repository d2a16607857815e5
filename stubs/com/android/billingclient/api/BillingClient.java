// Stand-in for Google Play Billing's BillingClient: no Play Store app runs here. The store's products
// come from products.tsv beside it; a flow is unpaid (USER_CANCELED) unless a test pays the next one.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        private ProductType() {}
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) { this.context = context; }
        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }
        public Builder enableAutoServiceReconnection() { return this; }
        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
        public BillingClient build() { return new BillingClient(context, listener); }
    }

    private static final int FLOW_MILLIS = 1_000;
    private static final Map<String, ProductDetails> STORE = store();
    private static int nextFlowState;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SharedPreferences owned;
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        owned = context.getSharedPreferences("billing-stand-in", Context.MODE_PRIVATE);
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) { return new Builder(context); }

    /** For tests only: the next billing flow ends paid (PURCHASED) or PENDING instead of cancelled. */
    public static void setNextFlowState(int purchaseState) { nextFlowState = purchaseState; }

    public boolean isReady() { return ready; }

    public void startConnection(BillingClientStateListener listener) {
        // ready turns true before setup is reported and falls back only on endConnection; the
        // library's isReady is true only while connected.
        ready = true;
        main.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() { ready = false; }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            if (STORE.containsKey(product.id)) found.add(STORE.get(product.id));
        }
        main.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK),
            new QueryProductDetailsResult(found)));
    }

    /** Opens the purchase sheet, which ends a moment later as the next flow state says. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        String id = params.products.get(0).details.getProductId();
        if (!STORE.containsKey(id)) return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
        int state = nextFlowState;
        nextFlowState = 0;
        // No purchase screen opens and the activity is unused, unlike the library, which shows
        // Play's purchase UI; here the result comes FLOW_MILLIS later on the main looper.
        main.postDelayed(() -> {
            if (state == 0) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
                return;
            }
            Purchase purchase = new Purchase(UUID.randomUUID().toString(), id, params.accountId, state);
            Set<String> kept = new HashSet<>(owned.getStringSet("purchases", new HashSet<>()));
            kept.add(purchase.toString());
            owned.edit().putStringSet("purchases", kept).apply();
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), List.of(purchase));
        }, FLOW_MILLIS);
        return new BillingResult(BillingResponseCode.OK);
    }

    /**
     * The params are ignored and every stored purchase comes back, unlike the library, which
     * returns only the asked product type.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>();
        for (String line : owned.getStringSet("purchases", new HashSet<>())) purchases.add(Purchase.parse(line));
        main.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases));
    }

    private static Map<String, ProductDetails> store() {
        Map<String, ProductDetails> products = new LinkedHashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                BillingClient.class.getResourceAsStream("products.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] fields = line.split("\t");
                products.put(fields[0], new ProductDetails(fields[0], fields[1], fields[2]));
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return products;
    }
}
