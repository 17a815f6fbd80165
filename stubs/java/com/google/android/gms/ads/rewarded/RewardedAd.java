// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): only the members this project calls.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

/** One rewarded ad: loads after MobileAds.initialize has completed, and plays once. */
public class RewardedAd {
    private static boolean sCloseEarly = false;

    private final String adUnitId;
    private boolean loaded = false;

    /** Test hook: true makes later shows close before the end (no reward). */
    public static void setTestCloseEarly(boolean closeEarly) {
        sCloseEarly = closeEarly;
    }

    public RewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request, final RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId == null || adUnitId.isEmpty()) {
                    callback.onRewardedAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                } else if (MobileAds.getInitializationStatus() == null) {
                    callback.onRewardedAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                } else {
                    loaded = true;
                    callback.onRewardedAdLoaded();
                }
            }
        });
    }

    public void show(Activity activity, final RewardedAdCallback callback) {
        final boolean playable = loaded;
        final boolean closeEarly = sCloseEarly;
        loaded = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!playable) {
                    // not loaded, or already shown
                    callback.onRewardedAdFailedToShow(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                    return;
                }
                // Opened, reward and closed fire back to back in one post, where the SDK waits
                // while the user watches the ad.
                callback.onRewardedAdOpened();
                if (!closeEarly) {
                    callback.onUserEarnedReward(new RewardItem() {
                    });
                }
                callback.onRewardedAdClosed();
            }
        });
    }
}
