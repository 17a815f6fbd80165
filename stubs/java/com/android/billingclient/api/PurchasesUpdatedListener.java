// Stand-in for Google Play Billing 1.x (com.android.billingclient.api): only the members this project calls.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
