// Stand-in for the Tapjoy SDK (com.tapjoy): only the members this project calls.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

public class Tapjoy {
    static boolean sConnected = false;
    static boolean sCloseEarly = false;
    private static boolean sDebugEnabled = false;
    private static String sUserConsent;

    /** Test hook: true makes later shows close before the end (no reward). */
    public static void setTestCloseEarly(boolean closeEarly) {
        sCloseEarly = closeEarly;
    }

    /** Connects on the main looper; a null or empty SDK key fails. */
    public static boolean connect(Context context, final String sdkKey, Hashtable<String, ?> flags,
                                  final TJConnectListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sConnected = sdkKey != null && !sdkKey.isEmpty();
                if (listener == null) {
                    return;
                }
                if (sConnected) {
                    listener.onConnectSuccess();
                } else {
                    listener.onConnectFailure();
                }
            }
        });
        return true;
    }

    public static boolean isConnected() {
        return sConnected;
    }

    public static void setDebugEnabled(boolean enabled) {
        sDebugEnabled = enabled;
    }

    public static void setUserConsent(String consent) {
        sUserConsent = consent;
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }

    // Activity tracking: the stand-in has nothing to track.
    public static void setActivity(Activity activity) {
    }

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }
}
