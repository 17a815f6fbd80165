/*
 * Base for store backends: subclasses implement the lifecycle, purchase and price calls, and
 * report results through the three inherited helpers, which forward to the static InAppPurchase
 * callbacks tagged with this backend's code and version. Defaults cover optional features: destroy
 * does nothing, the version is empty and QueryPrices refuses.
 */
package com.ralvanex.acountry.iap;

import android.content.Intent;

import com.ralvanex.acountry.ACountryBase;

import java.util.HashMap;

public abstract class PaymentSystem {
	public ACountryBase	mActivity;


    public PaymentSystem(ACountryBase activity) {
		mActivity = activity;
	}
	
	//common for all:
	public abstract boolean	 start();
	public abstract void	 stop();
	public void	 destroy() {}

    public abstract int      getPaymentSystem();
	public abstract void	 onUiCreated	();
	public abstract boolean	 purchase		(String name);
	public abstract int	 	 isPurchaseAvailable();
    public void 			 onActivityResult(int requestCode, int resultCode, Intent data) {};

    //payment system version
    public String getVersion() {return "";};

	public abstract boolean isQueryPricesSupported();

	/**
	 * Backends that support price queries override this; the base answer false makes the front end
	 * report the query as refused.
	 */
	public boolean QueryPrices(final String[] Items) {
		return false;
	}
	
	public abstract boolean	 goToPurchaseInstallPage();


	public boolean onPurchaseComplete(String product, String json) {
		// The boolean comes from native code and decides whether a caller such as the Google Play
		// backend consumes the purchase.
		return InAppPurchase.onPurchaseComplete(getPaymentSystem(), product, json, getVersion());
    }

    public void onPurchaseError(String product, int status) {
		InAppPurchase.onPurchaseError(getPaymentSystem(), product, status);
    }

    public void OnLoadPriceComplete(HashMap<String, String>  localizedPricesMap, HashMap<String, String>  localizedPricesWithoutCurrencyMap, HashMap<String, String>  currencyMap) {
		InAppPurchase.onLoadPriceComplete(localizedPricesMap, localizedPricesWithoutCurrencyMap, currencyMap);

    }
}
