// Stand-in for Google Play Billing 1.x (com.android.billingclient.api): only the members this project calls.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String price;
    private final long priceAmountMicros;
    private final String currencyCode;

    /**
     * Values are set field by field, not parsed from a JSON string as in the library.
     */
    SkuDetails(String sku, String price, long priceAmountMicros, String currencyCode) {
        this.sku = sku;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.currencyCode = currencyCode;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return currencyCode;
    }
}
