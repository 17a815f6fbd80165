/*
 * Checks, under Robolectric, how the game turns scheduled local notifications and Firebase push
 * messages into system notifications, and how tapping one hands its custom data to the engine. The
 * helpers read the shadow alarm and notification managers, build a fresh FcmListenerService and
 * RemoteMessage for each push, and drive the activity through pause, stop, new intent, restart and
 * resume via the inherited host controller. Engine effects are checked as recorded call strings
 * through calls(...). Work the engine would start runs on the game thread through onGameThread.
 * Other tests cover alarm cancellation on a fresh start, token hand-off to the engine and
 * Helpshift, and a one-time install referrer.
 */
package com.ralvanex.acountry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.Core;

import engine.Engine;

import host.GameHost;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class NotificationsTest extends GameTest
{
    /**
     * One schedule entry: the text, a delay of 3600 seconds (the first test expects the alarm 3600
     * * 1000 ms ahead), a bage_count and a custom_data list. Its single object comes back to the
     * engine as the pair event=harvest.
     */
    private static final String SCHEDULE = "[{\"text\":\"Crops are ready\",\"time\":3600,\"bage_count\":1,"
            + "\"custom_data\":[{\"event\":\"harvest\"}]}]";

    private static Context app()
    {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowAlarmManager alarms()
    {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private static List<Notification> shown()
    {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static FcmListenerService fcm()
    {
        // Builds and creates a new service on every call, so each push goes through a newly
        // created listener.
        return Robolectric.buildService(FcmListenerService.class).create().get();
    }

    private static RemoteMessage push(String... keysAndValues)
    {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm");
        // keysAndValues must hold an even number of strings: each key at an even index, with its
        // value right after it.
        for (int i = 0; i < keysAndValues.length; i += 2)
            builder.addData(keysAndValues[i], keysAndValues[i + 1]);
        return builder.build();
    }

    private void schedule(String request)
    {
        // The request runs on the game thread, where the engine itself would call schedule.
        onGameThread(() -> host.game().getLocalNotificationsMgr().schedule(request));
    }

    /** The player switches to another app: the game is paused and stopped. */
    private void leaveGame()
    {
        // Pause and then stop put the game in the background. Notifications and pushes are only
        // shown there, and a push received while the game is in front shows nothing.
        host.controller.pause().stop();
        assertTrue(GameHost.waitFor(() -> host.game().isPaused()));
    }

    /** The player taps the notification: it reaches the running (singleTop) ACountry, which comes to the front. */
    private void open(Notification notification)
    {
        // The count is taken first so that the wait below notices the new start and not the ones
        // recorded earlier.
        int starts = calls("nativeOnStart(").size();
        // The notification's saved intent goes to the existing activity as a new intent, then
        // restart and resume bring that activity back to the front.
        host.controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent()).restart().resume();
        assertTrue(GameHost.waitFor(() -> calls("nativeOnStart(").size() > starts));
        // Lets follow-up engine calls, such as the custom data, arrive before the caller counts
        // them.
        GameHost.run(100);
    }

    @Test
    public void localNotificationFiresAndOpensWithCustomDataOnce() throws JSONException
    {
        // Read before scheduling; the 5000 ms tolerance below covers the time between this read
        // and the alarm being set.
        long now = System.currentTimeMillis();
        schedule(SCHEDULE);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(now + 3600 * 1000, alarm.getTriggerAtMs(), 5000);

        leaveGame();
        // Firing the alarm while the game is stopped must post exactly one notification, with the
        // game title ACity and the scheduled text.
        alarms().fireAlarm(alarm);
        GameHost.run(50);
        assertEquals(1, shown().size());
        Notification notification = shown().get(0);
        assertEquals("ACity", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Crops are ready", notification.extras.getString(Notification.EXTRA_TEXT));

        open(notification);
        List<String> sent = calls("nativeSetNotificationCustomData(");
        assertEquals(1, sent.size());
        // The trailing flag of nativeSetNotificationCustomData is false for a local notification;
        // the push test expects true.
        assertTrue(sent.get(0), sent.get(0).endsWith(", false)"));
        assertEquals(new HashSet<String>(Arrays.asList("event=harvest")), customData(sent.get(0)));

        // Returning by a plain restart, without the notification's intent, must not send the data
        // again. The starts are the first launch, the open and this return, so waiting for three
        // leaves the custom-data count at one.
        leaveGame();
        host.controller.restart().resume();
        assertTrue(GameHost.waitFor(() -> calls("nativeOnStart(").size() == 3));
        assertEquals(1, calls("nativeSetNotificationCustomData(").size());
    }

    @Test
    public void gameStartCancelsAlarmsOfEarlierRun()
    {
        // Replacing the closing "]}]" appends a second entry (7200 s, empty custom_data), so two
        // alarms are set.
        schedule(SCHEDULE.replace("]}]", "]},{\"text\":\"Later\",\"time\":7200,\"custom_data\":[]}]"));
        assertEquals(2, alarms().getScheduledAlarms().size());
        // Ends this run, empties the recorded calls and starts a new host; that start must cancel
        // both alarms the earlier run left.
        host.finish();
        Engine.clear();
        host = GameHost.start();
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void pushShownOnlyWhileGameNotInFrontAndOpensWithItsData() throws JSONException
    {
        // The game is still in front here, so this push must not produce a notification.
        fcm().onMessageReceived(push("title", "Gift", "message", "A friend sent you a gift", "type", "gift"));
        GameHost.run(50);
        assertEquals(0, shown().size());

        leaveGame();
        fcm().onMessageReceived(push("title", "Gift", "message", "A friend sent you a gift", "type", "gift"));
        assertEquals(1, shown().size());
        Notification notification = shown().get(0);
        assertEquals("Gift", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A friend sent you a gift", notification.extras.getString(Notification.EXTRA_TEXT));
        // No sound key was sent, so the default sound is set; pushPayloadRules shows that
        // sound=false leaves it off.
        assertTrue((notification.defaults & Notification.DEFAULT_SOUND) != 0);

        open(notification);
        List<String> sent = calls("nativeSetNotificationCustomData(");
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).endsWith(", true)"));
        // The title and the message come back as one pair, title=message, and every other key
        // keeps its own value. No separate title or message entries are sent.
        assertEquals(new HashSet<String>(Arrays.asList("Gift=A friend sent you a gift", "type=gift")), customData(sent.get(0)));
    }

    /** The key=value pairs of a nativeSetNotificationCustomData call, in whatever order they were sent. */
    private static Set<String> customData(String call) throws JSONException
    {
        // Takes the text between the first '(' and the last ", ", which is the JSON argument
        // before the trailing flag, and reads its data array. For example,
        // nativeSetNotificationCustomData({"data":[{"key":"event","value":"harvest"}]}, false)
        // gives {event=harvest}.
        JSONArray data = new JSONObject(call.substring(call.indexOf('(') + 1, call.lastIndexOf(", "))).getJSONArray("data");
        Set<String> pairs = new HashSet<String>();
        for (int i = 0; i < data.length(); i++)
            pairs.add(data.getJSONObject(i).getString("key") + "=" + data.getJSONObject(i).getString("value"));
        return pairs;
    }

    @Test
    public void pushPayloadRules()
    {
        // A push with a title but no message shows nothing. An empty title falls back to ACity,
        // and sound=false leaves DEFAULT_SOUND unset. With origin helpshift, the sent title and
        // message are replaced by fixed support strings.
        leaveGame();
        fcm().onMessageReceived(push("title", "Gift", "sound", "false"));
        assertEquals(0, shown().size());

        fcm().onMessageReceived(push("title", "", "message", "Hi", "sound", "false"));
        Notification notification = shown().get(0);
        assertEquals("ACity", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0, notification.defaults & Notification.DEFAULT_SOUND);

        fcm().onMessageReceived(push("origin", "helpshift", "title", "x", "message", "y"));
        notification = shown().get(0);
        assertEquals("Support", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You have new message(s)...", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void newTokenReachesEngineAndHelpshift()
    {
        // Helpshift's call log is read by position, so only the calls that onNewToken adds are
        // checked.
        int before = Core.callsForTest().size();
        fcm().onNewToken("token-42");
        // The token reaches the engine unchanged, as the registration id.
        assertTrue(GameHost.waitForCall("nativeGCMSetRegistrationId(token-42)"));
        List<Object[]> helpshift = Core.callsForTest().subList(before, Core.callsForTest().size());
        assertEquals(1, helpshift.size());
        assertArrayEquals(new Object[] {"registerDeviceToken", "token-42"}, helpshift.get(0));
    }

    @Test
    public void installReferrerReadOnceAsPairs()
    {
        // The referrer extra is URL-encoded. The game splits it into pairs joined by ';', decoding
        // once, so %2B comes out as a literal '+' in the value.
        app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app().getPackageName())
                .putExtra("referrer", "utm_source%3Dstore%26utm_campaign%3Dspring%2B2024"));
        GameHost.run(50);
        String[] result = new String[2];
        // Both reads run in one game-thread task. The second one returns "", so the referrer is
        // handed out only once.
        onGameThread(() -> {
            result[0] = host.game().getPlatformUI().getInstallReferrer();
            result[1] = host.game().getPlatformUI().getInstallReferrer();
        });
        // Compared as sets, so the order of the ';'-separated pairs is not asserted.
        assertEquals(new HashSet<String>(Arrays.asList("utm_source=store", "utm_campaign=spring+2024")),
                new HashSet<String>(Arrays.asList(result[0].split(";"))));
        assertEquals("", result[1]);
    }
}
