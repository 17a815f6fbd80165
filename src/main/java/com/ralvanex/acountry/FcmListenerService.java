/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed token is passed to the running game and
 * activity when they exist. An incoming data message becomes a local notification only when the
 * game is not in the foreground. onMessageReceived takes the title and text from the payload (or
 * fixed support text for one origin) and builds a map keyed by the title, plus optional type and
 * ticket id. It hands that map to ACountry.generateNotification together with a sound flag that
 * combines the payload with a stored setting.
 */
package com.ralvanex.acountry;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

public class FcmListenerService extends FirebaseMessagingService
{
    /**
     * The token goes to the engine and to Helpshift.
     */
    @Override
    public void onNewToken(String token) {
        Logger.info("[FcmListenerService] refreshed token: " + token);
        // Each receiver is null-checked, so a token that arrives while the game or the activity
        // does not exist is only logged for that receiver.
        GameMain gameMain = GameMain.instance();
        if (gameMain != null)
            gameMain.setGCMRegistrationId(token);
        ACountryBase country = ACountryBase.getThis();
        if (country != null)
            country.setFCMTokenForHelpshift(token);
        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        Map<String, String> data = message.getData();
        // Only null is rejected; an empty map continues and ends in the missing-title branch at
        // the bottom.
        if (data == null)
        {
            Logger.error("[FcmListenerService] data is empty");
            return;
        }

        GameMain gameMain = GameMain.instance();
        // A live, unpaused game suppresses the notification unless ACountry.isHSOpened() is true;
        // with no GameMain instance, processing always continues.
        if (gameMain != null && (!gameMain.isPaused() || ACountry.isHSOpened()))
        {
            Logger.debug("[FcmListenerService] Don't show notification cause app is running");
            return;
        }

        Logger.info("[FcmListenerService] onMessageReceived");

        String title;
        String from = "";
        String messageText;
        String type = data.get("type");
        String origin = data.get("origin");
        String helpdesk_ticket_id = data.get("helpdesk_ticket_id");
        boolean PushSound = true;

        // Messages from the help-desk origin ignore any title and message in the payload and use
        // fixed English text.
        if (origin != null && origin.equals("helpshift"))
        {
            messageText = "You have new message(s)...";
            title = "Support";
        }
        else
        {
            title = data.get("title");
            messageText = data.get("message");
        }

        String sound = data.get("sound");
        // Boolean.parseBoolean is true only for "true" in any case, so any other value, such as
        // "1", turns sound off; a missing key keeps the default of true.
        if (sound != null)
            PushSound = Boolean.parseBoolean(sound);

        from = data.get("af");

        // An empty title is replaced by the application label; if that lookup throws, the title
        // stays empty and the notification still goes out.
        if (title != null && title.equals(""))
        {
            String buf_title = "";
            try {
                buf_title = FcmListenerService.this.getString(FcmListenerService.this.getApplicationInfo().labelRes);
            } catch(Exception e) {
                buf_title = title;
            }
            title = buf_title;
        }

        if (title != null && messageText != null)
        {
            Logger.info("[FcmListenerService] title: " + title);
            Logger.info("[FcmListenerService] message: " + messageText);

            HashMap<String, String> buff_map = new HashMap<String, String>();
            // key - title, value - text
            buff_map.put(title, messageText);

            if (type != null)
            {
                Logger.info("[FcmListenerService] type: " + type);
                buff_map.put("type", type);
            }

            if (helpdesk_ticket_id != null)
            {
                Logger.info("[FcmListenerService] helpdesk_ticket_id: " + helpdesk_ticket_id);
                buff_map.put("helpdesk_ticket_id", helpdesk_ticket_id);
            }

            Preferences preferences = new Preferences(FcmListenerService.this);

            preferences.init();

            // The last argument is true only when the payload did not disable sound and the stored
            // setting equals 1; a missing setting uses the default constant.
            boolean silent_push_mode = preferences.getInt(Globals.APPLICATION_SETTINGS_KEY, Globals.APPLICATION_SETTINGS_SILENT_PUSH_MODE_KEY, Globals.APPLICATION_SETTINGS_SILENT_PUSH_MODE_DEFAULT_VALUE) == 1;
            ACountry.generateNotification(FcmListenerService.this, title, messageText, from, buff_map, true, PushSound && silent_push_mode);
        }
        else
        {
            // Reached when the payload lacks a title or a message; help-desk messages never get
            // here because both are fixed for them.
            Logger.info("[FcmListenerService] onMessage: data is null");
        }
    }
}
