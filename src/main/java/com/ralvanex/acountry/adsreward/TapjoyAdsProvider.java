/*
 * Drives rewarded video through the Tapjoy SDK and reports each step to the AdsProvider base
 * through status, event and error calls. init reports pending and then connects the SDK, or
 * reports ok at once if it is already connected. It also creates the placement map on the UI
 * thread. load stores a placement in that map and requests its content, and the SDK callbacks then
 * mark it loaded or, on failure, drop it and mark it as an error. show checks readiness and shows
 * the stored placement on the UI thread, while one reward flag, cleared when content shows and set
 * when the video completes, is passed to reflectUserInteraction on dismiss and on resume.
 */
package com.ralvanex.acountry.adsreward;

import com.ralvanex.acountry.ACountryBase;
import com.ralvanex.acountry.GameConfig;
import com.ralvanex.acountry.Logger;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;

import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONObject;

public class TapjoyAdsProvider extends AdsProvider implements TJPlacementVideoListener, TJPlacementListener {

    /**
     * Prefix for every log line; it ends with a space, so messages are appended to it directly.
     */
    private final String tag = "[tapjoy] ";

    /**
     * Reward outcome of the latest show: it starts true, onContentShow clears it and
     * onVideoComplete sets it again, so a dismiss without completion reports false. onResume also
     * reports it, so with no show since construction it reports true.
     */
    private boolean m_user_earned_reward = true;

    /**
     * Maps a placement name to the placement object requested by load. It is null until the
     * runnable posted by init runs, and it is created, filled, pruned and cleared only inside
     * UI-thread runnables.
     */
    private HashMap<String, TJPlacement> m_videos;

    public TapjoyAdsProvider(ACountryBase activity, AdsFactory factory) {
        super(activity, factory);
        m_type = Type.sqc_ads_provider_type_tapjoy;
    }

    @Override
    public void onVideoComplete(TJPlacement tjPlacement) {
        Logger.info(tag + "onVideoComplete " + tjPlacement.getName());
        // Marks the reward as earned; the value is reported later, when onContentDismiss or
        // onResume calls reflectUserInteraction.
        m_user_earned_reward = true;
    }

    @Override
    public void onVideoError(TJPlacement tjPlacement, String errorMsg) {
        Logger.info(tag + "onVideoError " + tjPlacement.getName() + " error: " + errorMsg);

        // An error is reported only while a placement is in show, and afterShow runs before the
        // error is recorded; with nothing in show the error is only logged.
        if (!inShowPlacement().isEmpty()) {
            afterShow();
            setErrors(Error.show_error, errorMsg);
            onError();
        }
    }

    @Override
    public void onVideoStart(TJPlacement tjPlacement) {
        Logger.info(tag + "onVideoStart " + tjPlacement.getName());
    }

    @Override
    public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {
        Logger.info(tag + "onRewardRequest " + tjPlacement.getName());
    }

    @Override
    public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {
        Logger.info(tag + "onPurchaseRequest " + tjPlacement.getName());
    }

    @Override
    public void onRequestSuccess(TJPlacement placement) {
        Logger.verbose(tag + "onRequestSuccess " + placement.getName());
        // Diagnostics only; the loaded status is set by onContentReady, not here.
        Logger.verbose(tag + "content is " + (placement.isContentAvailable() ? "" : "NOT ") + "available...");
        Logger.verbose(tag + "content is " + (placement.isContentReady() ? "" : "NOT ") + "ready...");
        Logger.verbose(tag + "placement is " + (placement.isLimited() ? "" : "NOT ") + "limited...");
    }

    @Override
    public void onRequestFailure(TJPlacement placement, TJError tjError) {
        String placement_name = placement.getName();
        Logger.verbose(tag + "onRequestFailure " + placement_name + " error code: " + tjError.code + " msg: " + tjError.message);
        // Dropping the failed placement makes isVideoAvailable return false for it until a new
        // load stores it again.
        removeVideo(placement_name);
        // The numeric SDK code becomes the error text, e.g. code 5 is recorded as "5".
        setErrors(Error.load_error, tjError.code + "");
        setAdsVideoStatus(placement_name, VideoStatus.sqc_ads_video_status_error);
    }

    @Override
    public void onContentReady(TJPlacement placement) {
        String placement_name = placement.getName();
        Logger.verbose(tag + "onContentReady " + placement_name);
        setAdsVideoStatus(placement_name, VideoStatus.sqc_ads_video_status_loaded);
    }

    @Override
    public void onContentShow(TJPlacement placement) {
        Logger.verbose(tag + "onContentShow " + placement.getName());
        // Cleared at show start so the reward counts only if onVideoComplete follows.
        m_user_earned_reward = false;
        onAdVideoEvent("on_video_opened");
    }

    @Override
    public void onContentDismiss(TJPlacement placement) {
        Logger.verbose(tag + "onContentDismiss " + placement.getName());
        // Reports the flag as this show left it: true only if onVideoComplete fired after
        // onContentShow.
        reflectUserInteraction(tag, m_user_earned_reward);
    }

    @Override
    public void onClick(TJPlacement tjPlacement) {
        String placement_name = tjPlacement.getName();
        onAdVideoEvent("on_video_clicked");
        Logger.verbose(tag + "onClick " + placement_name);
    }

    /**
     * If the SDK is already connected, ok is reported at once; otherwise the connection result
     * comes later through the listener's success or failure callback.
     */
    private void initSDK() {
        if (Tapjoy.isConnected()) {
            Logger.info(tag + "init tapjoy was connected successfully!");
            onAdVideoEvent("on_provider_status_ok");
        } else {
            Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
            String str_debug_mode = activity.getStringFromSettings("tj_ad_reward", "debug_mode");
            // Only the exact value "1" adds the logging flag; any other value leaves the connect
            // flags empty.
            if (!str_debug_mode.equals("1")) {
                Logger.verbose(tag + "debug logs turned OFF");
            }
            else {
                Logger.verbose(tag + "debug logs turned ON");
                connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
            }

            String app_tapjoy_key = GameConfig.getTapjoyApiKey();
            Logger.verbose(tag + "api key: " + app_tapjoy_key);

            Tapjoy.connect(activity.getApplicationContext(),
                    app_tapjoy_key,
                    connectFlags,
                    new TJConnectListener() {
                        @Override
                        public void onConnectSuccess() {
                            Logger.verbose(tag + "onConnectSuccess");

                            // The setting is read again here, so debug enablement follows its
                            // value at connect time.
                            String str_debug_mode = activity.getStringFromSettings("tj_ad_reward", "debug_mode");
                            if (!str_debug_mode.equals("1")) {
                                Logger.verbose(tag + "debug mode turned OFF");
                                Tapjoy.setDebugEnabled(false);
                            }
                            else {
                                Logger.verbose(tag + "debug mode turned ON");
                                Tapjoy.setDebugEnabled(true);
                            }

                            // Consent is set on each successful connection, before the provider is
                            // reported ok.
                            Tapjoy.setUserConsent("1");

                            onAdVideoEvent("on_provider_status_ok");
                        }

                        @Override
                        public void onConnectFailure() {
                            Logger.error(tag + "onConnectFailure");
                            onAdVideoEvent("on_provider_status_error");
                        }
                    });
        }
    }

    @Override
    public void init(String user_id) {
        Logger.info(tag + "init...");
        // Pending is reported first; initSDK may then report ok at once, or ok or error later from
        // the connect listener.
        onAdVideoEvent("on_provider_status_pending");
        initSDK();

        // The map is created only on the UI thread, after initSDK, and load, show, removeVideo and
        // deinit also touch it from UI-thread runnables.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                m_videos = new HashMap<String, TJPlacement>();
            }
        });
    }

    @Override
    public void load(final String placement, boolean use_bidder) {
        // Affects only the log text: "with bidder" or "with no bidder".
        String str_use_bidder = " no";
        if (use_bidder) str_use_bidder = "";
        Logger.info(tag + "load video: " + placement + " with" + str_use_bidder + " bidder...");

        // Loading is set before the request; onContentReady or onRequestFailure later moves it to
        // loaded or error.
        setAdsVideoStatus(placement, VideoStatus.sqc_ads_video_status_loading);

        // This object listens for every placement, so all callbacks reach the same handlers and
        // are told apart only by placement name.
        final TJPlacement tjp = Tapjoy.getPlacement(placement, this);
        tjp.setVideoListener( this );
        if (use_bidder) {
            tjp.setMediationName("facebook");
            String bidPayload = activity.getGameMain().getBidderKit().getBidPayload(placement, m_type);
            Logger.verbose(tag + "use bidPayload: " + bidPayload);
            // An empty payload sets no auction data. Otherwise it must be a JSON object with
            // string fields id and ext_data; both are read before either is stored, so a payload
            // missing one leaves the map empty, and that empty map is still passed to
            // setAuctionData.
            if (!bidPayload.equals("")) {
                HashMap<String, String> bp = new HashMap<String, String>();

                try {
                    JSONObject joBidPayload = new JSONObject(bidPayload);
                    String id = joBidPayload.getString("id");
                    String ext_data = joBidPayload.getString("ext_data");
                    bp.put("id", id);
                    bp.put("ext_data", ext_data);
                } catch (Exception e) {
                    Logger.error(tag + "LoadVideoAd parse JSON exception: " + e.getMessage());
                }

                tjp.setAuctionData(bp);
            }
        } else {
            Logger.verbose(tag + "do not use bidPayload.");
        }

        // The entry is stored before content is requested, so isVideoAvailable can find it once
        // content is ready; loading the same name again replaces the earlier object.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                m_videos.put(placement, tjp);
                tjp.requestContent();
            }
        });
    }

    @Override
    public void show(String action, final String placement) {
        Logger.verbose(tag + "show action: " + action + " placement: " + placement);

        // The whole check-and-show runs on the UI thread; when the placement is not ready, the
        // error is reported without calling beforeShow.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isVideoAvailable(placement)) {
                    beforeShow(placement);
                    try {
                        TJPlacement p = m_videos.get(placement);
                        p.showContent();
                    }
                    catch(Exception e) {
                        // afterShow runs only if a placement is in show, the same guard
                        // onVideoError uses.
                        if (!inShowPlacement().isEmpty()) {
                            afterShow();
                        }

                        Logger.error(tag + "exception: " + e.getMessage() + ". On show placement: " + placement);
                        setErrors(Error.show_error, "tj_show_failed");
                        onError();
                    }
                } else {
                    setErrors(Error.show_error, "tj_show_failed");
                    onError();
                }
            }
        });
    }

    /**
     * True only when load stored a placement under this name and the SDK reports its content
     * ready. Any exception, such as m_videos still being null before init's runnable has run, is
     * logged and gives false.
     */
    @Override
    public boolean isVideoAvailable(String placement) {
        boolean ready = false;
        try {
            TJPlacement p = m_videos.get(placement);

            if(p != null && p.isContentReady())
            {
                ready = true;
            }
            Logger.info(tag + "isVideoAvailable video " + placement + " is " + (ready ? "" : "NOT ") + "ready...");
        }
        catch(Exception e)
        {
            Logger.error(tag + "exception: " + e.getMessage());
        }
        return ready;
    }

    /**
     * Removal is posted to the UI thread; an unknown name leaves the map unchanged.
     */
    private void removeVideo(final String placement) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                TJPlacement p = m_videos.get(placement);
                if (p != null) {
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
        // Each resume reports the current flag again, so with no new show the same value is
        // repeated.
        activity.runOnUiThread(new Runnable() {
            public void run() {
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
        // Only the stored placements are cleared; a null map means init's runnable never ran,
        // which is logged as an error.
        activity.runOnUiThread(new Runnable() {
            public void run() {

                try {
                    if (m_videos != null) {
                        Logger.verbose(tag + "deinit. videos count: " + m_videos.size());
                        m_videos.clear();
                    } else {
                        Logger.error(tag + "deinit called but init is not called or somethings goes wrong with m_videos...");
                    }
                }
                catch(Exception e) {
                    Logger.error(tag + "deinit exception: " + e.getMessage());
                }
            }
        });
    }
}
