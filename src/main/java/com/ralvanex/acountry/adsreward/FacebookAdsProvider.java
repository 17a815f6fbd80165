/*
 * Serves rewarded video ads through the Facebook Audience Network SDK. init starts the SDK and
 * creates the per-placement ad map, load builds and loads a RewardedVideoAd for a placement, show
 * plays it, and deinit destroys every ad. SDK callbacks arrive on the inner listener, which
 * forwards each one to the provider method of the same name. Those methods turn them into video
 * status changes, errors and named events through the base class. load, show, removeVideo and
 * deinit touch m_videos only inside runOnUiThread runnables, so those steps run on one thread in
 * the order they were posted. init must come first, because the map exists only after its posted
 * runnable has run.
 */
package com.ralvanex.acountry.adsreward;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.RewardData;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.S2SRewardedVideoAdListener;
import com.ralvanex.acountry.ACountryBase;
import com.ralvanex.acountry.Logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FacebookAdsProvider extends AdsProvider implements AudienceNetworkAds.InitListener
{
    private final String tag = "[facebook_audience] ";
    /**
     * m_action is assigned only here, so the custom reward data sent with every load always ends
     * in ",0".
     */
    private String m_user_id = "", m_action = "0";
    /**
     * Maps each placement id to its ad object. It stays null until the runnable posted by init
     * runs, and each init replaces it with a new empty map.
     */
    private HashMap<String, RewardedVideoAd> m_videos;
    /**
     * Cleared when an impression is logged and set when the video completes, then read on close
     * and on resume. Because it starts as true, a resume before any impression reports true.
     */
    private boolean m_user_earned_reward = true;

    public FacebookAdsProvider(ACountryBase c, AdsFactory f) {
        super(c, f);
        m_type = Type.sqc_ads_provider_type_facebook_audience;
    }

    // ads listener
    public class FBRewardedVideoAdListener implements S2SRewardedVideoAdListener {

        /**
         * Every callback forwards to the provider only when this is non-null; load always passes
         * the owning provider.
         */
        private FacebookAdsProvider provider = null;
        private String m_placement_id = "";

        FBRewardedVideoAdListener(FacebookAdsProvider p) {
            provider = p;
        }

        @Override
        public void onError(Ad ad, AdError error) {
            Logger.error( tag + "Rewarded video " + ad.getPlacementId() + " failed to load: code: " + error.getErrorCode() + " message: " + error.getErrorMessage());
            // Rewarded video failed to load
            if (provider != null) {
                // The provider drops the failed ad and records the error code.
                provider.onError(ad, error);
            }
        }

        @Override
        public void onAdLoaded(Ad ad) { // Rewarded video is available to show
            Logger.info(tag + "Rewarded video ad loaded successfully " + ad.getPlacementId());
            m_placement_id = ad.getPlacementId();
            if (provider != null) {
                provider.onAdLoaded(ad);
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            // Rewarded video ad was clicked
            Logger.verbose(tag + "Rewarded video ad clicked!");
            if (provider != null) {
                provider.onAdClicked(ad);
            }
        }

        @Override
        public void onLoggingImpression(Ad ad) { // Rewarded video ad impression - the event will fire when the video starts playing
            Logger.verbose(tag + "Rewarded video shown!");
            if (provider != null) {
                provider.onLoggingImpression(ad);
            }
        }

        @Override
        public void onRewardedVideoCompleted() {
            Logger.verbose(tag + "Rewarded video completed!");
            if(provider != null) {
                provider.onRewardedVideoCompleted();
            }
        }

        @Override
        public void onRewardedVideoClosed() {
            // The Rewarded Video ad was closed - this can occur during the video by
            // closing the app, or closing the end card
            Logger.verbose(tag + "Rewarded video ad closed!");
            if (provider != null) {
                provider.onRewardedVideoClosed();
            }
        }

        @Override
        public void onRewardServerSuccess() {
            Logger.verbose(tag + "Rewarded video ad validated");
            if(provider != null) {
                provider.onRewardServerSuccess();
            }
        }

        @Override
        public void onRewardServerFailed() {
            Logger.verbose(tag + "Rewarded video ad not validated or no response from server ");
            if (provider != null) {
                provider.onRewardServerFailed();
            }
        }
    }

    /**
     * Posts removal of the failed ad, records a load_error whose detail is the SDK code as a
     * decimal string, then marks the placement as errored. For example, code 1001 gives "1001".
     * Locale.ROOT keeps the digits ASCII whatever the device locale is.
     */
    public void onError(Ad ad, AdError adError) {
        String placement = ad.getPlacementId();
        Logger.verbose(tag + "onError " + placement + " error code: " + adError.getErrorCode());
        removeVideo(placement);
        setErrors(Error.load_error, String.format(Locale.ROOT, "%d", adError.getErrorCode()));
        setAdsVideoStatus(ad.getPlacementId(), VideoStatus.sqc_ads_video_status_error);
    }

    public void onAdLoaded(Ad ad) {
        setAdsVideoStatus(ad.getPlacementId(), VideoStatus.sqc_ads_video_status_loaded);
    }

    public void onAdClicked(Ad ad) {
        onAdVideoEvent("on_video_clicked");
    }

    /**
     * Clearing the flag here means that closing the video before onRewardedVideoCompleted reports
     * no reward.
     */
    public void onLoggingImpression(Ad ad) {
        Logger.verbose(tag + "onLoggingImpression " + ad.getPlacementId());
        m_user_earned_reward = false;
        onAdVideoEvent("on_video_opened");
    }

    public void onRewardedVideoCompleted() {
        Logger.verbose(tag + "onRewardedVideoCompleted");
        m_user_earned_reward = true;
    }

    /**
     * Reports the flag as left by the impression and completion callbacks for this video.
     */
    public void onRewardedVideoClosed() {
        reflectUserInteraction(tag, m_user_earned_reward);
    }

    public void onRewardServerSuccess() {
        Logger.verbose(tag + "onRewardServerSuccess");
    }

    public void onRewardServerFailed() {
        Logger.verbose(tag + "onRewardServerFailed");
    }

    // Audience Network init

    @Override
    public void onInitialized(AudienceNetworkAds.InitResult result) {
        // The SDK's asynchronous init result becomes an ok or error provider status.
        onAdVideoEvent(result.isSuccess() ? "on_provider_status_ok" : "on_provider_status_error");
    }

    /**
     * If the SDK is already initialized, reports ok and skips both the settings and the init call.
     * Otherwise reports pending, applies the debug and test-device settings, and starts init with
     * this object as listener, so the result arrives later through onInitialized.
     */
    private void initSDK() {
        if (AudienceNetworkAds.isInitialized(activity)) {
            onAdVideoEvent("on_provider_status_ok");
            return;
        }

        onAdVideoEvent("on_provider_status_pending");

        String debug_logs = activity.getStringFromSettings("fb_ad_reward", "debug_mode");
        // Only an empty debug_mode turns debugging off. Any other value, even "0", enables the SDK
        // debugger and test mode.
        if (debug_logs.equals("")) {
            Logger.verbose(tag + "debug logs turned OFF");
            AdSettings.setDebugBuild(false);
            AdSettings.setTestMode(false);
        } else {
            Logger.verbose(tag + "debug logs turned ON");
            AdSettings.turnOnSDKDebugger(activity);
            AdSettings.setDebugBuild(true);
            AdSettings.setTestMode(true);
        }

        String test_id = activity.getStringFromSettings("fb_ad_reward", "hashed_id");

        // An empty hashed_id clears all test devices, and any other value is registered as a test
        // device.
        if (test_id.equals("")) {
            Logger.verbose(tag + "no testing mode...");
            AdSettings.clearTestDevices();
        } else {
            // One specific configured value is swapped for a different literal before it is
            // registered.
            if (test_id.equals("HASHED_ID")) {
                test_id = "HASHED ID";
            }

            Logger.verbose(tag + "set testing mode with hashed id: " + test_id);
            AdSettings.addTestDevice(test_id);
        }

        AudienceNetworkAds.buildInitSettings(activity)
                .withInitListener(this)
                .initialize();
    }


    // AdsProvider overrides

    @Override
    public void init(String user_id) {
        // Pending is emitted here and then again inside initSDK unless the SDK is already
        // initialized. m_user_id is stored before any load, which puts it into the reward data.
        Logger.info(tag + "init...");
        onAdVideoEvent("on_provider_status_pending");
        initSDK();
        m_user_id = user_id;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_videos = new HashMap<>();
            }
        });
    }

    @Override
    public void load(String placement, boolean bid) {
        Logger.info(tag + "load video: " + placement + " with" + ((bid) ?  "" : " no") + " bidder...");
        // Sets the status to loading first, then posts removal of any existing ad for this
        // placement. The UI-thread runnables run in posting order, so the old ad is destroyed
        // before the new one is put in the map.
        setAdsVideoStatus(placement, VideoStatus.sqc_ads_video_status_loading);
        removeVideo(placement);

        final String cooldown_id = getCooldownEventId(placement);
        // A bid payload is fetched only when bid is true. An empty payload makes the load below
        // skip withBid.
        final String bid_payload = (bid) ? activity.getGameMain().getBidderKit().getBidPayload(placement, m_type) : "";
        final FBRewardedVideoAdListener video_listener = new FBRewardedVideoAdListener(this);
        // Reward data holds the user id plus "cooldownId,action". For example, cooldown id "c7"
        // gives "c7,0".
        final RewardData reward_data = new RewardData(m_user_id, cooldown_id + "," + m_action);
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        RewardedVideoAd rewardedVideoAd = new RewardedVideoAd(activity, placement);
                        m_videos.put(placement, rewardedVideoAd);
                        // If the new object already reports loaded, the status is set directly and
                        // no load request is sent.
                        if (rewardedVideoAd.isAdLoaded()) {
                            setAdsVideoStatus(placement, VideoStatus.sqc_ads_video_status_loaded);
                        } else {
                            RewardedVideoAd.RewardedVideoAdLoadConfigBuilder config_builder = rewardedVideoAd
                                    .buildLoadAdConfig()
                                    .withAdListener(video_listener)
                                    .withRewardData(reward_data);

                            if (!bid_payload.isEmpty()) {
                                config_builder = config_builder.withBid(bid_payload);
                            }

                            rewardedVideoAd.loadAd(config_builder.build());
                        }
                    }
                });

        Logger.verbose(tag + "load video placement: " + placement + " m_user_id: " + m_user_id + " cooldown_id: " + cooldown_id);
    }

    @Override
    public void show(final String action, final String placement) {
        Logger.verbose(tag + "show a: " + action + " p: " + placement);
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Availability is checked when the runnable runs on the UI thread, not
                        // when show is called.
                        if (FacebookAdsProvider.this.isVideoAvailable(placement))
                        {
                            // beforeShow runs before the SDK show call. If show returns false or
                            // throws while an in-show placement is recorded, afterShow is called
                            // so the pair stays balanced.
                            beforeShow(placement);
                            try {
                                boolean show_result = m_videos.get(placement).show();
                                if (show_result == false && !inShowPlacement().isEmpty()) {
                                    afterShow();
                                }
                            } catch (Exception e) {
                                if (!inShowPlacement().isEmpty()) {
                                    afterShow();
                                }
                                Logger.error(tag + "exception: " + e.getMessage() + ". On show placement: " + placement);

                                // Both failure paths, an exception here and an unavailable video
                                // below, report the same show_error detail "fb_show_failed".
                                setErrors(Error.show_error, "fb_show_failed");
                                onError();
                            }
                        }
                        else {
                            setErrors(Error.show_error, "fb_show_failed");
                            onError();
                        }
                    }
                });
    }

    @Override
    public boolean isVideoAvailable(String placement) {

        try {
            final RewardedVideoAd v = m_videos.get(placement);
            // Requires all four: a map entry, a loaded ad, an ad not invalidated, and a matching
            // placement id. Any exception, such as the map still being null before init's runnable
            // has run, makes the result false.
            Boolean is_available = v != null && v.isAdLoaded() && !v.isAdInvalidated() && v.getPlacementId().equals(placement);
            Logger.info(tag + "isVideoAvailable video " + placement + " is " + ((is_available) ? "" : "NOT ") + "ready...");
            return is_available;
        }
        catch (Exception e) {
            Logger.error(tag + "exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * Destroys the ad and removes its map entry on the UI thread; a placement with no entry does
     * nothing.
     */
    private void removeVideo(String placement) {
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        RewardedVideoAd rewardedVideoAd = m_videos.get(placement);
                        if (rewardedVideoAd != null) {
                            Logger.verbose(tag + "destroy rewardedVideoAd");
                            rewardedVideoAd.destroy();
                            m_videos.remove(placement);
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        Logger.verbose(tag + "onDestroy");
    }

    @Override
    public void onResume() {
        Logger.verbose(tag + "onResume");
        // Reports the reward flag again on resume, using the value last set by the impression or
        // completion callback.
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        FacebookAdsProvider.this.reflectUserInteraction(tag, FacebookAdsProvider.this.m_user_earned_reward);
                    }
                });
    }

    @Override
    public void onPause() {
        Logger.verbose(tag + "onPause");
    }

    @Override
    public void deinit() {
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {

                        try {

                            // A null map means init's runnable has not run, so there is nothing to
                            // destroy.
                            if (m_videos == null) {
                                Logger.error(tag + "deinit called but init is not called or somethings goes wrong with m_videos...");
                                return;
                            }
                            Logger.verbose(tag + "deinit. videos count: " + m_videos.size());
                            // Destroys every stored ad, then clears the map. Any exception is
                            // logged and not rethrown.
                            for (Map.Entry<String, RewardedVideoAd> entry : m_videos.entrySet()) {
                                Logger.verbose(tag + "remove video for placement: " + entry.getKey());
                                RewardedVideoAd rewardedVideoAd = entry.getValue();
                                rewardedVideoAd.destroy();
                            }
                            m_videos.clear();
                        }
                        catch (Exception e) {
                            Logger.error(tag + "deinit exception: " + e.getMessage());
                        }
                    }
                });
    }
}
