// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): only the members this project calls.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** One rewarded video: loads after AudienceNetworkAds has initialized, plays once. */
public class RewardedVideoAd implements Ad {
    private final String placementId;
    private boolean loaded = false;
    private boolean destroyed = false;
    private S2SRewardedVideoAdListener listener;
    private RewardData rewardData;

    public RewardedVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return destroyed;
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
    }

    public RewardedVideoAdLoadConfigBuilder buildLoadAdConfig() {
        return new RewardedVideoAdLoadConfigBuilder();
    }

    public static class RewardedVideoAdLoadConfigBuilder {
        private final RewardedVideoLoadAdConfig config = new RewardedVideoLoadAdConfig();

        public RewardedVideoAdLoadConfigBuilder withAdListener(S2SRewardedVideoAdListener listener) {
            config.listener = listener;
            return this;
        }

        public RewardedVideoAdLoadConfigBuilder withRewardData(RewardData rewardData) {
            config.rewardData = rewardData;
            return this;
        }

        public RewardedVideoAdLoadConfigBuilder withBid(String bidPayload) {
            config.bid = bidPayload;
            return this;
        }

        public RewardedVideoLoadAdConfig build() {
            return config;
        }
    }

    public static class RewardedVideoLoadAdConfig {
        S2SRewardedVideoAdListener listener;
        RewardData rewardData;
        String bid;
    }

    /**
     * Loading ignores the bid and makes no network request. It succeeds whenever the SDK is
     * initialized and a placement id is set, so there is never a no-fill error as the real SDK can
     * give.
     */
    public void loadAd(RewardedVideoLoadAdConfig config) {
        listener = config.listener;
        rewardData = config.rewardData;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener == null || destroyed) {
                    return;
                }
                if (!AudienceNetworkAds.sInitialized) {
                    listener.onError(RewardedVideoAd.this, new AdError(1000, "Audience Network SDK not initialized"));
                } else if (placementId == null || placementId.isEmpty()) {
                    listener.onError(RewardedVideoAd.this, new AdError(1001, "No placement id"));
                } else {
                    loaded = true;
                    listener.onAdLoaded(RewardedVideoAd.this);
                }
            }
        });
    }

    /** Plays on the main looper: impression, completed (+ server reward), closed. */
    public boolean show() {
        final boolean playable = loaded && !destroyed;
        final boolean closeEarly = AudienceNetworkAds.sCloseEarly;
        loaded = false;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (!playable) {
                    listener.onError(RewardedVideoAd.this, new AdError(1002, "Ad not loaded"));
                    return;
                }
                listener.onLoggingImpression(RewardedVideoAd.this);
                if (!closeEarly) {
                    listener.onRewardedVideoCompleted();
                    // The server reward is reported as a success whenever reward data was given;
                    // this stub never calls onRewardServerFailed or onAdClicked.
                    if (rewardData != null) {
                        listener.onRewardServerSuccess();
                    }
                }
                listener.onRewardedVideoClosed();
            }
        });
        return playable;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
