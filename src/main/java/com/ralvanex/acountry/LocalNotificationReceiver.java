/*
 * Reads the text, title, badge and sound flag from the alarm intent and passes them to
 * ACountryBase.generateNotification. The badge number is only logged here.
 */
package com.ralvanex.acountry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Receives the alarms LocalNotifications sets and shows them in the status bar.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

    @Override
    @SuppressWarnings("unchecked")
    public void onReceive(Context context, Intent intent) {
        // A null intent shows nothing.
        if (intent == null) {
            return;
        }

        String body = intent.getStringExtra(Globals.LOCAL_NOTIFY_TEXT_TAG);
        // LocalNotifications puts the title under the time tag.
        String title = intent.getStringExtra(Globals.LOCAL_NOTIFY_TIME_TAG);
        // Missing extras default to badge 0 and sound off.
        int badge = intent.getIntExtra(Globals.LOCAL_NOTIFY_BADGE_NUM_TAG, 0);
        boolean soundOn = intent.getBooleanExtra(Globals.LOCAL_NOTIFY_SOUND_ON, false);

        HashMap<String, String> customData = new HashMap<String, String>();
        Serializable extra = intent.getSerializableExtra(Globals.LOCAL_NOTIFY_CUSTOM_DATA);
        // A missing custom data extra, or one that is not a HashMap, leaves the empty map, so
        // generateNotification never receives null custom data.
        if (extra instanceof HashMap) {
            customData = (HashMap<String, String>) extra;
        }

        Logger.info("[LOCAL NOTIFICATIONS] received: " + title + " / " + body + " badge: " + badge);

        ACountryBase.generateNotification(context, title, body, null, customData, false, soundOn);
    }
}
