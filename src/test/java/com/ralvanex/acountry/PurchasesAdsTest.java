/*
 * Tests purchases through the adapter from getPurchaseAdapter against a test BillingClient,
 * rewarded video through AdsProvider instances for network types 0 to 5, and advertising services
 * through PlatformUI. Results are read from the Engine call log, which most steps empty with
 * Engine.clear first so that only their own calls are matched. Engine.answer fixes what a native
 * call returns and is set back with null in finally blocks. The static test switches on the SDK
 * classes, for paid purchases and early closing, are turned off the same way so that later tests
 * start from the defaults.
 */
package com.ralvanex.acountry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.applovin.adview.AppLovinInterstitialAd;
import com.appsflyer.AppsFlyerLib;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.ironsource.mediationsdk.IronSource;
import com.ralvanex.acountry.adsreward.AdsProvider;
import com.ralvanex.acountry.advertising.Advertising;
import com.ralvanex.acountry.advertising.AdvertisingService;
import com.ralvanex.acountry.iap.InAppPurchaseBase;
import com.tapjoy.Tapjoy;
import com.unity3d.ads.UnityAds;

import engine.Engine;

import host.GameHost;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/** In-app purchases, rewarded video of the six networks and the advertising services. */
public class PurchasesAdsTest extends GameTest
{
    private InAppPurchaseBase payments()
    {
        return host.game().getPurchaseAdapter();
    }

    /** Queues a price query after what the payment system has queued, and waits for its answer. */
    private void settlePayments(Runnable before)
    {
        // Emptying the log first means the nativeOnLoadPrices wait matches only this query's
        // answer. It also means callers afterwards see only the calls made from this point on. The
        // query runs in the same game-thread task, right after before.
        Engine.clear();
        onGameThread(() -> { before.run(); payments().queryPrices("{\"list\":[\"settle\"]}"); });
        assertTrue(GameHost.waitForCall("nativeOnLoadPrices("));
    }

    /** Starts the payment system again, as a new surface does, once pending consumptions are done. */
    private void restartPayments()
    {
        // The first pass lets pending consumptions finish. The second restarts the system and
        // waits until work queued by start, such as reporting owned purchases, has been answered.
        settlePayments(() -> { });
        settlePayments(() -> payments().start());
    }

    @Test
    public void unpaidPurchaseReachesEngineAsError()
    {
        // Buys only once the adapter reports 0 from isPurchaseAvailable.
        assertTrue(GameHost.waitFor(() -> payments().isPurchaseAvailable() == 0));
        onGameThread(() -> payments().purchase("coins_1"));
        assertTrue(GameHost.waitForCall("nativePurchaseError("));
        // An empty product id must also fail with an error and not complete.
        onGameThread(() -> payments().purchase(""));
        GameHost.waitFor(() -> calls("nativePurchaseError(").size() == 2);
        // USER_CANCELED and ITEM_UNAVAILABLE in the game's codes
        assertEquals(Arrays.asList("nativePurchaseError(, -20)", "nativePurchaseError(, -14)"), calls("nativePurchaseError("));
        assertTrue(calls("nativePurchaseComplete(").isEmpty());
    }

    @Test
    public void queryPricesReportsThreeMaps()
    {
        // Malformed JSON, and a list holding only an empty id, are refused at once with false;
        // these calls are made off the game thread.
        assertFalse(payments().queryPrices("{\"list\":"));
        assertFalse(payments().queryPrices("{\"list\":[\"\"]}"));
        // The empty id in the middle is skipped, and the answer maps each remaining id to its
        // price text, its amount and its currency code.
        onGameThread(() -> assertTrue(payments().queryPrices("{\"list\":[\"coins_1\",\"\",\"gems_1\"]}")));
        assertTrue(GameHost.waitForCall("nativeOnLoadPrices("));
        assertEquals(Arrays.asList("nativeOnLoadPrices({gems_1=$0.99, coins_1=$0.99}, {gems_1=0.99, coins_1=0.99}, "
                + "{gems_1=USD, coins_1=USD})"), calls("nativeOnLoadPrices("));
    }

    @Test
    public void paidPurchaseCompletesAndIsConsumed()
    {
        assertTrue(GameHost.waitFor(() -> payments().isPurchaseAvailable() == 0));
        // Purchases are paid only while this switch is on; the finally turns it off even if the
        // wait fails, so later tests buy unpaid again.
        BillingClient.setTestPurchasesPaid(true);
        try
        {
            onGameThread(() -> payments().purchase("gems_1"));
            assertTrue(GameHost.waitForCall("nativePurchaseComplete("));
        }
        finally
        {
            BillingClient.setTestPurchasesPaid(false);
        }
        String complete = calls("nativePurchaseComplete(").get(0);
        // The expected call carries the product id, a JSON receipt whose signedData mentions the
        // id, an orderId starting with GPA and a signature, then the trailing 3.
        assertTrue(complete, complete.matches("nativePurchaseComplete\\(gems_1, \\{\"signedData\":\".*gems_1.*\","
                + "\"orderId\":\"GPA[^\"]+\",\"signedData_signature\":\"[^\"]+\"\\}, 3\\)"));
        assertTrue(calls("nativePurchaseError(").isEmpty());
        // After a restart nothing is reported again, because the purchase was consumed once the
        // engine accepted it.
        restartPayments();
        assertTrue(calls("nativePurchaseComplete(").isEmpty());
    }

    @Test
    public void ownedPurchaseIsReportedAtStartAndConsumedOnlyOnceAccepted()
    {
        // The purchase is owned before the restart, so start must report it without any call to
        // purchase.
        BillingClient.addOwnedPurchaseForTest("gems_2");
        // The engine answers false, refusing the purchase, so it must stay unconsumed.
        Engine.answer("nativePurchaseComplete", "false");
        try
        {
            restartPayments();
            // The refused purchase is reported once during this start.
            assertEquals(1, calls("nativePurchaseComplete(gems_2, ").size());
        }
        finally
        {
            Engine.answer("nativePurchaseComplete", null);
        }
        // With the default answer the engine accepts it on this start, and it is reported once
        // more.
        restartPayments();
        assertEquals(1, calls("nativePurchaseComplete(gems_2, ").size());
        // A third start reports nothing, so consumption happened only after acceptance.
        restartPayments();
        assertTrue(calls("nativePurchaseComplete(").isEmpty());
    }

    // ---- rewarded video ----

    /** Creates and inits a provider as the engine does; waits for its ok status. */
    private AdsProvider started(int type)
    {
        // The one-element array lets the game-thread lambda hand the provider back to the test
        // thread.
        AdsProvider[] provider = new AdsProvider[1];
        onGameThread(() -> {
            provider[0] = (AdsProvider) host.game().getAdsProviderFactory().createProvider(type);
            provider[0].init("user_1");
        });
        // Init counts as done only once the engine has the provider_status_ok event for this type
        // number.
        assertTrue("type " + type, GameHost.waitForCall("nativeOnAdVideoEvent(on_provider_status_ok, " + type + ")"));
        return provider[0];
    }

    private AdsProvider loaded(int type, String placement)
    {
        AdsProvider provider = started(type);
        onGameThread(() -> provider.load(placement, false));
        // Waits for nativeSetAdsVideoStatus with 1 for this placement, then checks that
        // isVideoAvailable agrees.
        assertTrue("type " + type, GameHost.waitForCall("nativeSetAdsVideoStatus(" + placement + ", 1)"));
        boolean[] available = new boolean[1];
        onGameThread(() -> available[0] = provider.isVideoAvailable(placement));
        assertTrue("type " + type, available[0]);
        return provider;
    }

    private static List<String> videoCalls()
    {
        List<String> found = new ArrayList<String>();
        // Keeps video events, success, skip and error calls. Provider and load status calls are
        // left out: for example nativeOnAdVideoEvent(on_provider_status_ok, 0) fails the match
        // because on_provider follows the '('.
        for (String call : Engine.calls())
            if (call.matches("native(OnAdVideoEvent\\(on_video|OnSuccess|OnVideoSkipped|SetErrors|OnError).*"))
                found.add(call);
        return found;
    }

    @Test
    public void watchedVideoEarnsRewardOnEveryNetwork()
    {
        // Types 0 to 5 are the six networks; the log is emptied each pass so videoCalls sees only
        // this network's four calls.
        for (int type = 0; type <= 5; type++)
        {
            Engine.clear();
            String placement = "reward_" + type;
            AdsProvider provider = loaded(type, placement);
            onGameThread(() -> provider.show("bonus", placement));
            String opened = "nativeOnAdVideoEvent(on_video_opened, " + type + ")";
            String finished = "nativeOnAdVideoEvent(on_video_finished, " + type + ")";
            String closed = "nativeOnAdVideoEvent(on_video_closed, " + type + ")";
            assertTrue("type " + type, GameHost.waitFor(() -> videoCalls().size() == 4));
            // IronSource reports success on close; the others report closed, then finished and success
            List<String> expected = type == 1 ? Arrays.asList(opened, finished, "nativeOnSuccess()", closed)
                    : Arrays.asList(opened, closed, finished, "nativeOnSuccess()");
            assertEquals(expected, videoCalls());
        }
    }

    @Test
    public void shownVideoIsGoneUntilTheNextLoad()
    {
        // (Unity Ads readies its placements again by itself)
        for (int type : new int[] {0, 3, 4, 5})
        {
            Engine.clear();
            String placement = "once_" + type;
            // Each pass loads afresh. After a rewarded show the placement must report unavailable,
            // and a second show without a new load must end in nativeOnError.
            AdsProvider provider = loaded(type, placement);
            onGameThread(() -> provider.show("bonus", placement));
            assertTrue("type " + type, GameHost.waitForCall("nativeOnSuccess("));
            boolean[] available = new boolean[1];
            onGameThread(() -> available[0] = provider.isVideoAvailable(placement));
            assertFalse("type " + type, available[0]);
            onGameThread(() -> provider.show("bonus", placement));
            assertTrue("type " + type, GameHost.waitForCall("nativeOnError("));
        }
    }

    /**
     * Sets the early-close switch on all six SDK test classes together, so every network closes
     * before the video ends.
     */
    private static void closeEarly(boolean early)
    {
        AudienceNetworkAds.setTestCloseEarly(early);
        IronSource.setTestCloseEarly(early);
        UnityAds.setTestCloseEarly(early);
        AppLovinInterstitialAd.setTestCloseEarly(early);
        Tapjoy.setTestCloseEarly(early);
        RewardedAd.setTestCloseEarly(early);
    }

    @Test
    public void videoClosedEarlyIsSkipped() throws InterruptedException
    {
        // Cleared again in the finally below, so the other video tests see videos play to the end.
        closeEarly(true);
        try
        {
            // Type 1 is left out of the loop and handled separately after it.
            for (int type : new int[] {0, 2, 3, 4, 5})
            {
                Engine.clear();
                String placement = "skip_" + type;
                AdsProvider provider = loaded(type, placement);
                onGameThread(() -> provider.show("bonus", placement));
                assertTrue("type " + type, GameHost.waitForCall("nativeOnVideoSkipped("));
                // A skipped video is reported as opened, closed, an error of kind 0 named skipped,
                // the skipped event and nativeOnVideoSkipped, in this order.
                assertEquals(Arrays.asList("nativeOnAdVideoEvent(on_video_opened, " + type + ")",
                        "nativeOnAdVideoEvent(on_video_closed, " + type + ")", "nativeSetErrors(0, skipped)",
                        "nativeOnAdVideoEvent(on_video_skipped, " + type + ")", "nativeOnVideoSkipped()"),
                        videoCalls());
            }
            // IronSource rewards on close; a video it skips is one the game resumed from before the close
            Engine.clear();
            AdsProvider ironSource = loaded(1, "skip_1");
            // The main looper stands still until both have run: the SDK's callbacks come after the resume
            CountDownLatch resumed = new CountDownLatch(1);
            // Show and onResume run in one game-thread task, so the resume comes before the SDK
            // delivers any callback.
            host.activity().runOnGameThread(() -> {
                ironSource.show("bonus", "skip_1");
                host.game().getAdsProviderFactory().onResume();
                resumed.countDown();
            });
            // Blocks the test thread until that task has run.
            resumed.await();
            assertTrue(GameHost.waitForCall("nativeOnVideoSkipped("));
            // Gives the remaining SDK callbacks time to arrive. The expected list has
            // on_video_opened last, after the skip has already been reported.
            GameHost.run(200);
            assertEquals(Arrays.asList("nativeSetErrors(0, skipped)", "nativeOnAdVideoEvent(on_video_skipped, 1)",
                    "nativeOnVideoSkipped()", "nativeOnAdVideoEvent(on_video_opened, 1)"), videoCalls());
        }
        finally
        {
            closeEarly(false);
        }
    }

    @Test
    public void showBeforeLoadReportsShowError()
    {
        // (IronSource has no load of its own: its SDK loads after init)
        for (int type : new int[] {0, 2, 3, 4, 5})
        {
            // Started before the log is cleared, so the init status calls do not count toward the
            // two calls below.
            AdsProvider provider = started(type);
            Engine.clear();
            onGameThread(() -> provider.show("bonus", "not_loaded"));
            assertTrue("type " + type, GameHost.waitForCall("nativeOnError("));
            List<String> errors = videoCalls();
            // Exactly two calls: first nativeSetErrors of kind 2 naming a network-specific show
            // failure, then the error that the wait above matched.
            assertEquals(errors.toString(), 2, errors.size());
            assertTrue(errors.get(0), errors.get(0).matches("nativeSetErrors\\(2, [a-z]+_show_failed\\)"));
        }
    }

    @Test
    public void networkWithoutKeyReportsInitError() throws IOException
    {
        // The settings file lives in the game's document directory; the finally deletes it so
        // later tests read no keys from it.
        File settings = new File(host.game().getAppActiveDir().getDocumentDirectory(), "settings.ini");
        // The engine returns an empty key for every network until the finally sets the answer
        // back.
        Engine.answer("nativeGetAdvestingKeys", "");
        try
        {
            for (int type : new int[] {1, 2})
            {
                Engine.clear();
                onGameThread(() -> ((AdsProvider) host.game().getAdsProviderFactory().createProvider(type)).init("user_1"));
                // Without a key, init reports only an error of kind 3. The status error event is
                // not matched by videoCalls, so it is counted separately.
                assertEquals(Arrays.asList("nativeSetErrors(3, empty app key)"), videoCalls());
                assertEquals(1, calls("nativeOnAdVideoEvent(on_provider_status_error, " + type + ")").size());
            }
            // a key in settings.ini stands in for the engine's
            try (FileWriter out = new FileWriter(settings))
            {
                // Each reward section gives an app_key; with these, types 1 and 2 start without
                // the engine's keys.
                out.write("[is_ad_reward]\napp_key = IS_KEY\n[ua_ad_reward]\napp_key = UA_KEY\n");
            }
            Engine.clear();
            // Both must reach status ok, and the empty videoCalls list shows that no error was
            // reported.
            started(1);
            started(2);
            assertTrue(videoCalls().isEmpty());
        }
        finally
        {
            Engine.answer("nativeGetAdvestingKeys", null);
            settings.delete();
        }
    }

    // ---- advertising services ----

    @Test
    public void appsFlyerTrackingStartsWithTheActivity()
    {
        // Ends the running host and empties both logs before the new start, so only the tracking
        // calls of this start are seen.
        host.finish();
        Engine.clear();
        AppsFlyerLib.callsForTest().clear();
        host = GameHost.start();
        List<String> tracking = new ArrayList<String>();
        // Each recorded call is an array holding the method name first and its first argument
        // second.
        for (Object[] call : AppsFlyerLib.callsForTest())
            if (call[0].equals("startTracking"))
                tracking.add((String) call[1]);
        // Exactly one startTracking call, carrying the key string the game passes.
        assertEquals(Arrays.asList("YOUR_APPSFLYER_DEV_KEY"), tracking);
    }

    @Test
    public void facebookServiceStartsWhenGdprAcceptedAndAvailable() throws Exception
    {
        PlatformUI ui = host.game().getPlatformUI();
        // A separate Preferences on the same activity, used to set and later clear the gdpr token
        // that PlatformUI checks.
        Preferences prefs = new Preferences(host.activity());
        prefs.init();
        Engine.clear();
        // Without an accepted gdpr token, startADSMgr does not even ask the engine whether a
        // service is available.
        onGameThread(() -> ui.startADSMgr(0));
        assertTrue(calls("nativeIsAdvertisingServiceAvailable(").isEmpty());
        prefs.setString("gdpr", "token", "accepted");
        try
        {
            // With the token accepted but the engine answering false, Facebook is asked about and
            // no keys are requested.
            Engine.answer("nativeIsAdvertisingServiceAvailable", "false");
            try
            {
                onGameThread(() -> ui.startADSMgr(0));
                assertEquals(Arrays.asList("nativeIsAdvertisingServiceAvailable(Facebook)"),
                        calls("nativeIsAdvertisingServiceAvailable("));
                assertTrue(calls("nativeGetAdvestingKeys(Facebook").isEmpty());
            }
            finally
            {
                Engine.answer("nativeIsAdvertisingServiceAvailable", null);
            }
            // With the default answer, the keys are requested for Facebook's init.
            Engine.clear();
            onGameThread(() -> ui.startADSMgr(0));
            assertEquals(1, calls("nativeIsAdvertisingServiceAvailable(Facebook)").size());
            assertEquals(Arrays.asList("nativeGetAdvestingKeys(Facebook, init)"), calls("nativeGetAdvestingKeys(Facebook"));
        }
        finally
        {
            // Clears the token so later tests start without consent.
            prefs.setString("gdpr", "token", "");
        }

        // doADSAction hands the action to the service of that name
        Field field = PlatformUI.class.getDeclaredField("advertising");
        field.setAccessible(true);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("level", "3");
        List<String> actions = new ArrayList<String>();
        ((Advertising) field.get(ui)).addServise(host.game(), new AdvertisingService(host.activity(), "Tracker")
        {
            @Override
            public boolean doAction(String action, HashMap<String, String> p)
            {
                // add returns true, so doAction reports success; p prints as a map, which gives
                // level_up{level=3}.
                return actions.add(action + p);
            }
        });
        // The action reaches only the service with the matching name; an unknown name returns
        // false and records nothing.
        assertTrue(ui.doADSAction("Tracker", "level_up", params));
        assertFalse(ui.doADSAction("Other", "level_up", params));
        assertEquals(Arrays.asList("level_up{level=3}"), actions);
    }
}
