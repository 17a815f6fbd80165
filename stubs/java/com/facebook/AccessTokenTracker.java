// Stand-in for the Facebook SDK (com.facebook): only the members this project calls.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {
    private static final List<AccessTokenTracker> tracking = new ArrayList<>();

    public AccessTokenTracker() {
        synchronized (tracking) {
            tracking.add(this);
        }
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void stopTracking() {
        synchronized (tracking) {
            tracking.remove(this);
        }
    }

    /** Delivered later on the main thread, as the SDK's local broadcast is. */
    static void notifyChanged(final AccessToken oldToken, final AccessToken newToken) {
        new Handler(Looper.getMainLooper()).post(() -> {
            List<AccessTokenTracker> copy;
            synchronized (tracking) {
                copy = new ArrayList<>(tracking);
            }
            for (AccessTokenTracker tracker : copy) {
                tracker.onCurrentAccessTokenChanged(oldToken, newToken);
            }
        });
    }
}
