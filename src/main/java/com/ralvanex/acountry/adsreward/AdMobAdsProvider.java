/*
 * Serves rewarded videos through the Google Mobile Ads SDK for the shared AdsProvider base. init
 * reports a pending status and starts SDK setup, and a one-second poll races the SDK callback.
 * Whichever first sees the SDK ready reports ok and clears the waiting flag, so only one status
 * event is sent. Loaded ads are kept per placement in m_videos, which every method except
 * isVideoAvailable touches only inside runOnUiThread. load replaces a placement's ad and reports
 * loading, then loaded or error. show plays a loaded ad and passes whether a reward was earned to
 * reflectUserInteraction.
 */
package com.ralvanex.acountry.adsreward;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.ralvanex.acountry.ACountryBase;
import com.ralvanex.acountry.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class AdMobAdsProvider extends AdsProvider implements OnInitializationCompleteListener {

    private final String tag = "[admob] ";
    /**
     * Starts true and is set to false when an ad opens. It becomes true again only on
     * onUserEarnedReward and is read on close and on resume.
     */
    private boolean m_user_earned_reward = true;

    private HashMap<String, RewardedAd> m_videos;
    /**
     * True from initSDK until the SDK callback or the poll settles the status; both check it, so
     * the status is reported once.
     */
    private boolean m_waiting_initialization_status = false;

    public AdMobAdsProvider(ACountryBase a, AdsFactory f) {
        super(a, f);
        m_type = Type.sqc_ads_provider_type_admob;
    }

    /**
     * Drops the placement's ad and records a load error with the code as text, for example 3 gives
     * "3". Locale.ROOT keeps the digits ASCII on any device locale.
     */
    public void onError(String placement, int errCode) {
        removeVideo(placement);
        setErrors(Error.load_error, String.format(Locale.ROOT, "%d", errCode));
        setAdsVideoStatus(placement, VideoStatus.sqc_ads_video_status_error);
    }

    public void onAdLoaded(String placement) {
        setAdsVideoStatus(placement, VideoStatus.sqc_ads_video_status_loaded);
    }

    /**
     * True only when the status map has an entry under the MobileAds key whose state is READY; a
     * null at any step gives false.
     */
    private boolean isReady(InitializationStatus status) {
        if (status != null) {
            Map<String, AdapterStatus> adapter_statuses = status.getAdapterStatusMap();
            if (adapter_statuses != null) {
                AdapterStatus admob_status = adapter_statuses.get("com.google.android.gms.ads.MobileAds");
                if (admob_status != null)
                    return (admob_status.getInitializationState() == AdapterStatus.State.READY);
                else
                    return false;
            } else return false;
        } else return false;
    }

    @Override
    public void onInitializationComplete(final InitializationStatus initializationStatus) {
        // The callback's thread is not the game thread, so the work is moved there, where
        // check_init also runs. Both therefore read and clear the waiting flag on one thread.
        activity.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                if (m_waiting_initialization_status) {
                    if (isReady(initializationStatus)) {
                        Logger.verbose(tag + "SDK init success.");
                        onAdVideoEvent("on_provider_status_ok");
                        m_waiting_initialization_status = false;
                    } else {
                        Logger.error(tag + "SDK init failed.");
                        onAdVideoEvent("on_provider_status_error");
                        m_waiting_initialization_status = false;
                    }
                }
            }
        });
    }

    /**
     * Reports only success. While the SDK is not ready it schedules itself again in 1000 ms, and
     * it stops once the flag is cleared by either path.
     */
    private void check_init() {
        if (m_waiting_initialization_status) {
            if (isReady(MobileAds.getInitializationStatus())) {
                Logger.verbose(tag + "SDK init checked.");
                onAdVideoEvent("on_provider_status_ok");
                m_waiting_initialization_status = false;
            } else {
                activity.runOnGameThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        check_init();
                    }
                }, 1000);
            }
        }
    }

    private void initSDK() {
        Logger.verbose(tag + "init SDK...");
        Logger.verbose(tag + "activity: " + activity);
        String test_device_id = activity.getStringFromSettings("admob_ad_reward", "test_device_id");
        // An empty setting gives a null list, meaning no test devices; otherwise the one ID
        // becomes a one-element list.
        RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(test_device_id.isEmpty() ? null : Arrays.asList(test_device_id)).build();
        MobileAds.setRequestConfiguration(configuration);
        Logger.verbose(tag + "waiting for initialization..");
        // The flag is set before initialize, so a callback that arrives at once is not ignored.
        m_waiting_initialization_status = true;
        MobileAds.initialize(activity, this);
        activity.runOnGameThreadDelayed(new Runnable() {
            @Override
            public void run() {
                check_init();
            }
        }, 1000);
    }

    @Override
    public void init(final String id) {
        Logger.info(tag + "init...");
        onAdVideoEvent("on_provider_status_pending");
        initSDK();

        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // The map is created on the UI thread, like every later write to it.
                        m_videos = new HashMap<>();
                    }
                }
        );
    }

    @Override
    public void load(final String placement, final boolean is_header) {

        Logger.info(tag + "load video: " + placement + " with" + (is_header ? "" : " no") + " bidder...");

        // removeVideo is queued before the loading runnable, so the old ad is dropped before a new
        // one is put under the same placement.
        setAdsVideoStatus(placement, VideoStatus.sqc_ads_video_status_loading);

        removeVideo(placement);

        final RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                Logger.info(tag + "Rewarded video ad loaded successfully " + placement);
                onAdLoaded(placement);
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {

                String errorName = "";
                // Only four known codes get a name for the log; any other code leaves errorName
                // empty.
                switch (errorCode) {
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                        errorName = "ERROR_CODE_INTERNAL_ERROR";
                        break;
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        errorName = "ERROR_CODE_INVALID_REQUEST";
                        break;
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        errorName = "ERROR_CODE_NETWORK_ERROR";
                        break;
                    case AdRequest.ERROR_CODE_NO_FILL:
                        errorName = "ERROR_CODE_NO_FILL";
                        break;
                }

                Logger.error(tag + "Rewarded video " + placement + " failed to load: code: " + errorCode + " - " + errorName);

                onError(placement, errorCode);
            }
        };

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RewardedAd video = new RewardedAd(activity, placement);
                m_videos.put(placement, video);
                // An ad that already reports loaded skips the request; otherwise the callback
                // above reports the result later.
                if (video.isLoaded()) {
                    setAdsVideoStatus(placement, VideoStatus.sqc_ads_video_status_loaded);
                } else {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    video.loadAd(adRequest, adLoadCallback);
                }
            }
        });

        // This line can run before the UI-thread load above has started.
        Logger.verbose(tag + "load video placement: " + placement + " cooldown_id: " + getCooldownEventId(placement));
    }

    @Override
    public void show(final String action, final String placement) {
        Logger.verbose(tag + "show a: " + action + " p: " + placement);

        final RewardedAdCallback adCallback = new RewardedAdCallback() {
            @Override
            public void onRewardedAdOpened() {
                Logger.verbose(tag + "onRewardedAdOpened: " + placement);
                m_user_earned_reward = false;
                onAdVideoEvent("on_video_opened");
            }

            @Override
            public void onUserEarnedReward(RewardItem reward) {
                Logger.verbose(tag + "onUserEarnedReward: " + placement);
                m_user_earned_reward = true;
            }

            @Override
            public void onRewardedAdClosed() {
                Logger.verbose(tag + "onRewardedAdClosed: " + placement);
                reflectUserInteraction(tag, m_user_earned_reward);
            }

            @Override
            public void onRewardedAdFailedToShow(int errorCode) {
                Logger.verbose(tag + "onRewardedAdFailedToShow: " + placement + " errorCode: "+ errorCode);
                // The error is handled only while inShowPlacement() is non-empty; afterShow() is
                // then called before the error is recorded.
                if (!inShowPlacement().isEmpty()) {
                    afterShow();
                    String errMsg = String.format(Locale.ROOT, "%d", errorCode);
                    setErrors(Error.show_error, errMsg);
                    onError();
                }
            }
        };

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RewardedAd rewardedVideoAd = m_videos.get(placement);
                // A placement needs both a map entry and a loaded ad. Otherwise a show_error with
                // a fixed message is raised and beforeShow is not called.
                if (rewardedVideoAd != null && isVideoAvailable(placement)) {
                    beforeShow(placement);
                    rewardedVideoAd.show(activity, adCallback);
                } else {
                    setErrors(Error.show_error, "admob_show_failed");
                    onError();
                }
            }
        });
    }

    @Override
    public boolean isVideoAvailable(final String placement) {
        // Stays false when the lookup throws, for example if m_videos is still null before init's
        // UI runnable has run.
        Boolean ready = false;
        try {
            RewardedAd rewardedVideoAd = m_videos.get(placement);
            ready = (rewardedVideoAd != null && rewardedVideoAd.isLoaded());
            Logger.info(tag + "isVideoAvailable video " + placement + " is " + (ready ? "" : "NOT ") + "ready...");
        } catch (final Exception e) {
            Logger.error(tag + "exception: " + e.getMessage());
        }
        return ready;
    }

    /**
     * The map change happens on the UI thread; a placement with no entry is left alone.
     */
    private void removeVideo(final String adPlacementId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RewardedAd rewardedVideoAd = m_videos.get(adPlacementId);
                if (rewardedVideoAd != null) {
                    Logger.verbose(tag + "destroy rewardedVideoAd");
                    m_videos.remove(adPlacementId);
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
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Passes the current reward flag again when the activity resumes, on the UI
                // thread.
                reflectUserInteraction(tag, m_user_earned_reward);
            }
        });
    }

    @Override
    public void onPause() {
        Logger.verbose(tag + "onPause");
    }

    @Override
    public void deinit() {
        // Runs on the UI thread. It returns early if init never created the map, logs each
        // placement, then empties the map. Exceptions are logged, not thrown.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (m_videos == null) {
                        Logger.error("[admob] deinit called but init is not called or somethings goes wrong with m_videos...");
                        return;
                    }
                    Logger.verbose(tag + "deinit. videos count: " + m_videos.size());
                    Iterator iterator = m_videos.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry pair = (Map.Entry) iterator.next();
                        Logger.verbose(tag + "remove video for placement: " + pair.getKey());
                    }
                    m_videos.clear();
                } catch (final Exception e) {
                    Logger.error(tag + "deinit exception: " + e.getMessage());
                }
            }
        });
    }
}
