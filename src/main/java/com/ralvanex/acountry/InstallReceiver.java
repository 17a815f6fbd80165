/*
 * Keeps referrer parameters in a private SharedPreferences file. onReceive decodes the broadcast,
 * splits it and stores the pairs. retrieveReferralParams copies the stored strings into a new map,
 * and clearReferralParams empties the file. All three reach the file through prefs, so a read
 * after a clear returns an empty map.
 */
package com.ralvanex.acountry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the parameters of the store's INSTALL_REFERRER broadcast ("k=v&k2=v2", URL-encoded) until
 * the game reads and clears them.
 */
public class InstallReceiver extends BroadcastReceiver {
    private static final String PREFS_NAME = "install_referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = (intent != null) ? intent.getStringExtra("referrer") : null;
        Logger.info("[InstallReceiver] referrer: " + referrer);
        if (referrer == null || referrer.length() == 0) {
            return;
        }

        // If decoding fails, the raw referrer is still split and stored as it was received.
        try {
            referrer = URLDecoder.decode(referrer, "UTF-8");
        } catch (Exception e) {
            Logger.error("[InstallReceiver] decode failed: " + e.getMessage());
        }

        // A new referrer replaces the old one.
        SharedPreferences.Editor editor = prefs(context).edit().clear();
        for (String pair : referrer.split("&")) {
            int eq = pair.indexOf('=');
            // Requiring eq > 0 skips pairs with no '=' or with an empty key: "utm_source=play&x"
            // stores only utm_source=play. The split is at the first '=', so "a=b=c" stores key a
            // with value "b=c". A repeated key keeps its last value.
            if (eq > 0) {
                editor.putString(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        editor.commit();
    }

    public static Map<String, String> retrieveReferralParams(Context context) {
        HashMap<String, String> params = new HashMap<String, String>();
        for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
            if (entry.getValue() instanceof String) {
                params.put(entry.getKey(), (String) entry.getValue());
            }
        }
        return params;
    }

    public static void clearReferralParams(Context context) {
        prefs(context).edit().clear().commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
