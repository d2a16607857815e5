/*
 * Drives the PelralorBilling plugin through Page's bridge calls against the BillingClient on the
 * test classpath, whose purchase flow ends cancelled unless setNextFlowState pays it, and only
 * after a delay that settle moves the clock through. Each test builds a fresh Page, and replies
 * are checked as the raw scripts the bridge evaluates.
 */
package ca.pelralor.app;

import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PelralorBillingTest {
    /**
     * The account binding is lowercase; one test upper-cases its first part to have the order
     * refused.
     */
    private static final String ORDER = "{\"productId\":\"gem.pack_10\",\"accountBinding\":\"6f1c2b1e-1d2c-4b4a-9c41-0f5a3c7e9b20\"}";
    private final Page page = new Page();

    /**
     * Requires a failed reply with exactly this message, and shows the whole reply if not.
     */
    private void assertRejects(String message, String reply) {
        assertTrue(reply, reply.contains("\"success\":false") && reply.contains("\"message\":\"" + message + "\""));
    }

    @Test
    public void listProductsGivesTheHeldProducts() {
        // gem.gone is left out: the reply's product array holds just the two other ids.
        String reply = page.call("PelralorBilling", "listProducts", "{\"productIds\":[\"gem.pack_10\",\"gem.pack_us\",\"gem.gone\"]}");
        assertTrue(reply, reply.contains("\"products\":[{\"productId\":\"gem.pack_10\",\"price\":\"CA$1.39\",\"currency\":\"CAD\"}," +
            "{\"productId\":\"gem.pack_us\",\"price\":\"US$0.99\",\"currency\":\"USD\"}]"));
    }

    @Test
    public void unpaidPurchaseIsCancelled() {
        // No flow state was set, so the flow ends unpaid and the call is refused with a code.
        String reply = page.call("PelralorBilling", "purchase", ORDER);
        assertRejects("Purchase cancelled.", reply);
        assertTrue(reply.contains("\"code\":\"PURCHASE_CANCELLED\""));
    }

    @Test
    public void paidPurchaseResolvesAndListenersHearIt() {
        String listener = page.post("PelralorBilling", "addListener", "{\"eventName\":\"transactionsUpdated\"}");
        BillingClient.setNextFlowState(Purchase.PurchaseState.PURCHASED);
        String reply = page.call("PelralorBilling", "purchase", ORDER);
        // The receipt is a 36-character id and the purchase is not pending.
        assertTrue(reply, reply.matches(".*\"success\":true,\"data\":\\{\"receipt\":\"[0-9a-f-]{36}\",\"products\":\\[\"gem.pack_10\"],\"pending\":false}.*"));
        String receipt = reply.replaceAll(".*\"receipt\":\"([^\"]*)\".*", "$1");
        // The transactionsUpdated event, sent on the listener's callback id, carries the same
        // receipt.
        assertTrue(page.scripts.stream().anyMatch(script -> Page.answers(script, listener) && script.contains(receipt)));
    }

    @Test
    public void restorePurchasesListsTheOwnedOnes() {
        // Before any purchase nothing is owned.
        assertTrue(page.call("PelralorBilling", "restorePurchases", "{}").contains("\"data\":{\"purchases\":[]}"));
        BillingClient.setNextFlowState(Purchase.PurchaseState.PURCHASED);
        String receipt = page.call("PelralorBilling", "purchase", ORDER).replaceAll(".*\"receipt\":\"([^\"]*)\".*", "$1");
        assertTrue(page.call("PelralorBilling", "restorePurchases", "{}").contains(
            "\"data\":{\"purchases\":[{\"receipt\":\"" + receipt + "\",\"products\":[\"gem.pack_10\"],\"pending\":false}]}"));
    }

    @Test
    public void listProductsRejectsBadProductLists() {
        // Twenty-one ids; with no list, an empty list, too many ids or an id starting with a dot,
        // each call gets the same refusal.
        String tooMany = "\"a\",".repeat(20) + "\"a\"";
        for (String options : new String[] { "{}", "{\"productIds\":[]}", "{\"productIds\":[" + tooMany + "]}", "{\"productIds\":[\".gem\"]}" }) {
            assertRejects("Choose a valid Play product.", page.call("PelralorBilling", "listProducts", options));
        }
    }

    @Test
    public void purchaseRejectsBadOrdersAndSettlesOpenOnes() {
        assertRejects("Open an account-bound order before buying.",
            page.call("PelralorBilling", "purchase", ORDER.replace("6f1c", "6F1C")));
        // gem.pack_us is listed by listProducts but cannot be bought.
        assertRejects("This Canadian test offer is unavailable on Google Play.",
            page.call("PelralorBilling", "purchase", ORDER.replace("gem.pack_10", "gem.pack_us")));
        // Posted without waiting for the reply, so this purchase stays open.
        String open = page.post("PelralorBilling", "purchase", ORDER);
        // Settling with no time allowed runs no delayed task, so no script arrives and the flow is
        // still open.
        assertTrue(page.settle(null, 0).isEmpty());
        assertRejects("Finish the open Play purchase first.", page.call("PelralorBilling", "purchase", ORDER));
        // Destroying the activity answers the open call with a pointer to restoring purchases.
        page.controller.pause().stop().destroy();
        assertRejects("Use Restore purchases when Pelralor opens again.", page.reply(open));
    }
}
