// Stand-in for Fabric Answers (com.crashlytics.android.answers): only the members this project calls.
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Map;

public class PurchaseEvent {
    final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

    public PurchaseEvent putItemPrice(BigDecimal price) { attributes.put("itemPrice", price); return this; }
    /**
     * A null currency throws here, while Answers skips a null value.
     */
    public PurchaseEvent putCurrency(Currency currency) { attributes.put("currency", currency.getCurrencyCode()); return this; }
    public PurchaseEvent putItemName(String name) { attributes.put("itemName", name); return this; }
    public PurchaseEvent putItemId(String id) { attributes.put("itemId", id); return this; }
}
