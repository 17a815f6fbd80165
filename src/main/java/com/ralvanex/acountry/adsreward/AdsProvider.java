/*
 * Base for rewarded-ad network providers. Subclasses implement init, load, show and
 * isVideoAvailable, and report results back through the methods here. Each of those methods posts
 * a call to a native method onto the game thread via the activity. The class tracks the placement
 * currently on screen in m_in_show_placement, which beforeShow sets and afterShow clears, and
 * reflectUserInteraction turns the end of a show into an ordered series of native events. Nested
 * constant holders give the codes passed to native code.
 */
package com.ralvanex.acountry.adsreward;

import android.content.Intent;

import com.ralvanex.acountry.ACountryBase;
import com.ralvanex.acountry.GameMain;
import com.ralvanex.acountry.Logger;

public abstract class AdsProvider {
    private final String tag = "[AdsProvider] ";
    protected ACountryBase activity;
    protected AdsFactory factory;
    /**
     * Provider code from Type, sent with each ad video event so native code can tell which network
     * raised it. Subclasses set it in their constructors.
     */
    protected int m_type;
    /**
     * An empty string means no ad is being shown, and reflectUserInteraction relies on this to act
     * only once per show.
     */
    protected String m_in_show_placement = "";

    AdsProvider(ACountryBase _activity, AdsFactory _factory) {
	activity = _activity;
	factory = _factory;
    }

    public void deinit() {
    }

    public abstract void init(String adType);

    public abstract void load(String adType, boolean no_cap_limit);

    public abstract void show(String adType, String placement);

    public abstract boolean isVideoAvailable(String adType);

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onDestroy() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * Returns null when no GameMain exists and an empty string when no init keys are configured.
     * Otherwise it returns the first space-separated token, so keys "abc def" yield "abc".
     */
    public static String getInitKey(String key) {
	GameMain game_main = GameMain.instance();
	if (game_main == null) {
	    return null;
	}
	String keys = game_main.getAdvestingKeys(key, "init");

	if (0 != keys.length()) {
	    String[] av_key = keys.split(" ");
	    return av_key[0];	    
	}
	return "";
    }

    public abstract class Type {
	public final static int sqc_ads_provider_type_unknown = -1;
	public final static int sqc_ads_provider_type_facebook_audience = 0;
	public final static int sqc_ads_provider_type_iron_source = 1;
	public final static int sqc_ads_provider_type_unity_ads = 2;
	public final static int sqc_ads_provider_type_applovin = 3;
	public final static int sqc_ads_provider_type_tapjoy = 4;
	public final static int sqc_ads_provider_type_admob = 5;
    }

    public abstract class Error {
	public final static int video_skipped = 0;
	public final static int load_error = 1;
	public final static int show_error = 2;
	public final static int init_error = 3;
	public final static int validation_error = 4;
    }

    public abstract class Event {
	public final static String on_video_opened = "on_video_opened";
	public final static String on_video_finished = "on_video_finished";
	public final static String on_video_closed = "on_video_closed";
	public final static String on_video_skipped = "on_video_skipped";
	public final static String on_video_clicked = "on_video_clicked";
	public final static String on_provider_status_ok = "on_provider_status_ok";
	public final static String on_provider_status_pending = "on_provider_status_pending";
	public final static String on_provider_status_error = "on_provider_status_error";
    }

    public abstract class VideoStatus {
	public final static int sqc_ads_video_status_loading = 0;
	public final static int sqc_ads_video_status_loaded = 1;
	public final static int sqc_ads_video_status_error = 2;
	public final static int sqc_ads_video_status_unknown = -1;
    }

    public abstract class Status {
	public final static int ok = 0;
	public final static int error = 1;
	public final static int pending = 2;
    }

    /**
     * Records the placement first, then asks the game thread to keep running while the ad covers
     * the app.
     */
    public void beforeShow(String placement) {
	m_in_show_placement = placement;
	activity.runOnGameThread(new Runnable() {
	    public void run() {
		activity.setKeepAlive(true);
	    }
	});
    }

    /**
     * Clears the placement at once on the calling thread, so a later reflectUserInteraction call
     * for the same show sees it empty and does nothing. Only the keep-alive reset is posted.
     */
    public void afterShow() {
	m_in_show_placement = "";
	activity.runOnGameThread(new Runnable() {
	    public void run() {
		activity.setKeepAlive(false);
	    }
	});
    }

    public String inShowPlacement() {
	return m_in_show_placement;
    }

    public void onSuccess() {
	activity.runOnGameThread(new Runnable() {
	    public void run() {
		nativeOnSuccess();
	    }
	});
    }

    public void onError() {
	activity.runOnGameThread(new Runnable() {
	    public void run() {
		nativeOnError();
	    }
	});
    }

    public void onVideoSkipped() {
	activity.runOnGameThread(new Runnable() {
	    public void run() {
		nativeOnVideoSkipped();
	    }
	});
    }

    public void onAdVideoEvent(String evt) {
	// Copies m_type at call time, so the posted runnable sends the provider code as it was when
	// the event was raised.
	int val = m_type;

	activity.runOnGameThread(new Runnable() {
	    public void run() {
		nativeOnAdVideoEvent(evt, val);
	    }
	});
    }

    public void setErrors(int code, String message) {
	activity.runOnGameThread(new Runnable() {
	    public void run() {
		nativeSetErrors(code, message);
	    }
	});
    }

    public void setAdsVideoStatus(String adtype, int status) {
	activity.runOnGameThread(new Runnable() {
	    public void run() {
		nativeSetAdsVideoStatus(adtype, status);
	    }
	});
    }

    /**
     * Calls native code directly on the caller's thread. A null or empty result and any exception
     * all become an empty string, so callers never get null.
     */
    public String getCooldownEventId(String key) {
	try {
	    String result = nativeGetCooldownEventId(key);
	    if (null == result || 0 == result.length()) {
		return "";
	    }
	    return result;
	} catch (Exception e) {
	    Logger.error("[AdsProvider] exception: " + e.getMessage());
	}
	return "";
    }

    /**
     * Acts only while a placement is recorded, and afterShow clears it first. A close reported
     * twice, such as from a hide callback and then a resume, is therefore handled once. Events
     * reach the game thread in call order: closed first. If the reward was earned, finished and
     * success follow; otherwise a video_skipped error, the skipped event and the skipped callback
     * follow.
     */
    public void reflectUserInteraction(String provider, boolean user_earn_reward) {
	String placement = inShowPlacement();
	if (!placement.isEmpty()) {
	    Logger.verbose(provider + "reflectUserInteraction " + placement + " user_earned_reward " + user_earn_reward);
	    afterShow();
	    onAdVideoEvent(AdsProvider.Event.on_video_closed);
	    if (user_earn_reward) {
		onAdVideoEvent(AdsProvider.Event.on_video_finished);
		onSuccess();
	    } else {
		setErrors(AdsProvider.Error.video_skipped, "skipped");
		onAdVideoEvent(AdsProvider.Event.on_video_skipped);
		onVideoSkipped();
	    }
	}
    }
    
    
	/**
	 * In the code here, each of these is called from a runnable posted to the game thread. The
	 * exception is nativeGetCooldownEventId, which getCooldownEventId calls directly.
	 */
	public native void nativeOnSuccess();

	public native void nativeOnError();

	public native void nativeOnAdVideoEvent(String rewards, int type);

	public native void nativeOnVideoSkipped();

	public native void nativeSetErrors(int code, String message);

	public native void nativeSetAdsVideoStatus(String adtype, int status);

	public native String nativeGetCooldownEventId(String key);
    
}
