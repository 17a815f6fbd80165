// Stand-in for the IronSource mediation SDK (com.ironsource.mediationsdk): only the members this project calls.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Init with a key loads a rewarded video (reported through onRewardedVideoAvailabilityChanged);
 * each show plays it and loads the next one. All callbacks arrive on the main looper.
 */
public class IronSource {
    public enum AD_UNIT {
        REWARDED_VIDEO
    }

    private static RewardedVideoListener sListener;
    private static String sUserId;
    private static final Map<String, String> sServerParameters = new HashMap<>();
    private static boolean sInitialized = false;
    private static boolean sAvailable = false;
    private static boolean sCloseEarly = false;

    /** Test hook: true makes later shows close before the end (no reward). */
    public static void setTestCloseEarly(boolean closeEarly) {
        sCloseEarly = closeEarly;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        sListener = listener;
    }

    public static void removeRewardedVideoListener() {
        sListener = null;
    }

    public static void setUserId(String userId) {
        sUserId = userId;
    }

    public static void clearRewardedVideoServerParameters() {
        sServerParameters.clear();
    }

    public static void setRewardedVideoServerParameters(Map<String, String> parameters) {
        sServerParameters.putAll(parameters);
    }

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        if (appKey == null || appKey.isEmpty() || sInitialized) {
            return;
        }
        sInitialized = true;
        loadVideo();
    }

    private static void loadVideo() {
        post(new Runnable() {
            @Override
            public void run() {
                sAvailable = true;
                if (sListener != null) {
                    sListener.onRewardedVideoAvailabilityChanged(true);
                }
            }
        });
    }

    public static boolean isRewardedVideoAvailable() {
        return sAvailable;
    }

    public static void showRewardedVideo(String placementName) {
        final boolean playable = sAvailable;
        final boolean closeEarly = sCloseEarly;
        // Reward name and amount are fixed here, where the SDK takes them from the placement's
        // server configuration.
        final Placement placement = new Placement(placementName, "Virtual Item", 1);
        sAvailable = false;
        post(new Runnable() {
            @Override
            public void run() {
                RewardedVideoListener l = sListener;
                if (l == null) {
                    return;
                }
                if (!playable) {
                    l.onRewardedVideoAdShowFailed(new IronSourceError(509, "No ads to show"));
                    return;
                }
                // All events fire in one post, where the SDK spreads them over the time the user
                // watches.
                l.onRewardedVideoAdOpened();
                l.onRewardedVideoAvailabilityChanged(false);
                l.onRewardedVideoAdStarted();
                if (!closeEarly) {
                    l.onRewardedVideoAdEnded();
                    l.onRewardedVideoAdRewarded(placement);
                }
                l.onRewardedVideoAdClosed();
            }
        });
        if (playable) {
            loadVideo();
        }
    }

    /**
     * Empty here, and so is onPause; the SDK uses these to follow the activity's lifecycle.
     */
    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
