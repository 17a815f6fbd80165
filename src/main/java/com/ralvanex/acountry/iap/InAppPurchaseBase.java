/*
 * Forwards game-side purchase calls to a single PaymentSystem and routes backend results back into
 * native code. Each instance method first checks that a backend is set and, if not, logs and
 * returns a fallback such as false, -26 or nothing. Results flow the other way through static
 * methods: a backend calls onPurchaseComplete, onPurchaseError or onLoadPriceComplete, which reach
 * the native methods through the static instance recorded by the constructor. destroy clears both
 * the backend and that static instance, after which results are only logged.
 */
package com.ralvanex.acountry.iap;

import android.content.Intent;

import com.ralvanex.acountry.ACountryBase;
import com.ralvanex.acountry.GameMain;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.Preferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class InAppPurchaseBase {
	
    protected PaymentSystem mPaymentSystem = null;
	private ACountryBase mActivity;
	private Preferences mPrefs;
    /**
     * Set by each constructor, so static callbacks reach the most recently constructed instance
     * until destroy clears it.
     */
    private static InAppPurchaseBase mInstance = null;

	public InAppPurchaseBase(ACountryBase activity, Preferences prefs, int primary) {
		mInstance   = this;
		Logger.info("[InAppPurchase] init");
		mActivity   = activity;
		mPrefs      = prefs;
        // Subclasses assign the backend after this constructor returns; until then every
        // forwarding method takes its no-backend path.
        mPaymentSystem = null;
    }
	
    public String getPrimaryPaymentSystemAsString() {
        if (null == mPaymentSystem)
            return "NO_PAYMENT_SYSTEM";

        // Codes 0, 1 and 2 name the stores; e.g. the Google Play backend reports 0, giving
        // "GOOGLE_PLAY", and any other code gives "UNKNOWN".
        int paymentSystem = mPaymentSystem.getPaymentSystem();
        if (0 == paymentSystem)
            return "GOOGLE_PLAY";
        else if (1 == paymentSystem)
            return "SAMSUNG";
        else if (2 == paymentSystem)
            return "AMAZON";

        return "UNKNOWN";
    }

	public boolean start() {
		if (null == mPaymentSystem) {
			Logger.error("[InAppPurchase] start error: no active payment system");
			return false;
		}
		return mPaymentSystem.start();
	}
	
	public void stop() {
		if (null == mPaymentSystem) {
			Logger.error("[InAppPurchase] stop error: no active payment system");
			return;
		}
		mPaymentSystem.stop();
	}

    public void destroy() {
        if (null == mPaymentSystem) {
            Logger.error("[InAppPurchase] destroy error: no active payment system");
            return;
        }
        mPaymentSystem.destroy();
        // Clearing mInstance as well makes hasFramework false, so later backend callbacks log
        // instead of calling native code.
        mPaymentSystem = null;
        mInstance   = null;
    }

	public void onUiCreated() {
		if (null == mPaymentSystem) {
			Logger.error("[InAppPurchase] stop error: no active payment system");
			return;
		}
		mPaymentSystem.onUiCreated();
	}
	
	public boolean purchase(String product) {
		if (null == mPaymentSystem) {
			Logger.error("[InAppPurchase] unable to start purchase: no active payment system");
			return false;
		}
		Logger.info("[InAppPurchase] start purchase: " + product);
		return mPaymentSystem.purchase(product);
	}
	
	public int isPurchaseAvailable() {
		if (null == mPaymentSystem) {
			Logger.error("[InAppPurchase] unable to start purchase: no active payment system");
			// -26 is the status reported when no backend exists; the Google Play backend itself
			// returns 0 or -10.
			return -26;
		}
		int status = mPaymentSystem.isPurchaseAvailable();
		Logger.info("[InAppPurchase] purchase is available with status: " + status);
		return status;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (null == mPaymentSystem) {
			Logger.error("[InAppPurchase] onActivityResult error: no active payment system");
			return;
		}
		mPaymentSystem.onActivityResult(requestCode, resultCode, data);
	}

    private native boolean  nativePurchaseComplete	(final String productId, String Json, String version);
    private native void     nativePurchaseError     (final String productId, final long status);
    private native void     nativeOnLoadPrices      (final HashMap<String, String> localizedPricesMap, final HashMap<String, String> localizedPricesWithoutCurrencyMap, final HashMap<String, String> currencyMap);

    public boolean isQueryPricesSupported() {
        if (null == mPaymentSystem) {
            Logger.error("[InAppPurchase] isQueryPricesSupported: no active payment system");
            return false;
        }
        return mPaymentSystem.isQueryPricesSupported();
    }
	
	public boolean goToPurchaseInstallPage() {
		if (null == mPaymentSystem) {
			Logger.error("[InAppPurchase] goToPurchaseInstallPage: no active payment system");
			return false;
		}
		return mPaymentSystem.goToPurchaseInstallPage();
	}

    public boolean queryPrices(final String json) {
        if (null == mPaymentSystem) {
            Logger.error("[InAppPurchase] getPrices: no active payment system");
            return false;
        }

        JSONObject o;

        Logger.info("[InAppPurchase] queryPrices json: " + json);
        try {
            // Expected input looks like {"list":["coins_100","gems_5"]}.
            o = (JSONObject) new JSONTokener(json).nextValue();
        } catch (JSONException e) {
            Logger.error("[InAppPurchase] queryPrices wrong json: " + e.getMessage());
            return false;
        }

        // A missing or non-array "list" key yields null here and the query is refused.
        JSONArray jsonArray = o.optJSONArray("list");
        if (jsonArray == null) {
            Logger.error("[InAppPurchase] queryPrices wrong json, array is empty");
            return false;
        }

        List<String> list = new ArrayList<String>();
        int len = jsonArray.length();

        for (int i = 0; i < len; i++) {
            String product = jsonArray.optString(i);
            // Blank entries are skipped rather than failing the whole query; {"list":["coins",""]}
            // queries only "coins".
            if (product.length() == 0) {
                Logger.error("[InAppPurchase] product index is empty: " + i);
                continue;
            }
            list.add(product);
        }

        if (list.size() == 0) {
            Logger.error("[InAppPurchase] product list is empty");
            return false;
        }

        String[] elements = list.toArray(new String[0]);
        // The return value only says whether the request was accepted; prices arrive later through
        // onLoadPriceComplete.
        return mPaymentSystem.QueryPrices(elements);
	}

    /**
     * Native calls need both GameMain.instance() and a live front end; otherwise the static
     * callbacks only log.
     */
    static boolean hasFramework() {
        return GameMain.instance() != null && mInstance != null;
    }

    /**
     * Forwards the product id, purchase JSON and backend version to native code and returns its
     * verdict; when native code is unavailable the result is false, which the Google Play backend
     * treats as not verified.
     */
    static public boolean onPurchaseComplete(int paymentSystem, String productId, String json, String version) {
        Logger.info("[InAppPurchase] complete purchase: " + productId + " with version: " + version);
        boolean status = false;
        if (hasFramework())
            status = mInstance.nativePurchaseComplete(productId, json, version);
        else
            Logger.error("[InAppPurchase] onPurchaseComplete: native lib is not loaded, nativePurchaseComplete not called");

        return status;
    }

    /**
     * The status is one of the backend's negative codes, e.g. -20 for a Google Play purchase the
     * user cancelled.
     */
    static public void onPurchaseError(int paymentSystem, String productId, int status) {
        Logger.error("[InAppPurchase] fail purchase: " + productId);

        if (hasFramework())
            mInstance.nativePurchaseError(productId, status);
        else
            Logger.error("[InAppPurchase] onPurchaseError: native lib is not loaded, nativePurchaseError not called");
    }


    /**
     * All three maps are keyed by product id and passed to native code as received.
     */
    static public void onLoadPriceComplete(HashMap<String, String>  localizedPricesMap, HashMap<String, String>  localizedPricesWithoutCurrencyMap, HashMap<String, String>  currencyMap) {
        Logger.info("[InAppPurchase] onLoadPriceComplete");
        if (hasFramework())
            mInstance.nativeOnLoadPrices(localizedPricesMap, localizedPricesWithoutCurrencyMap, currencyMap);
        else
            Logger.error("[InAppPurchase] onLoadPriceComplete: native lib is not loaded, nativeOnLoadPrices not called");
    }



}
