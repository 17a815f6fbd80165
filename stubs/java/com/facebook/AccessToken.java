// Stand-in for the Facebook SDK (com.facebook): only the members this project calls.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

public final class AccessToken {
    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }

    private static volatile AccessToken current;

    final String token;
    final String applicationId;
    final String userId;
    private final Set<String> permissions;
    private final Date expires;
    private final Date dataAccessExpiration;

    AccessToken(String token, String applicationId, String userId, Set<String> permissions, Date expires, Date dataAccessExpiration) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
        // A null set throws here, where the SDK stores an empty set; the set is wrapped as a view,
        // not copied as the SDK does.
        this.permissions = Collections.unmodifiableSet(permissions);
        this.expires = expires;
        this.dataAccessExpiration = dataAccessExpiration;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old;
        synchronized (AccessToken.class) {
            old = current;
            current = accessToken;
        }
        // Tokens are compared by identity here, so an equal but separate token still notifies
        // trackers; the SDK compares with equals and also saves the token to its cache.
        if (old != accessToken) {
            AccessTokenTracker.notifyChanged(old, accessToken);
        }
    }

    /** Reads the grants again from the graph and extends the token, as the SDK's refresh does. */
    public static void refreshCurrentAccessTokenAsync(final AccessTokenRefreshCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AccessToken old = current;
            if (old == null) {
                if (callback != null) {
                    callback.OnTokenRefreshFailed(new FacebookException("No current access token to refresh"));
                }
                return;
            }
            AccessToken refreshed = LocalGraph.refresh(old);
            setCurrentAccessToken(refreshed);
            if (callback != null) {
                callback.OnTokenRefreshed(refreshed);
            }
        });
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    public boolean isDataAccessExpired() {
        return new Date().after(dataAccessExpiration);
    }

    @Override
    public String toString() {
        String shown = FacebookSdk.isLoggingBehaviorEnabled(LoggingBehavior.INCLUDE_ACCESS_TOKENS) ? token : "ACCESS_TOKEN_REMOVED";
        return "{AccessToken token:" + shown + " permissions:" + permissions + "}";
    }
}
