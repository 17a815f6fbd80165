/*
 * Creates ad providers by integer type code and keeps one per type in a map, so a second create of
 * the same type replaces the entry. Activity result, resume, pause and deinit calls are passed on
 * to every stored provider, in the map's iteration order. deinit empties the map, so providers
 * must be created again afterwards.
 */
package com.ralvanex.acountry.adsreward;

import android.content.Intent;

import com.ralvanex.acountry.ACountryBase;
import com.ralvanex.acountry.Logger;

import java.util.HashMap;
import java.util.Map;

public class AdsFactory {

    private static final String tag = "[" + AdsFactory.class.getSimpleName() + "] ";
    private Map<Integer, AdsProvider> providers;
    private ACountryBase activity;

    public AdsFactory(ACountryBase a) {
        providers = new HashMap<Integer, AdsProvider>();
        activity = a;
        Logger.verbose(tag + "constructed.");
    }

    /**
     * Each known type code builds its provider with the shared activity and this factory. Unknown
     * codes are logged and give null.
     */
    private AdsProvider internalCreateProvider(int providerType) {
        Logger.verbose(tag + "internalCreateProvider: " + providerType);
        switch (providerType) {
            case AdsProvider.Type.sqc_ads_provider_type_facebook_audience:
                return new FacebookAdsProvider(activity, this);
            case AdsProvider.Type.sqc_ads_provider_type_iron_source:
                return new IronSourceAdsProvider(activity, this);
            case AdsProvider.Type.sqc_ads_provider_type_unity_ads:
                return new UnityAdsProvider(activity, this);
            case AdsProvider.Type.sqc_ads_provider_type_applovin:
                return new ApplovinAdsProvider(activity, this);
            case AdsProvider.Type.sqc_ads_provider_type_tapjoy:
                return new TapjoyAdsProvider(activity, this);
            case AdsProvider.Type.sqc_ads_provider_type_admob:
                return new AdMobAdsProvider(activity, this);
            default:
                Logger.error(tag + "can not create provider: " + providerType);
                return null;
        }
    }

    /**
     * Gives "empty" for null and toString() otherwise.
     */
    private String printProviderID(Object provider) {
        return (provider != null)
                ? provider.toString()
                : "empty";
    }

    public void deinit() {
        Logger.info(tag + " deinit");
        for (Map.Entry<Integer, AdsProvider> entry : providers.entrySet()) {
            AdsProvider provider = entry.getValue();
            provider.deinit();
        }
        providers.clear();
    }

    /**
     * Returns the new provider as Object, or null for an unknown type or a constructor that
     * throws. Only a non-null provider is stored, and lifecycle calls reach only stored providers.
     */
    public Object createProvider(int providerType) {
        Logger.verbose(tag + "createProvider: " + providerType);
        Object provider = null;
        try {
            provider = internalCreateProvider(providerType);
            if (provider != null) {
                Logger.info(tag + "create network type:" + providerType + " [" + printProviderID(provider) + "]");
                // The cast holds because internalCreateProvider returns only AdsProvider instances
                // or null.
                providers.put(providerType, (AdsProvider) provider);
            } else {
                Logger.error(tag + "unable to create network type: " + providerType);
            }
        } catch (Exception exc) {
            Logger.error(tag + "unable to create network type: " + providerType + " error: " + exc.getMessage());
        }
        return provider;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Map.Entry<Integer, AdsProvider> entry : providers.entrySet()) {
            AdsProvider provider = entry.getValue();
            provider.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onResume() {
        for (Map.Entry<Integer, AdsProvider> entry : providers.entrySet()) {
            AdsProvider provider = entry.getValue();
            provider.onResume();
        }
    }

    public void onPause() {
        for (Map.Entry<Integer, AdsProvider> entry : providers.entrySet()) {
            AdsProvider provider = entry.getValue();
            provider.onPause();
        }
    }
}
