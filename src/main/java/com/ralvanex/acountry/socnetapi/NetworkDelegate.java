package com.ralvanex.acountry.socnetapi;

import android.app.Activity;

/**
 * Base of the sign-in delegates that live as long as the game activity.
 */
public class NetworkDelegate {
    /**
     * Receives the outcome of one login.
     */
    public interface LoginListener {
        void onComplete();

        void onError(int errorCode);
    }

    protected Activity activity;

    public NetworkDelegate(Activity activity) {
        this.activity = activity;
    }
}
