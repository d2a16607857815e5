// Stand-in for Google Play Billing's ProductDetails: a one-time product of the stand-in store.
package com.android.billingclient.api;

public final class ProductDetails {
    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice, currency, offerToken;

        private OneTimePurchaseOfferDetails(String formattedPrice, String currency, String offerToken) {
            this.formattedPrice = formattedPrice;
            this.currency = currency;
            this.offerToken = offerToken;
        }

        public String getFormattedPrice() { return formattedPrice; }
        public String getPriceCurrencyCode() { return currency; }
        public String getOfferToken() { return offerToken; }
    }

    private final String productId;
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String productId, String formattedPrice, String currency) {
        this.productId = productId;
        // Offer tokens are built from the product id here; the library's come from Play.
        this.offer = new OneTimePurchaseOfferDetails(formattedPrice, currency, "onetime:" + productId);
    }

    public String getProductId() { return productId; }
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return offer; }
}
