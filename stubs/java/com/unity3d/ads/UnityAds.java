// Stand-in for the Unity Ads SDK (com.unity3d.ads): only the members this project calls.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * After initialize, a placement asked about through isReady is loaded (onUnityAdsReady), shown
 * once, then loaded again. All callbacks arrive on the main looper.
 */
public class UnityAds {
    public enum FinishState {
        SKIPPED,
        COMPLETED
    }

    public enum UnityAdsError {
        NOT_INITIALIZED,
        INITIALIZE_FAILED,
        INVALID_ARGUMENT,
        VIDEO_PLAYER_ERROR,
        INIT_SANITY_CHECK_FAIL,
        AD_BLOCKER_DETECTED,
        FILE_IO_ERROR,
        DEVICE_ID_ERROR,
        SHOW_ERROR,
        INTERNAL_ERROR
    }

    private static IUnityAdsListener sListener;
    private static boolean sInitialized = false;
    private static boolean sCloseEarly = false;
    private static final Set<String> sLoading = new HashSet<>();
    private static final Set<String> sReady = new HashSet<>();

    /** Test hook: true makes later shows close before the end (SKIPPED). */
    public static void setTestCloseEarly(boolean closeEarly) {
        sCloseEarly = closeEarly;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Always true here, while the Unity Ads library returns false on devices it does not support.
     */
    public static boolean isSupported() {
        return true;
    }

    public static String getVersion() {
        return "3.0.0-stand-in";
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static void setListener(IUnityAdsListener listener) {
        sListener = listener;
    }

    public static void initialize(Activity activity, final String gameId, IUnityAdsListener listener,
                                  boolean testMode) {
        if (listener != null) {
            sListener = listener;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (gameId == null || gameId.isEmpty()) {
                    if (sListener != null) {
                        sListener.onUnityAdsError(UnityAdsError.INVALID_ARGUMENT, "No game id");
                    }
                    return;
                }
                sInitialized = true;
            }
        });
    }

    /**
     * Unlike the Unity Ads library, which loads placements by itself after initialization, here a
     * placement loads only when isReady asks about it after initialize has run; that first call
     * returns false and onUnityAdsReady follows on a later main-looper turn.
     */
    public static boolean isReady(String placementId) {
        if (sReady.contains(placementId)) {
            return true;
        }
        if (sInitialized && placementId != null && !placementId.isEmpty()) {
            load(placementId);
        }
        return false;
    }

    private static void load(final String placementId) {
        if (!sLoading.add(placementId)) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                sLoading.remove(placementId);
                sReady.add(placementId);
                if (sListener != null) {
                    sListener.onUnityAdsReady(placementId);
                }
            }
        });
    }

    /** Plays on the main looper: start, then finish COMPLETED (or SKIPPED when closed early). */
    public static void show(Activity activity, final String placementId) {
        final boolean playable = sReady.remove(placementId);
        final boolean closeEarly = sCloseEarly;
        post(new Runnable() {
            @Override
            public void run() {
                IUnityAdsListener l = sListener;
                if (!playable) {
                    if (l != null) {
                        l.onUnityAdsError(UnityAdsError.SHOW_ERROR, "Placement " + placementId + " is not ready");
                    }
                    return;
                }
                if (l != null) {
                    l.onUnityAdsStart(placementId);
                    l.onUnityAdsFinish(placementId, closeEarly ? FinishState.SKIPPED : FinishState.COMPLETED);
                }
                load(placementId);
            }
        });
    }
}
