// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): only the members this project calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.HashMap;
import java.util.Map;

public class MobileAds {
    private static InitializationStatus sStatus;
    private static RequestConfiguration sConfiguration;
    public static void setRequestConfiguration(RequestConfiguration configuration) {
        sConfiguration = configuration;
    }

    public static InitializationStatus getInitializationStatus() {
        return sStatus;
    }

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Map<String, AdapterStatus> map = new HashMap<>();
                // Reports one adapter, keyed by this class's name and always READY, where the SDK
                // lists each mediation adapter with its own state.
                map.put(MobileAds.class.getName(), new AdapterStatus(AdapterStatus.State.READY));
                sStatus = new InitializationStatus(map);
                if (listener != null) {
                    listener.onInitializationComplete(sStatus);
                }
            }
        });
    }
}
