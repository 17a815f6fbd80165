// Stand-in for the Facebook SDK (com.facebook): only the members this project calls.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public abstract class ProfileTracker {
    private static final List<ProfileTracker> tracking = new ArrayList<>();

    public ProfileTracker() {
        synchronized (tracking) {
            tracking.add(this);
        }
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void stopTracking() {
        synchronized (tracking) {
            tracking.remove(this);
        }
    }

    /** Delivered later on the main thread, as the SDK's local broadcast is. */
    static void notifyChanged(final Profile oldProfile, final Profile newProfile) {
        new Handler(Looper.getMainLooper()).post(() -> {
            List<ProfileTracker> copy;
            synchronized (tracking) {
                copy = new ArrayList<>(tracking);
            }
            for (ProfileTracker tracker : copy) {
                tracker.onCurrentProfileChanged(oldProfile, newProfile);
            }
        });
    }
}
