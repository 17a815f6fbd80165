// Stand-in for Google Play Billing 1.x (com.android.billingclient.api): only the members this project calls.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * In-process store. Every answer arrives on the main looper. A purchase flow answers USER_CANCELED
 * unless a test has called setTestPurchasesPaid(true).
 */
public class BillingClient {

    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    /** Owned, unconsumed purchases of the device's account; shared by all clients of the process. */
    private static final List<Purchase> sOwned = new ArrayList<>();
    private static boolean sPaid = false;
    private static int sOrderCount = 0;
    private static String sPackageName = "";

    private final PurchasesUpdatedListener mListener;
    private boolean mReady = false;

    /** Test hook: true makes later purchase flows pay (default false: the user cancels). */
    public static void setTestPurchasesPaid(boolean paid) {
        sPaid = paid;
    }

    /** Test hook: puts an owned, unconsumed purchase of sku in the store, as if bought earlier. */
    public static void addOwnedPurchaseForTest(String sku) {
        sOwned.add(newPurchase(sPackageName, sku));
    }

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        mListener = listener;
        sPackageName = context.getPackageName();
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void startConnection(final BillingClientStateListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                mReady = true;
                // Setup finishes OK on every call here; the Play library binds to the Play Store
                // service and can answer BILLING_UNAVAILABLE or a failed connection instead.
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public void endConnection() {
        mReady = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final int code = mReady ? BillingResponse.OK : BillingResponse.SERVICE_UNAVAILABLE;
        final List<SkuDetails> list = new ArrayList<>();
        if (mReady) {
            for (String sku : params.skus) {
                // Every requested sku gets a detail with the same fixed price and currency; the
                // Play service returns details only for products set up for the app and leaves
                // unknown ones out.
                list.add(new SkuDetails(sku, "$0.99", 990000L, "USD"));
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(code, code == BillingResponse.OK ? list : null);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!mReady) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_UNAVAILABLE, null);
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(sOwned));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final int code;
        final List<Purchase> purchases;
        if (!mReady) {
            // When not connected, the Play library reports SERVICE_DISCONNECTED, a code this stub
            // does not define; this stub answers SERVICE_UNAVAILABLE instead.
            code = BillingResponse.SERVICE_UNAVAILABLE;
            purchases = null;
        } else if (params.sku == null || params.sku.isEmpty()) {
            code = BillingResponse.ITEM_UNAVAILABLE;
            purchases = null;
        } else if (!sPaid) {
            code = BillingResponse.USER_CANCELED;
            purchases = null;
        } else {
            // A second purchase of an sku that is already owned and unconsumed is added again
            // here, where Play refuses it with ITEM_ALREADY_OWNED.
            Purchase p = newPurchase(sPackageName, params.sku);
            sOwned.add(p);
            code = BillingResponse.OK;
            purchases = new ArrayList<>();
            purchases.add(p);
        }
        post(new Runnable() {
            @Override
            public void run() {
                mListener.onPurchasesUpdated(code, purchases);
            }
        });
        // A flow the user saw (paid or cancelled) was launched OK.
        return code == BillingResponse.USER_CANCELED ? BillingResponse.OK : code;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        int code = BillingResponse.ITEM_UNAVAILABLE;
        if (!mReady) {
            code = BillingResponse.SERVICE_UNAVAILABLE;
        } else {
            for (Purchase p : sOwned) {
                if (p.getPurchaseToken().equals(purchaseToken)) {
                    sOwned.remove(p);
                    code = BillingResponse.OK;
                    break;
                }
            }
        }
        final int result = code;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(result, purchaseToken);
            }
        });
    }

    private static Purchase newPurchase(String packageName, String sku) {
        sOrderCount++;
        String orderId = String.format(Locale.ROOT, "GPA.0000-0000-0000-%05d", sOrderCount);
        String token = UUID.randomUUID().toString();
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", orderId);
            json.put("packageName", packageName);
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", token);
            String data = json.toString();
            // Not a store signature: a digest of the data, so it is non-empty and tied to it.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return new Purchase(orderId, sku, token, data, Base64.getEncoder().encodeToString(digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
