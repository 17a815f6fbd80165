/*
 * Rewarded video provider for AppLovin. init starts the SDK, and load requests an ad for a bidding
 * token, storing the received ad in m_videos under its ad type. show takes that ad out of the map
 * and renders it in an interstitial dialog. The same object listens for display, playback and
 * click events and keeps m_user_earned_reward, which decides at hide or resume whether the reward
 * path runs through reflectUserInteraction. Map changes and the show and load requests run on the
 * UI thread, while results go to native code through the base class relays.
 */
package com.ralvanex.acountry.adsreward;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.ralvanex.acountry.ACountryBase;
import com.ralvanex.acountry.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ApplovinAdsProvider extends AdsProvider implements AppLovinSdk.SdkInitializationListener, AppLovinAdVideoPlaybackListener, AppLovinAdClickListener, AppLovinAdDisplayListener {
    private final String tag = "[applovin]";

    /**
     * Maps an ad type or placement key to a loaded ad not yet shown. init creates it, so it stays
     * null until then.
     */
    private HashMap<String, AppLovinAd> m_videos;
    /**
     * Cleared when an ad is displayed and set again only when playback ends fully watched. Its
     * value at hide or resume picks the reward path or the skipped path.
     */
    private boolean m_user_earned_reward = true;

    public ApplovinAdsProvider(ACountryBase _activity, AdsFactory _factory) {
	super(_activity, _factory);

	m_type = Type.sqc_ads_provider_type_applovin;
    }

    @Override
    public void adDisplayed(AppLovinAd ad) {
	Logger.verbose(tag + "adDisplayed " + ad.getAdIdNumber());
	// Assume a skip until playback reports a full watch.
	m_user_earned_reward = false;
	onAdVideoEvent(AdsProvider.Event.on_video_opened);
    }

    @Override
    public void adHidden(AppLovinAd ad) {
	Logger.verbose(tag + "adHidden " + ad.getAdIdNumber());
	reflectUserInteraction(tag, m_user_earned_reward);
    }

    @Override
    public void videoPlaybackBegan(AppLovinAd ad) {
	Logger.verbose(tag + "videoPlaybackBegan " + ad.getAdIdNumber());
    }

    @Override
    public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
	Logger.verbose(tag + "videoPlaybackEnded " + ad.getAdIdNumber() + " percentViewed: " + percentViewed
		+ " fullyWatched: " + fullyWatched);

	if (fullyWatched) {
	    m_user_earned_reward = true;
	}
    }

    @Override
    public void adClicked(AppLovinAd ad) {
	Logger.verbose(tag + "adClicked " + ad.getAdIdNumber());
	onAdVideoEvent(AdsProvider.Event.on_video_clicked);
    }

    @Override
    public void init(String adType) {
	Logger.info(tag + "init...");
	
	// Status goes to pending here and to ok in onSdkInitialized. No error status is sent from this
	// path.
	onAdVideoEvent(Event.on_provider_status_pending);
	
	Logger.verbose(tag + " waiting for initialization..");
	AppLovinSdk.initializeSdk(activity, this);

	// The map is created after the SDK call, and deinit treats a null map as init not having run.
	m_videos = new HashMap<String, AppLovinAd>();
    }

    @Override
    public void onSdkInitialized(AppLovinSdkConfiguration configuration) {
    	Logger.verbose(tag + " initialized successfully!");
    	onAdVideoEvent(Event.on_provider_status_ok);
    }

    @Override
    public void show(String adType, final String placement) {
	// The dialog is built on the calling thread with this object as its click, playback and
	// display listener, so its events come back to the callbacks above.
	final AppLovinInterstitialAdDialog adDialog = AppLovinInterstitialAd
		.create(AppLovinSdk.getInstance(activity), activity);

	adDialog.setAdClickListener(this);
	adDialog.setAdVideoPlaybackListener(this);
	adDialog.setAdDisplayListener(this);

	activity.runOnUiThread(new Runnable() {
	    public void run() {
		AppLovinAd video = m_videos.get(placement);
		if (null == video || !isVideoAvailable(placement)) {
		    setErrors(Error.show_error, "av_show_failed");
		    onError();
		    return;
		}
		// beforeShow records the placement so that adHidden or onResume can later close this show
		// through reflectUserInteraction.
		beforeShow(placement);
		// An ad is shown once: the next show needs a new load.
		m_videos.remove(placement);
		try {
		    adDialog.showAndRender(video);
		} catch (Exception e) {
		    // Undoes beforeShow only if a placement is still recorded, so a show already closed by
		    // a callback is not closed again.
		    if (!inShowPlacement().isEmpty()) {
		    	afterShow();
		    }

		    Logger.error(tag + "show exception: " + e.getMessage() + " placement: " + placement);

		    setErrors(Error.show_error, "av_show_failed");
		    onError();
		}
	    }
	});
    }

    @Override
    public void load(final String adType, boolean no_cup_limit) {
	// The log reads "with bidder" when no_cup_limit is true and "with no bidder" otherwise. The
	// flag has no other effect here.
	Logger.info(tag + "load video: " + adType + " with" + (no_cup_limit ? "" : " no") + " bidder...");

	// Reports loading and drops any stored ad for this type before the new request. Both the
	// removal and the request go through runOnUiThread in that order, so the old entry is gone
	// before a new ad can arrive.
	setAdsVideoStatus(adType, VideoStatus.sqc_ads_video_status_loading);
	removeVideo(adType);

	// The bid payload for this ad type and provider code is fetched on the calling thread and
	// passed as the ad token.
	final String bidPayload = activity.getGameMain().getBidderKit().getBidPayload(adType, m_type);
	// Each load gets its own listener bound to adType, so results land under the key that was
	// requested.
	final LoadListener load_listener = new LoadListener(adType);
	activity.runOnUiThread(new Runnable() {
	    public void run() {
		try {
		AppLovinSdk
			.getInstance(activity)
			.getAdService()
			.loadNextAdForAdToken(bidPayload, load_listener);
		} catch (Exception e) {
		    Logger.error(tag + "load exception: " + e.getMessage());
		    setAdsVideoStatus(adType, VideoStatus.sqc_ads_video_status_error);
		}
	    }
	});
    }

    private class LoadListener implements AppLovinAdLoadListener {
	/**
	 * Holds the ad type this request was made for and serves as the m_videos key.
	 */
	private String m_placement = "";

	public LoadListener(final String adType) {
	    m_placement = adType;
	}

	@Override
	public void adReceived(AppLovinAd ad) {
	    activity.runOnUiThread(new Runnable() {
		public void run() {
		    Logger.verbose(tag + "adReceived " + ad.getAdIdNumber() + " placement " + m_placement);
		    m_videos.put(m_placement, ad);
		    setAdsVideoStatus(m_placement, VideoStatus.sqc_ads_video_status_loaded);
		}
	    });
	}

	@Override
	public void failedToReceiveAd(int errorCode) {
	    activity.runOnUiThread(new Runnable() {
		public void run() {
		    Logger.verbose(tag + "failedToReceiveAd " + m_placement + " error code " + errorCode);
		    setAdsVideoStatus(m_placement, VideoStatus.sqc_ads_video_status_error);
		}
	    });
	}
    }

    @Override
    public boolean isVideoAvailable(String adType) {
	try {
	    final AppLovinAd video = m_videos.get(adType);
	    boolean is_ready = video != null;

	    Logger.info(tag + "isVideoAvailable video " + adType + " isVideoAd " + video.isVideoAd() + " is "
		    + (is_ready ? "" : "NOT ") + "ready...");
	    return is_ready;
	} catch (Exception e) {
	    Logger.error(tag + "isVideoAvailable exception: " + e.getMessage());
	}
	return false;
    }

    private void removeVideo(final String placement) {
	activity.runOnUiThread(new Runnable() {
	    public void run() {
		Logger.verbose(tag + "removeVideo " + placement);
		AppLovinAd video = m_videos.get(placement);
		if (null != video) {
		    Logger.verbose(tag + "destroy AppLovinAd");
		    m_videos.remove(placement);
		}
	    }
	});
    }

    @Override
    public void onDestroy() {
	Logger.verbose(tag + "onDestroy");
    }

    /**
     * Returning from the ad activity also ends the show. reflectUserInteraction does nothing here
     * if adHidden already closed it.
     */
    @Override
    public void onResume() {
	Logger.verbose(tag + "onResume");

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
	activity.runOnUiThread(new Runnable() {
	    public void run() {
		try {
		    if (m_videos == null) {
			Logger.error(tag + "deinit called but init is not called or somethings goes wrong with m_videos...");
			return;
		    }

		    Logger.verbose(tag + "deinit. videos count: " + m_videos.size());

		    Iterator it = m_videos.entrySet().iterator();
		    while (it.hasNext()) {
			String placement = (String) ((Map.Entry) it.next()).getKey();
			Logger.verbose(tag + "remove video for placement: " + placement);
		    }
		    m_videos.clear();
		} catch (Exception e) {
		    Logger.error(tag + "deinit exception: " + e.getMessage());
		}
	    }
	});
    }
}
