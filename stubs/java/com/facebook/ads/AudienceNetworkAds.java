// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): only the members this project calls.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AudienceNetworkAds {
    static boolean sInitialized = false;
    static boolean sCloseEarly = false;

    /** Test hook: true makes later shows close before the end (no reward). */
    public static void setTestCloseEarly(boolean closeEarly) {
        sCloseEarly = closeEarly;
    }

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public static class InitResult {
        private final boolean success;

        InitResult(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    public static boolean isInitialized(Context context) {
        return sInitialized;
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    public static class InitSettingsBuilder {
        private InitListener listener;

        public InitSettingsBuilder withInitListener(InitListener listener) {
            this.listener = listener;
            return this;
        }

        public void initialize() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Initialization always succeeds here, one main-looper post later, so
                    // isSuccess() is always true, whereas the real SDK can report a failed init.
                    sInitialized = true;
                    if (listener != null) {
                        listener.onInitialized(new InitResult(sInitialized));
                    }
                }
            });
        }
    }
}
