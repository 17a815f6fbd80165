/*
 * Chooses the concrete payment backend for the shared purchase front end: primary 0 installs the
 * Google Play billing implementation, and any other value leaves no backend, so each base-class
 * call then logs and returns its fallback.
 */
package com.ralvanex.acountry.iap;

import com.ralvanex.acountry.ACountryBase;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.Preferences;

/** Public interface for inapp purchase support for Android:GooglePlay */
public class InAppPurchase extends InAppPurchaseBase {

    public InAppPurchase(ACountryBase activity, Preferences prefs, int primary) {
        super(activity, prefs, primary);
        if (primary == 0) {
            mPaymentSystem = new PaymentSystemGP_V3(activity);
            Logger.info("[InAppPurchase] set GOOGLEPLAY as primary purchase system");
        }
        if (null == mPaymentSystem)
            Logger.info("[InAppPurchase] wrong primary purchase system");
    }
}
