// Stand-in for the AppLovin SDK (com.applovin): only the members this project calls.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public class AppLovinAdService {
    private static long sNextAdId = 1;

    AppLovinAdService() {
    }

    /** Answers on the main looper: a video ad once the SDK is initialized, else error -1. */
    public void loadNextAdForAdToken(String adToken, final AppLovinAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!AppLovinSdk.sInitialized) {
                    listener.failedToReceiveAd(-1);
                    return;
                }
                final long id = sNextAdId++;
                listener.adReceived(new AppLovinAd() {
                    @Override
                    public long getAdIdNumber() {
                        return id;
                    }

                    @Override
                    public boolean isVideoAd() {
                        return true;
                    }
                });
            }
        });
    }
}
