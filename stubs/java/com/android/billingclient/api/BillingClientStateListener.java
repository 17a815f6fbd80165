// Stand-in for Google Play Billing 1.x (com.android.billingclient.api): only the members this project calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
