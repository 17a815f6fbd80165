/*
 * Drives rewarded video through the Unity Ads SDK, which loads content itself, so load only
 * records a status and readiness comes from UnityAds.isReady. init takes the app key from
 * getInitKey, or from settings when one is set there, and starts the SDK. It then polls once a
 * second on the game thread until the SDK reports initialized, and only then registers this object
 * as the SDK listener and reports ok. show commits a server id built from user, cooldown event and
 * action as player metadata and shows the placement on the UI thread. The SDK callbacks update
 * placement status, track whether the video completed and turn show-time errors into provider
 * errors.
 */
package com.ralvanex.acountry.adsreward;

import com.ralvanex.acountry.ACountryBase;
import com.ralvanex.acountry.Logger;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.PlayerMetaData;

public class UnityAdsProvider extends AdsProvider implements IUnityAdsListener {

    private final String tag = "[unity_ads]";

    /**
     * Starts true, is cleared when a video starts and is set from the finish state; onResume
     * reports it as well.
     */
    private boolean m_user_earned_reward = true;

    private String m_app_key = "";
    /**
     * Overwritten on every show by the settings value or the argument, so the initial value stands
     * only until the first show.
     */
    private String m_placement_id = "rewardedVideo";
    /**
     * Saved by init and used as the first part of the server id in show.
     */
    private String m_user_id = "";

    public UnityAdsProvider(ACountryBase activity, AdsFactory factory) {
        super(activity, factory);
        m_type = Type.sqc_ads_provider_type_unity_ads;
    }

    @Override
    public void onUnityAdsReady(final String placement) {
        Logger.verbose(tag + " onUnityAdsReady video called with " + placement);

        // Readiness is checked again, so a callback for a placement that is not ready changes
        // nothing.
        if(UnityAds.isReady(placement)) {
            setAdsVideoStatus(placement, VideoStatus.sqc_ads_video_status_loaded);
        }
    }

    @Override
    public void onUnityAdsStart(String placement) {
        Logger.info(tag + " onUnityAdsStart: " + placement);
        m_user_earned_reward = false;
        onAdVideoEvent("on_video_opened");
    }

    @Override
    public void onUnityAdsFinish(String placement, UnityAds.FinishState result) {
        Logger.info(tag + " onUnityAdsFinish: " + placement + " - " + result);

        // Only COMPLETED earns the reward; any other finish state reports false.
        if(result.equals(UnityAds.FinishState.COMPLETED)) {
            m_user_earned_reward = true;
        } else {
            m_user_earned_reward = false;
        }

        reflectUserInteraction(tag, m_user_earned_reward);
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
        String err_name = "unknown";
        boolean need_set_error = false;

        // Only VIDEO_PLAYER_ERROR and SHOW_ERROR count as show failures; every other value is only
        // logged, and an unlisted value keeps the name "unknown".
        switch(unityAdsError) {
            case NOT_INITIALIZED: err_name = "NOT_INITIALIZED"; break;
            case INITIALIZE_FAILED: err_name = "INITIALIZE_FAILED"; break;
            case INVALID_ARGUMENT: err_name = "INVALID_ARGUMENT"; break;
            case VIDEO_PLAYER_ERROR:
                err_name = "VIDEO_PLAYER_ERROR";
                need_set_error = true;
                break;
            case INIT_SANITY_CHECK_FAIL: err_name = "INIT_SANITY_CHECK_FAIL"; break;
            case AD_BLOCKER_DETECTED: err_name = "AD_BLOCKER_DETECTED"; break;
            case FILE_IO_ERROR: err_name = "FILE_IO_ERROR"; break;
            case DEVICE_ID_ERROR: err_name = "DEVICE_ID_ERROR"; break;
            case SHOW_ERROR:
                err_name = "SHOW_ERROR";
                need_set_error = true;
                break;
            case INTERNAL_ERROR: err_name = "INTERNAL_ERROR"; break;
        }

        Logger.verbose(tag + " onUnityAdsError: " + err_name + " msg: " + message);

        if (need_set_error) {
            setErrors(Error.show_error, err_name);
            onError();
        }
    }

    /**
     * Until the SDK reports initialized, this reschedules itself every 1000 ms with no retry
     * limit. Meanwhile neither ok nor error is reported and the listener stays unset.
     */
    private void check_init() {
        if (UnityAds.isInitialized()) {
            Logger.verbose(tag + " initialized successfully!");
            UnityAds.setListener(this);
            onAdVideoEvent("on_provider_status_ok");
        } else {
            activity.runOnGameThreadDelayed(new Runnable() { @Override public void run() { check_init();} }, 1000);
        }
    }

    @Override
    public void init(String user_id) {
        Logger.verbose(tag + " init");
        onAdVideoEvent("on_provider_status_pending");
        // A non-empty app_key in settings overrides this key.
        m_app_key = getInitKey("unity_ads");
        m_user_id = user_id;

        String _app_key = activity.getStringFromSettings("ua_ad_reward", "app_key");
        if (!_app_key.equals("")) {
            m_app_key = _app_key;
            Logger.verbose(tag + " init with m_app_key from settings.ini: " + m_app_key);
        }

        // With no key from either source, the error is reported and the SDK is never initialized.
        if(m_app_key.equals("")) {
            Logger.error(tag + " we have no any app key");
            setErrors(Error.init_error, "empty app key");
            onAdVideoEvent("on_provider_status_error");
            return;
        }

        String sup_or_not = "";
        if(!UnityAds.isSupported()) sup_or_not = " not";
        Logger.verbose(tag + " UnityAds is" + sup_or_not + " supported on that device...");
        Logger.verbose(tag + " UnityAds version is " + UnityAds.getVersion());

        // A repeated init takes this path: the listener is set and ok is reported without
        // initializing again.
        if (UnityAds.isInitialized())
        {
            Logger.verbose(tag + " already initialized!");
            UnityAds.setListener(this);
            onAdVideoEvent("on_provider_status_ok");
        }
        else
        {
            onAdVideoEvent("on_provider_status_pending");
            Boolean testMode = false;
            String _testMode = activity.getStringFromSettings("ua_ad_reward", "debug_mode");
            // Any non-empty debug_mode turns test mode on, "0" included; only a missing or empty
            // value gives release mode.
            if (!_testMode.equals("")) testMode = true;

            String _mode = "release";
            if (testMode) _mode = "debug";

            Logger.verbose(tag + " init in " + _mode + " mode");
            Logger.verbose(tag + " waiting for initialization..");
            // No listener is passed here; check_init registers this object once the SDK is
            // initialized.
            UnityAds.initialize(activity, m_app_key, null, testMode);

            // The first poll runs 1000 ms after initialize is called.
            activity.runOnGameThreadDelayed(new Runnable() { @Override public void run() { check_init();} }, 1000);
        }
    }

    @Override
    public void load(String placement, boolean use_bidder) {
        String str_use_bidder = " no";
        if (use_bidder) str_use_bidder = "";
        Logger.info(tag + " load video: " + placement + " with" + str_use_bidder + " bidder...");

        Logger.verbose(tag + " there are no methods on SDK for directly download videos...");
        // Loading is set first, then loaded at once if the placement is already ready; otherwise
        // it stays loading until onUnityAdsReady reports that placement.
        setAdsVideoStatus(placement, VideoStatus.sqc_ads_video_status_loading);

        if(isVideoAvailable(placement))
        {
            setAdsVideoStatus(placement, VideoStatus.sqc_ads_video_status_loaded);
        }
    }

    @Override
    public void show(String action, String placement) {
        Logger.info(tag + " show a: " + action + " p: " + placement);

        // While a settings placement_id is set, every show uses it instead of the argument, for
        // the readiness check, beforeShow and the show itself.
        String _placement_id = activity.getStringFromSettings("ua_ad_reward", "placement_id");

        if (_placement_id.equals("")) {
            m_placement_id = placement;
            Logger.verbose(tag + " show with placement_id:" + m_placement_id);
        } else {
            m_placement_id = _placement_id;
            Logger.verbose(tag + " show with placement_id from settings.ini: " + m_placement_id);
        }

        String cooldown_event_id = getCooldownEventId(m_placement_id);
        PlayerMetaData playerMetaData = new PlayerMetaData(activity);
        // The three values are joined with commas, e.g. user "42", cooldown event "c1" and action
        // "bonus" give "42,c1,bonus"; this is committed before the show.
        playerMetaData.setServerId(m_user_id + "," + cooldown_event_id + "," + action);
        playerMetaData.commit();
        Logger.verbose(tag + " show with m_user_id: " + m_user_id + " cooldown_event_id: " + cooldown_event_id);

        // Readiness is checked on the calling thread; if the placement is not ready, the error is
        // reported without calling beforeShow.
        if(UnityAds.isReady(m_placement_id)) {
            Logger.verbose(tag + " video is ready");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    beforeShow(m_placement_id);
                    UnityAds.show(activity, m_placement_id);
                }
            });
        } else {
            setErrors(Error.show_error, "unity_show_failed");
            onError();
        }
    }

    @Override
    public boolean isVideoAvailable(String placement) {
        boolean ready = UnityAds.isReady(placement);
        Logger.info(tag + " isVideoAvailable video " + placement + " is " + (ready ? "" : "NOT ") + "ready...");
        return ready;
    }

    @Override
    public void onResume() {
        Logger.info(tag + " onResume");

        // Each resume reports the current flag again on the UI thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                reflectUserInteraction(tag, m_user_earned_reward);
            }
        });
    }

    @Override
    public void onPause() {
        Logger.verbose(tag + " onPause");
    }

    @Override
    public void deinit() {
        Logger.verbose(tag + " deinit. set listerner to null...");
        // Clearing the listener stops SDK callbacks from reaching this provider. The SDK stays
        // initialized, so a later init takes the already-initialized path.
        UnityAds.setListener(null);
    }
}
