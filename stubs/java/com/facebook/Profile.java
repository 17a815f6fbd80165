// Stand-in for the Facebook SDK (com.facebook): only the members this project calls.
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

public final class Profile {
    private static Profile current;

    private final String id;
    private final String name;

    private Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** Asks the graph for "me" with the current token; no token clears the profile. */
    public static void fetchProfileForCurrentAccessToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            setCurrent(null);
            return;
        }
        Bundle params = new Bundle();
        // Only id and name are asked for and kept, fewer fields than the SDK's Profile holds.
        params.putString("fields", "id,name");
        new GraphRequest(token, "me", params, HttpMethod.GET, response -> {
            JSONObject me = response.getJSONObject();
            if (response.getError() == null && me != null) {
                setCurrent(new Profile(me.optString("id"), me.optString("name")));
            }
        }).executeAsync();
    }

    private static void setCurrent(Profile profile) {
        Profile old;
        synchronized (Profile.class) {
            old = current;
            current = profile;
        }
        if (old != profile) {
            ProfileTracker.notifyChanged(old, profile);
        }
    }

    @Override
    public String toString() {
        return "{Profile id:" + id + " name:" + name + "}";
    }
}
