/*
 * Checks, in a started game, how analytics events are mapped for AppsFlyer, Facebook and Fabric
 * Answers. It also checks when Fabric crash reporting starts, where uncaught exceptions go, and
 * how Helpshift is installed and driven from the platform UI. The SDK classes record their calls
 * in lists, such as callsForTest and getSentEvents. Each test notes a list's size first and reads
 * only the entries added after it, using since. Static SDK state lasts for the whole JVM, so
 * swapStatic clears the Fabric singleton or the crash handler for a test, and the finally blocks
 * restore the old values.
 */
package com.ralvanex.acountry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.facebook.appevents.AppEventsLogger;
import com.helpshift.Core;
import com.helpshift.support.Support;
import com.ralvanex.acountry.advertising.Statistics;

import engine.Engine;

import host.GameHost;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Statistics, crash reporting (Fabric) and customer support (Helpshift) in a started game. */
public class StatisticsTest extends GameTest
{
    /**
     * Helpshift's call count before the game starts, so the init and install calls made during
     * start-up can be picked out.
     */
    private int helpshiftCallsBeforeStart;

    @Before
    @Override
    public void startGame()
    {
        // This must be read before super.startGame, since that call makes the Helpshift calls.
        helpshiftCallsBeforeStart = Core.callsForTest().size();
        super.startGame();
    }

    @Test
    public void statisticsReachAppsFlyerFacebookAndFabricWithMappedNames() throws Exception
    {
        // Clearing the singleton lets the framework restart below start Fabric anew and record it.
        Object fabric = swapStatic(Fabric.class, "singleton", null);
        int af = AppsFlyerLib.callsForTest().size();
        int fb = AppEventsLogger.getSentEvents().size();
        int fa = Fabric.callsForTest().size();
        Statistics stats = host.game().getStatisticsAdapter();
        try
        {
            // No consent at the start: Fabric starts when the engine restarts the framework.
            onGameThread(() -> host.game().onRestartFramework());
            onGameThread(() -> {
                stats.init("secret", "key", false, 42, false);
                // The progress/level_up event with user_level 12 becomes af_level_0012_achieved,
                // with the level padded to four digits. It also becomes fb_mobile_level_achieved
                // with fb_level 12, and Answers LevelUp with ui_level 12.
                stats.sendCustomEvent("progress", params("subtype_1", "progress", "subtype_2", "level_up",
                        "event", "level_12", "user_level", "12", "user_id", "42"));
                // No subtype_2: AppsFlyer maps it through the event name.
                stats.sendCustomEvent("tutorial", params("subtype_1", "tutorial", "event", "finish", "user_id", "42"));
                // No subtypes at all: AppsFlyer maps the bare event name.
                stats.sendCustomEvent("daily", params("event", "login", "user_id", "42"));
                stats.sendRevenueTracking("gold_pack", params("price", "199", "product_id", "gold_pack"));
                // The two revenue calls account for af_first_purchase and af_purchase. The fifth
                // AppsFlyer event carries the amount, currency and user id, plus the signature
                // inside the transaction JSON as its receipt id.
                stats.sendRevenueTrackingEx("gold_pack", params("transaction", "{\"signedData_signature\":\"SIG\"}",
                        "first_payment", "true", "currency", "USD", "amount", "1.99", "user_id", "42"));
                // Fabric gets the user_id parameter, 43, as the user identifier, not the first
                // argument.
                stats.sendUserInfo("42", params("user_id", "43"));
            });

            List<Object[]> tracked = since(AppsFlyerLib.callsForTest(), af);
            // Only trackEvent calls are kept, and names() reads their event names.
            tracked.removeIf(call -> !call[0].equals("trackEvent"));
            assertEquals(Arrays.asList("af_level_0012_achieved", "af_tutorial_completion", "af_login", "af_first_purchase", "af_purchase"),
                    names(tracked));
            // The tutorial event keeps only the customer user id as a parameter.
            assertEquals(Map.of("af_customer_user_id", "42"), tracked.get(1)[2]);
            assertEquals(Map.of("af_revenue", "1.99", "af_currency", "USD", "af_customer_user_id", "42",
                    "af_receipt_id", "SIG"), tracked.get(4)[2]);

            List<AppEventsLogger.Event> sent = since(AppEventsLogger.getSentEvents(), fb);
            // Activate-app events are dropped, leaving the three events these calls produce. The
            // daily login has no Facebook counterpart.
            sent.removeIf(event -> event.name.equals("fb_mobile_activate_app"));
            assertEquals(Arrays.asList("fb_mobile_level_achieved", "fb_mobile_tutorial_completion", "fb_mobile_purchase"),
                    sent.stream().map(event -> event.name).collect(Collectors.toList()));
            assertTrue(sent.stream().allMatch(event -> event.applicationId.equals("YOUR_FACEBOOK_APP_ID")));
            assertEquals("12", sent.get(0).parameters.getString("fb_level"));
            // The purchase sums 1.99, the amount from the extended revenue call.
            assertEquals(1.99, sent.get(2).valueToSum, 1e-6);
            assertEquals("gold_pack", sent.get(2).parameters.getString("fb_content_id"));

            List<Object[]> answers = since(Fabric.callsForTest(), fa);
            // The with call that started Fabric is removed. That leaves exactly four calls in
            // order, and the login gives none of them.
            answers.removeIf(call -> call[0].equals("with"));
            assertArrayEquals(new Object[] {"logCustom", "LevelUp", Map.of("ui_level", "12")}, answers.get(0));
            assertArrayEquals(new Object[] {"logCustom", "TutorFinish", Map.of()}, answers.get(1));
            assertArrayEquals(new Object[] {"logPurchase", Map.of("itemPrice", BigDecimal.valueOf(1.99), "currency", "USD",
                    "itemName", "in_app_purchase", "itemId", "gold_pack")}, answers.get(2));
            assertArrayEquals(new Object[] {"setUserIdentifier", "43"}, answers.get(3));
            assertEquals(4, answers.size());
        }
        finally
        {
            // deinit and the singleton restore undo what this test set up, even if an assertion
            // failed.
            stats.deinit();
            swapStatic(Fabric.class, "singleton", fabric);
        }
    }

    @Test
    public void fabricStartsAfterConsentWithSettingsKitsAndCrashesAreLoggedAndHandedOn() throws Exception
    {
        // Without a consent token, the start that ran before this test did not start Fabric.
        assertFalse("no Fabric without consent", host.activity().crashlitics_was_inited);
        // The settings file lives in the game's document directory and is written after the game
        // finishes, so the next start reads it.
        File settings = new File(host.game().getAppActiveDir().getDocumentDirectory(), "settings.ini");
        host.finish();
        try (FileWriter out = new FileWriter(settings))
        {
            // answers_enable 0 leaves only the Crashlytics and NDK kits, and debug_mode 1 shows up
            // as the true third argument of with.
            out.write("[fabric]\nanswers_enable = 0\ndebug_mode = 1\n");
        }
        Preferences prefs = new Preferences(RuntimeEnvironment.getApplication());
        prefs.init();
        // A stored consent token lets the next start start Fabric. The finally block blanks it
        // again.
        prefs.setString("gdpr", "token", "consent-token");
        Object fabric = swapStatic(Fabric.class, "singleton", null);
        Object handler = swapStatic(ACountryBase.class, "exceptHandler", null);
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<Throwable>();
        // The stored handler is cleared and a recording default handler is set before the new
        // start. A crash is then expected both in the engine log and handed on to this handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        int fa = Fabric.callsForTest().size();
        try
        {
            Engine.clear();
            host = GameHost.start();
            List<Object[]> started = since(Fabric.callsForTest(), fa);
            // Exactly one with call: Fabric starts once, with exactly the Crashlytics and
            // CrashlyticsNdk kits, and with debug on.
            assertEquals(1, started.size());
            assertEquals("with", started.get(0)[0]);
            assertEquals(Arrays.asList(Crashlytics.class, CrashlyticsNdk.class),
                    ((List<?>) started.get(0)[1]).stream().map(Object::getClass).collect(Collectors.toList()));
            assertEquals(true, started.get(0)[2]);

            IllegalStateException crash = new IllegalStateException("crash for test");
            Thread thread = new Thread(() -> { throw crash; }, "crashing");
            thread.start();
            // join makes the uncaught exception's handling finish before the checks read its
            // results.
            thread.join();
            assertEquals(Arrays.asList(crash), handedOn);
            // The engine log must hold the exception's message line and a stack frame from this
            // test class.
            assertTrue(calls("nativeLog(").stream().anyMatch(line ->
                    line.contains("IllegalStateException: crash for test") && line.contains("at " + StatisticsTest.class.getName())));
        }
        finally
        {
            Thread.setDefaultUncaughtExceptionHandler(previous);
            swapStatic(ACountryBase.class, "exceptHandler", handler);
            swapStatic(Fabric.class, "singleton", fabric);
            prefs.setString("gdpr", "token", "");
            settings.delete();
        }
    }

    @Test
    public void helpshiftInstalledAndSupportReachesIt()
    {
        List<Object[]> core = Core.callsForTest();
        List<Object[]> installed = since(core, helpshiftCallsBeforeStart);
        // Start-up makes exactly init and then install, with the app key, domain, app id, false
        // and both icons from GameConfig.
        assertEquals(Arrays.asList("init", "install"), names(installed));
        assertArrayEquals(new Object[] {"install", GameConfig.getHelpshiftAppKey(), GameConfig.getHelpshiftDomainName(),
                GameConfig.getHelpshiftAppId(), false, GameConfig.getSmallNotificationIcon(), GameConfig.getNotificationIcon()},
                installed.get(1));

        PlatformUI ui = host.game().getPlatformUI();
        HashMap<String, String> metadata = params("user_id", "42", "level", "7");
        // A notification count of 3 reaches the engine as metadata after login. The finally block
        // sets it back to 0.
        Support.setNotificationCountForTest(3);
        try
        {
            int from = core.size();
            // Login logs out first, then sets the SDK language, then logs in, leaving user 42
            // current.
            onGameThread(() -> ui.loginHelpshiftWithIdentifier("42", "Farm", "en"));
            assertEquals(Arrays.asList("logout", "setSDKLanguage", "login"), names(since(core, from)));
            assertEquals("42", Core.currentUser().getIdentifier());
            assertTrue(GameHost.waitForCall("nativeAddMetadata(notification_count, 3)"));

            // The session flag is read on the game thread right after each open. Mode 0 shows FAQs
            // and is not an active session, while mode 1 shows a conversation and is one.
            boolean[] active = new boolean[2];
            from = core.size();
            onGameThread(() -> {
                ui.openHelpShiftSupportWindow(0, metadata);
                active[0] = ui.isActiveHelpshiftSession();
                ui.openHelpShiftSupportWindow(1, metadata);
                active[1] = ui.isActiveHelpshiftSession();
            });
            List<Object[]> shown = since(core, from);
            assertArrayEquals(new Object[] {"showFAQs", host.activity(), metadata, null, true}, shown.get(0));
            assertArrayEquals(new Object[] {"showConversation", host.activity(), metadata, null, false}, shown.get(1));
            assertArrayEquals(new boolean[] {false, true}, active);
            // Each of the two opens sends nativeSetSkipTerminate(true).
            assertEquals(2, calls("nativeSetSkipTerminate(true)").size());
        }
        finally
        {
            // The count reset and logout keep later tests from seeing this user or count.
            Support.setNotificationCountForTest(0);
            Core.logout();
        }
    }

    /**
     * Takes arguments as key, value pairs. An odd count throws on the missing last value.
     */
    private static HashMap<String, String> params(String... keyValues)
    {
        HashMap<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < keyValues.length; i += 2)
            map.put(keyValues[i], keyValues[i + 1]);
        return map;
    }

    /** A copy of the list's entries from the given index on. */
    private static <T> List<T> since(List<T> list, int from)
    {
        // The list is copied first so entries added meanwhile don't upset the sublist. A start
        // index past the size throws.
        List<T> copy = new ArrayList<T>(list);
        return new ArrayList<T>(copy.subList(from, copy.size()));
    }

    private static List<Object> names(List<Object[]> calls)
    {
        List<Object> names = new ArrayList<Object>();
        for (Object[] call : calls)
            names.add(call.length > 1 && call[0].equals("trackEvent") ? call[1] : call[0]);
        return names;
    }

    /** Sets a private static field (state that lives for the whole JVM) and returns its old value. */
    private static Object swapStatic(Class<?> owner, String name, Object value) throws Exception
    {
        Field field = owner.getDeclaredField(name);
        // setAccessible reaches private fields, and the null target works because the field is
        // static.
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }
}
