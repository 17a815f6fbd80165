// Stand-in for the Facebook SDK (com.facebook): only the members this project calls.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.LocalGraph;
import com.facebook.Profile;

import java.util.Collection;
import java.util.Collections;

/**
 * The login dialog is answered in process by the local user, who grants what is asked: the new
 * token becomes current, the profile is fetched and the registered callback gets onSuccess on the
 * main thread, in the SDK's order.
 */
public class LoginManager {
    private static LoginManager instance;
    private volatile FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    /** Renews data access for what the current token already holds. */
    public void reauthorizeDataAccess(Activity activity) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        logIn(token != null ? token.getPermissions() : Collections.<String>emptySet());
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.fetchProfileForCurrentAccessToken();
    }

    private void logIn(Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AccessToken token = LocalGraph.authorize(permissions);
            AccessToken.setCurrentAccessToken(token);
            Profile.fetchProfileForCurrentAccessToken();
            FacebookCallback<LoginResult> cb = callback;
            if (cb != null) {
                cb.onSuccess(new LoginResult(token));
            }
        });
    }
}
