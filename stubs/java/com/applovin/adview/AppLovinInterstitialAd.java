// Stand-in for the AppLovin SDK (com.applovin): only the members this project calls.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAd {
    private static boolean sCloseEarly = false;

    /** Test hook: true makes later shows close before the end (not fully watched). */
    public static void setTestCloseEarly(boolean closeEarly) {
        sCloseEarly = closeEarly;
    }

    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
        return new Dialog();
    }

    /** Plays an ad on the main looper: displayed, playback began, playback ended, hidden. */
    private static class Dialog implements AppLovinInterstitialAdDialog {
        private AppLovinAdVideoPlaybackListener playbackListener;
        private AppLovinAdDisplayListener displayListener;

        @Override
        public void setAdClickListener(AppLovinAdClickListener listener) {
            // the stand-in ad is never clicked
        }

        @Override
        public void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener listener) {
            playbackListener = listener;
        }

        @Override
        public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
            displayListener = listener;
        }

        @Override
        public void showAndRender(final AppLovinAd ad) {
            if (ad == null) {
                throw new IllegalArgumentException("No ad to show");
            }
            final boolean closeEarly = sCloseEarly;
            // All four callbacks run back to back in one main-thread task with nothing shown,
            // while the SDK spreads them over the real playback.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (displayListener != null) {
                        displayListener.adDisplayed(ad);
                    }
                    if (playbackListener != null) {
                        playbackListener.videoPlaybackBegan(ad);
                        // Percent viewed is fixed at 30 or 100 here; the SDK reports how much of
                        // the video was really watched.
                        playbackListener.videoPlaybackEnded(ad, closeEarly ? 30.0 : 100.0, !closeEarly);
                    }
                    if (displayListener != null) {
                        displayListener.adHidden(ad);
                    }
                }
            });
        }
    }
}
