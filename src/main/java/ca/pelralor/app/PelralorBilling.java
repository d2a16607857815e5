/*
 * Gives the web layer one-time product prices, a purchase flow and purchase restore through the
 * Play Billing client. Each plugin method passes through connected, which runs its action on the
 * UI thread once the client is ready and starts a connection if needed. Only one purchase waits at
 * a time. beginPurchase stores the call, product and account binding, and onUpdated, fed by the
 * client's purchase listener, settles that call once a purchase matching both arrives or an error
 * ends the flow. Every OK update is also broadcast to listeners as transactionsUpdated.
 */
package ca.pelralor.app;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONException;

@CapacitorPlugin(name = "PelralorBilling")
public final class PelralorBilling extends Plugin {
    private BillingClient client;
    /**
     * These three are set together in beginPurchase and cleared together in onUpdated and
     * handleOnDestroy.
     */
    private PluginCall pendingPurchase;
    private String pendingProduct, pendingBinding;
    /**
     * True from startConnection until that connection's first callback.
     */
    private boolean connecting;

    @Override public void load() {
        // Purchase updates are moved to the UI thread, so onUpdated shares a thread with
        // beginPurchase and the pending fields.
        client = BillingClient.newBuilder(getContext())
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .enableAutoServiceReconnection()
            .setListener((result, purchases) ->
                getActivity().runOnUiThread(() -> onUpdated(result, purchases))
            ).build();
    }

    /**
     * A ready client runs the action at once. While a connection is being set up, further callers
     * are rejected, not queued, so only the first caller's action runs after setup.
     */
    private void connected(PluginCall call, Runnable action) {
        getActivity().runOnUiThread(() -> {
            if (client.isReady()) { action.run(); return; }
            if (connecting) { call.reject("Google Play is connecting. Try again shortly."); return; }
            connecting = true;
            client.startConnection(new BillingClientStateListener() {
                @Override public void onBillingSetupFinished(BillingResult result) {
                    getActivity().runOnUiThread(() -> {
                        connecting = false;
                        if (ok(result)) action.run();
                        else call.reject("Google Play billing is unavailable.");
                    });
                }
                @Override public void onBillingServiceDisconnected() {
                    getActivity().runOnUiThread(() -> {
                        // A disconnect before setup finished rejects the waiting call. After
                        // setup, connecting is already false, so a later disconnect rejects
                        // nothing.
                        if (connecting) call.reject("Google Play billing disconnected.");
                        connecting = false;
                    });
                }
            });
        });
    }

    private static boolean ok(BillingResult result) {
        return result.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    static boolean validProduct(String value) {
        // One to 128 characters, starting with a letter or digit, then letters, digits, dot,
        // underscore, colon or hyphen: "coins_100" passes, "_coins" fails.
        return value != null && value.matches("[a-zA-Z0-9][a-zA-Z0-9._:-]{0,127}");
    }

    /**
     * Every id is queried as a one-time (INAPP) product. The consumer runs only on an OK result,
     * and always on the UI thread.
     */
    private void products(PluginCall call, List<String> ids, Consumer<List<ProductDetails>> then) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : ids) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(id).setProductType(BillingClient.ProductType.INAPP).build());
        }
        client.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(products).build(),
            (result, details) -> getActivity().runOnUiThread(() -> {
                if (ok(result)) then.accept(details.getProductDetailsList());
                else call.reject("Google Play could not load these prices.");
            })
        );
    }

    @PluginMethod public void listProducts(PluginCall call) {
        List<String> ids = new ArrayList<>();
        try {
            JSArray values = call.getArray("productIds");
            if (values != null) {
                // More than 20 entries is raised as a JSONException so it shares the rejection
                // path with non-string entries.
                if (values.length() > 20) throw new JSONException("Too many products.");
                for (int index = 0; index < values.length(); index++) ids.add(values.getString(index));
            }
        } catch (JSONException exception) { call.reject("Choose a valid Play product."); return; }
        // A missing array leaves ids empty, so it is rejected here before any connection is made.
        if (ids.isEmpty() || ids.size() > 20 || !ids.stream().allMatch(PelralorBilling::validProduct)) {
            call.reject("Choose a valid Play product."); return;
        }
        connected(call, () -> products(call, ids, details -> {
            JSArray list = new JSArray();
            for (ProductDetails product : details) {
                ProductDetails.OneTimePurchaseOfferDetails offer = product.getOneTimePurchaseOfferDetails();
                // Products without a one-time offer are left out, so the result can be shorter
                // than the requested ids.
                if (offer != null) list.put(new JSObject()
                    .put("productId", product.getProductId())
                    .put("price", offer.getFormattedPrice())
                    .put("currency", offer.getPriceCurrencyCode()));
            }
            call.resolve(new JSObject().put("products", list));
        }));
    }

    @PluginMethod public void purchase(PluginCall call) {
        String productId = call.getString("productId"), binding = call.getString("accountBinding");
        // The binding must be exactly 36 lowercase hex digits and hyphens, as in a UUID; uppercase
        // letters fail.
        if (!validProduct(productId) || binding == null || !binding.matches("[0-9a-f-]{36}")) {
            call.reject("Open an account-bound order before buying.");
            return;
        }
        connected(call, () -> products(call, Collections.singletonList(productId),
            details -> beginPurchase(call, productId, binding, details)));
    }

    private void beginPurchase(PluginCall call, String id, String binding, List<ProductDetails> details) {
        // This check runs only after the price query, so a second purchase call still queries
        // before it is rejected here.
        if (pendingPurchase != null) { call.reject("Finish the open Play purchase first."); return; }
        ProductDetails product = details.stream().filter(item ->
            item.getProductId().equals(id)).findFirst().orElse(null);
        ProductDetails.OneTimePurchaseOfferDetails offer = product == null ? null :
            product.getOneTimePurchaseOfferDetails();
        // A product that is missing, has no one-time offer or is not priced in CAD is rejected
        // before any pending state is stored.
        if (product == null || offer == null || !"CAD".equals(offer.getPriceCurrencyCode())) {
            call.reject("This Canadian test offer is unavailable on Google Play.");
            return;
        }
        BillingFlowParams.ProductDetailsParams selected =
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(product).setOfferToken(offer.getOfferToken()).build();
        // Pending state is stored before the launch so that the listener's update can find it.
        pendingPurchase = call;
        pendingProduct = id;
        pendingBinding = binding;
        BillingResult result = client.launchBillingFlow(getActivity(), BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(Collections.singletonList(selected))
            .setObfuscatedAccountId(binding).build());
        // A failed launch goes through onUpdated with an empty list. That clears the pending state
        // and rejects, with the cancel code if the user cancelled.
        if (!ok(result)) onUpdated(result, Collections.emptyList());
    }

    @PluginMethod public void restorePurchases(PluginCall call) {
        connected(call, () -> client.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
            (result, purchases) -> {
                // Pending purchases are included and flagged, not filtered out.
                if (ok(result)) call.resolve(new JSObject().put("purchases", purchaseViews(purchases)));
                else call.reject("Google Play purchases could not be read. Try Restore again.");
            }));
    }

    static JSObject purchaseView(Purchase purchase) {
        return new JSObject().put("receipt", purchase.getPurchaseToken())
            .put("products", new JSArray(purchase.getProducts()))
            .put("pending", purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED);
    }

    private static JSArray purchaseViews(List<Purchase> purchases) {
        List<JSObject> list = new ArrayList<>();
        // A null list yields an empty array.
        if (purchases != null) for (Purchase purchase : purchases) list.add(purchaseView(purchase));
        return new JSArray(list);
    }

    private void onUpdated(BillingResult result, List<Purchase> purchases) {
        // Broadcast for every OK update, even when no purchase call is waiting.
        if (ok(result)) notifyListeners("transactionsUpdated",
            new JSObject().put("purchases", purchaseViews(purchases)));
        PluginCall call = pendingPurchase;
        if (call == null) return;
        String id = pendingProduct, binding = pendingBinding;
        Purchase match = purchases == null ? null : purchases.stream().filter(purchase -> {
            AccountIdentifiers account = purchase.getAccountIdentifiers();
            return purchase.getProducts().contains(id) && account != null &&
                binding.equals(account.getObfuscatedAccountId());
        }).findFirst().orElse(null);
        // An OK update for some other purchase leaves the call waiting for its own.
        if (ok(result) && match == null) return;
        pendingPurchase = null;
        pendingProduct = null;
        pendingBinding = null;
        // Cancellation gets a distinct code; every other error, or an OK result without a match,
        // gets the restore hint.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            call.reject("Purchase cancelled.", "PURCHASE_CANCELLED");
        } else if (ok(result) && match != null) {
            call.resolve(purchaseView(match));
        } else call.reject(
            "Use Restore purchases to check the status of this Play order.");
    }

    @Override protected void handleOnDestroy() {
        // A waiting purchase is rejected so the web side is not left waiting, and the client
        // connection is then closed.
        if (pendingPurchase != null)
            pendingPurchase.reject("Use Restore purchases when Pelralor opens again.");
        pendingPurchase = null;
        pendingProduct = null;
        pendingBinding = null;
        client.endConnection();
    }
}
