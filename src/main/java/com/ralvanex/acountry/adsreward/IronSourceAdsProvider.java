/*
 * Serves rewarded video ads through the ironSource mediation SDK, which loads ads by itself and
 * reports a single availability for all placements. init registers this object as the SDK's
 * rewarded video listener. load only records the placement name, while show sets server parameters
 * and asks the SDK to play. m_video_state follows one show at a time: show sets ShowSent, and
 * whichever of close, show failure or resume arrives first moves it to Completed, Failed or
 * Skipped, so only that outcome is reported. If show finds no ad, it reports an error and marks
 * the show as postponed, and the next change of availability to true plays m_curr_placement.
 */
package com.ralvanex.acountry.adsreward;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.ralvanex.acountry.ACountryBase;
import com.ralvanex.acountry.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

public class IronSourceAdsProvider extends AdsProvider implements RewardedVideoListener
{
    private final String tag = "[iron_source] ";
    private String m_app_key = "", m_user_id = "";
    /**
     * Set by the reward callback and cleared on a successful close.
     */
    private Placement mPlacement = null;
    /**
     * Every placement ever passed to load. None is removed here, and all of them are marked loaded
     * when availability turns true.
     */
    private HashSet<String> m_videos = new HashSet<>();
    /**
     * Set when show finds no ad; cleared by init, by a new show, or when the postponed video is
     * started.
     */
    private Boolean m_postponed_video;

    enum VideoState
    {
        Undefined,
        ShowSent,
        Completed,
        Skipped,
        Failed;
    };
    private VideoState m_video_state = VideoState.Undefined;

    /**
     * Placement of the last show call, which the postponed path plays.
     */
    private String m_curr_placement = "";

    public IronSourceAdsProvider(ACountryBase c, AdsFactory f) {
        super(c, f);
        m_postponed_video = false;
        m_type = Type.sqc_ads_provider_type_iron_source;
    }

    // Redirect Rewarded Video events here

    @Override
    public void onRewardedVideoAdOpened()
    {
        Logger.verbose(tag + "onRewardedVideoAdOpened");
        onAdVideoEvent("on_video_opened");
    }


    @Override
    public void onRewardedVideoAdClosed()
    {
        Logger.verbose(tag + "onRewardedVideoAdClosed...");
        // A close counts as success only while ShowSent. A close that arrives after onResume has
        // already set Skipped, or after a show failure, does nothing.
        if(m_video_state == VideoState.ShowSent) {
            m_video_state = VideoState.Completed;
            mPlacement = null;

            onSuccess();
            onAdVideoEvent("on_video_closed");
        }
    }


    @Override
    public void onRewardedVideoAvailabilityChanged(boolean available)
    {
        Logger.verbose(tag + "onRewardedVideoAvailabilityChanged called with: " + available);

        // A change to unavailable changes no status.
        if (available) {
            for(String placement : m_videos) {
                setAdsVideoStatus(placement, VideoStatus.sqc_ads_video_status_loaded);
            }
            if(m_postponed_video) {
                Logger.info(tag + " postponed video is ready to show");
                m_postponed_video = false;
                final String placement = m_curr_placement;
                // Repeats the steps of an immediate show: skip terminate, ShowSent, then a show on
                // the UI thread.
                activity.setSkipTerminate(true);
                m_video_state = VideoState.ShowSent;
                activity.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                IronSource.showRewardedVideo(placement);
                            }
                        });
            }
        }
    }


    @Override
    public void onRewardedVideoAdStarted()
    {
        Logger.verbose(tag + "onRewardedVideoAdStarted");
    }


    @Override
    public void onRewardedVideoAdEnded()
    {
        Logger.verbose(tag + "onRewardedVideoAdEnded");
        onAdVideoEvent("on_video_finished");
    }


    @Override
    public void onRewardedVideoAdRewarded(Placement placement)
    {
        Logger.verbose(tag + "onRewardedVideoAdRewarded name: " + placement.getRewardName() + " amount: " + placement.getRewardAmount());
                // Keeps the rewarded placement; it is cleared on close and not otherwise read
                // here.
                mPlacement = placement;
    }


    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError)
    {
        Logger.verbose(tag + "onRewardedVideoAdShowFailed " + ironSourceError.getErrorMessage());
        if(m_video_state == VideoState.ShowSent) {
            m_video_state = VideoState.Failed;
            setErrors(Error.show_error,  String.format(Locale.ROOT, "%d", ironSourceError.getErrorCode()));
            onError();
        }
    }


    @Override
    public void onRewardedVideoAdClicked(Placement placement)
    {
        Logger.verbose(tag + "onRewardedVideoAdClicked");
        onAdVideoEvent("on_video_clicked");
    }

    // AdsProvider overrides

    @Override
    public void init(String user_id) {
        Logger.verbose(tag + "init");
        onAdVideoEvent("on_provider_status_pending");
        // The key from getInitKey is the default, and a non-empty app_key in settings overrides
        // it. The listener and user id are set before the SDK init.
        m_app_key = getInitKey("iron_source");
        m_user_id = user_id;
        m_postponed_video = false;

        // optional SDK integration check, enabled from settings
        if (activity.getStringFromSettings("is_ad_reward", "verify").equals("1")) {
            Logger.verbose(tag + "IntegrationHelper enabled see IntegrationHelper in logcat for details");
            IntegrationHelper.validateIntegration(activity);
        }

        IronSource.setRewardedVideoListener(this);
        IronSource.setUserId(m_user_id);

        String app_key = activity.getStringFromSettings("is_ad_reward", "app_key");
        if (!app_key.equals(""))
        {
            m_app_key = app_key;
            Logger.verbose(tag + "init with m_app_key from settings.ini: " + m_app_key);
        }

        // With no key, the error is reported and the SDK is never initialized.
        if(m_app_key.equals("")) {
            Logger.error(tag + "we have no any app key");
            setErrors(Error.init_error,  "empty app key");
            onAdVideoEvent("on_provider_status_error");
            return;
        }

        IronSource.init(activity, m_app_key, IronSource.AD_UNIT.REWARDED_VIDEO);
        // Ok is reported right after the init call, without waiting for any SDK result.
        onAdVideoEvent("on_provider_status_ok");
    }

    @Override
    public void load(final String placement, boolean bid) {
        Logger.verbose(tag + "load video: " + placement + "with" + ((bid) ?  "" : " no") + " bidder...");
        Logger.verbose(tag + "there are no methods on SDK for directly download videos...");
        // Status becomes loaded now if the SDK already has an ad, otherwise later through
        // onRewardedVideoAvailabilityChanged.
        m_videos.add(placement);

        if(isVideoAvailable(placement)) {
            setAdsVideoStatus(placement, VideoStatus.sqc_ads_video_status_loaded);
        }
    }

    @Override
    public void show(final String action, String placement) {

        m_curr_placement = placement;
        m_postponed_video = false;

        Logger.verbose(tag + "show a: " + action + " p: " + placement);

        // Clearing first stops parameters from an earlier show from carrying over. reward_id
        // carries the cooldown event id and action_id carries the action.
        IronSource.clearRewardedVideoServerParameters();

        Map<String, String> parameters = new HashMap<>();
        String cooldown_id = getCooldownEventId(placement);
        parameters.put("reward_id", cooldown_id);
        parameters.put("action_id", action);

        IronSource.setRewardedVideoServerParameters(parameters);

        Logger.verbose(tag + "show with m_user_id: " + m_user_id + " cooldown_event_id: " + cooldown_id);

        if(isVideoAvailable(placement)) {

            activity.setSkipTerminate(true);
            m_video_state = VideoState.ShowSent;
            activity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            IronSource.showRewardedVideo(placement);
                        }
                    });
        }
        else {
            // An error is reported now, yet the video may still play later when availability turns
            // true.
            m_postponed_video = true;
            setErrors(Error.show_error,  "ironsource_show_failed");
            onError();
        }
    }

    @Override
    public boolean isVideoAvailable(String placement) {

        // The placement is only logged; the SDK gives one availability for all placements.
        boolean is_available = IronSource.isRewardedVideoAvailable();
        Logger.info(tag + "isVideoAvailable video " + placement + " is " + ((is_available) ? "" : "NOT ") + "ready...");

        return is_available;
    }

    @Override
    public void onResume() {
        Logger.verbose(tag + "onResume");
        IronSource.onResume(activity);

        if(m_video_state == VideoState.ShowSent) {
            // else success will be called on onRewardedVideoAdClosed
            m_video_state = VideoState.Skipped;
            Logger.verbose(tag + "video is not finished yet...");
            setErrors(Error.video_skipped, "skipped");
            onAdVideoEvent("on_video_skipped");
            onVideoSkipped();
        }
    }

    @Override
    public void onPause() {
        Logger.verbose(tag + "onPause");
        IronSource.onPause(activity);
    }

    @Override
    public void deinit() {
        Logger.verbose(tag + "deinit. set listerner to null...");
        // Only the listener is removed; the SDK itself is not shut down.
        IronSource.removeRewardedVideoListener();
    }
}
