/*
 * Hosts the game in a full-screen landscape Android activity and relays most lifecycle callbacks
 * to one process-wide game thread. The create, start, resume, pause, stop and destroy callbacks
 * set a volatile flag on the UI thread, then post a runnable whose _gt method rechecks the flags,
 * so a callback overtaken by a later one is dropped. game_main is created in onCreate_gt, driven
 * by the other _gt methods, and destroyed in onDestroy_gt or forceFinish_gt. The activity also
 * sets up Helpshift support, Fabric kits read from settings.ini, and immersive system UI. It posts
 * a status-bar notification whose stacked message text is kept in shared preferences between
 * calls, while subclasses supply the abstract windows and fill the empty *Helper hooks.
 */
package com.ralvanex.acountry;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.helpshift.Core;
import com.helpshift.InstallConfig;
import com.helpshift.exceptions.InstallException;
import com.helpshift.support.ApiConfig;
import com.helpshift.support.Metadata;
import com.helpshift.support.Support;
import com.ralvanex.acountry.advertising.Advertising;
import com.ralvanex.acountry.socnetapi.AuthDialog;
import com.ralvanex.acountry.socnetapi.FacebookDelegate;
import com.ralvanex.acountry.socnetapi.JAuthDialog;
import com.ralvanex.acountry.socnetapi.NetworkDelegate;
import com.ralvanex.acountry.support.HelpshiftSupportDelegateImpl;
import com.tapjoy.Tapjoy;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.ini4j.Ini;
import org.ini4j.Profile;

public abstract class ACountryBase
        extends Activity
{
	/**
	 * Null until onCreate_gt creates it, and null again once onDestroy_gt or forceFinish_gt has
	 * destroyed it. Most callers check it first, but setSkipTerminate, setKeepAlive and the URL
	 * branch of handleUrl dereference it, so they need a live game.
	 */
	GameMain game_main = null;
    private ACountryView mView = null;

    /**
     * The game thread is static, so only the first instance constructed in the process creates and
     * starts it. Later activity instances, such as one recreated after onDestroy, keep posting to
     * the same thread.
     */
    public ACountryBase()
    {
        // game thread
        if (m_game_thread == null)
        {
            m_game_thread = new game_thread();
            m_game_thread.start();
            m_game_thread.prepare_handler();
        }
    }

    public ACountryView getCountryView()
    {
        return mView;
    }

    public GameMain getGameMain()
    {
        return game_main;
    }

	/**
	 * Set at the end of onCreate and cleared in onDestroy, so getThis returns null before the
	 * first onCreate and after a destroy.
	 */
	static ACountryBase m_this;
    public static ACountryBase getThis()
    {
        return m_this;
    }

	/**
	 * Replaced with a new delegate on every onCreate_gt. The stop, destroy, activity-result and
	 * restart paths all check it for null first.
	 */
	public static FacebookDelegate facebookDelegate;

	/**
	 * True until onCreate has run and again after onDestroy (does not matter what thread).
	 */
	volatile boolean m_destroyed = true;
	/**
	 * m_stopped and m_paused start true and are flipped on the UI thread before the matching task
	 * is posted. The _gt methods read them to drop work that a later callback has cancelled; for
	 * example, onResume_gt does nothing if onPause ran before it was dequeued.
	 */
	volatile boolean m_stopped = true;
	volatile boolean m_paused = true;
	/**
	 * Written only on the game thread: set once onStart_gt or onResume_gt has actually done its
	 * work. onStop_gt and onPause_gt then undo only what was done, and the screen receiver is
	 * unregistered only after it was registered.
	 */
	volatile boolean m_started = false;
	volatile boolean m_resumed = false;

	public static boolean mNativeLibIsLoaded = false;

	// game stuff
	public static game_thread m_game_thread = null;
	/**
	 * Created once per process in onCreate_gt and reinstalled as the default handler on every
	 * onCreate_gt. The handler it wraps is the one that was default when it was first built.
	 */
	private static UnhandledExceptionHandler exceptHandler = null;

	// HS stuff
    private static final int HS_FAQ = 0;
    private static final int HS_CONVERSATION = 1;

    /**
     * Raised in onCreate_gt right after Core.init returns, before Core.install runs.
     * setFCMTokenForHelpshift reads it to decide whether to register.
     */
    private static boolean HS_INITIALIZED = false;
    /**
     * Set when a support window opens and cleared in onResume, so it reads true while a Helpshift
     * screen is in front of the game.
     */
    private static boolean hs_opened = false;

    public static boolean isHSOpened()
    {
        return hs_opened;
    }

    /**
     * Registers the push token with Helpshift. A null token is logged and ignored; otherwise
     * registration needs both HS_INITIALIZED and a non-empty token. For example, an empty token
     * before init logs "helpshift is not initialized, and token is empty". Any exception from the
     * SDK is logged, not thrown.
     */
    public void setFCMTokenForHelpshift(String token)
    {
        try
        {
            if (token == null)
            {
                Logger.verbose("setFcmTokenForHelpshift tkoen is null");
                return;
            }

            boolean success = HS_INITIALIZED == true && token.isEmpty() == false;
            if (success)
            {
                Core.registerDeviceToken(this, token);
                Logger.verbose("Set fcm token for HS success");
            }
            else
            {
                Logger.info("Set fcm token for HS failed: helpshift is " + (HS_INITIALIZED == true ? "" : "not ") + "initialized, and token is " + (token.isEmpty() == false ? "not " : "") + "empty...");
            }
        }
        catch (Exception e)
        {
            Logger.error("Set fcm token for HS failed with exception: " + e.toString());
        }
    }

	private HelpshiftSupportDelegateImpl helpshiftDelegate = null;

	/**
	 * The logout comes first, so the previous identity is dropped before the language and the new
	 * login are applied. The delegate then refreshes the unread count, but only if onCreate_gt
	 * managed to install it.
	 */
	public void loginHelpshiftWithIdentifier(String userId, String farmName, String language)
	{
		Logger.info("loginHelpshiftWithIdentifier user_id:" + userId + " farm_name:" + farmName);
		com.helpshift.Core.logout();
		Support.setSDKLanguage(language);
		com.helpshift.Core.login(userId, farmName, "");
		if (helpshiftDelegate != null)
		{
			helpshiftDelegate.getNotificationCount();
		}

	}

	public boolean isActiveHelpshiftSession()
	{
		return Support.isConversationActive();
	}

	/**
	 * Returns "" unless a build check matches, and the result is attached to support metadata as a
	 * tag. When both checks are true, the isBuildAmazon check runs second and overwrites the value
	 * set by isBuildSamsung.
	 */
	private String getTag()
	{
		String tag = "";

		if (GameConfig.isBuildSamsung() == true)
		{
			tag = "galaxy_apps";
		}

		if (GameConfig.isBuildAmazon() == true)
		{
			tag = "amazon_apps";
		}

		return tag;
	}

	/**
	 * Opens the Helpshift FAQ when type is HS_FAQ (0) and a conversation for any other value,
	 * always returning true. Each params entry is logged and copied into the custom metadata, plus
	 * getTag's value when it is non-empty. hs_opened stays true until the next onResume.
	 */
	public boolean openHelpShiftSupportWindow(int type, HashMap<String, String> params)
	{
		hs_opened = true;

		Logger.verbose("[ACTIVITY] openHelpShiftSupportWindow with type: " + type);

		for (HashMap.Entry<String, String> entry : params.entrySet())
		{
			String key = entry.getKey();
			String value = entry.getValue();

			Logger.verbose("[ACTIVITY] openHelpShiftSupportWindow medata params: " + key + " : " + value);
		}

		/* APIs configuration */ 
		ApiConfig.Builder configBuilder = new ApiConfig.Builder();

        HashMap<String, Object> metadataParams = new HashMap<String, Object>();
		// Metadata takes a map with Object values, and a HashMap of Strings is not assignable to
		// it, so the entries are copied into a wider map.
		metadataParams.putAll(params);

        Metadata metadata = null;

		String strTag = getTag();
		if (strTag.isEmpty())
		{
			metadata = new Metadata(metadataParams);
		}
		else
		{
			Logger.verbose("[ACTIVITY] openHelpShiftSupportWindow tag: " + strTag);
			metadata = new Metadata(metadataParams, new String[] {strTag});
		}


		// Called before the support screen is shown. It dereferences game_main, so this method
		// needs a created game.
		setSkipTerminate(true);

        configBuilder.setCustomMetadata(metadata);
        if (type == HS_FAQ)
        {
            configBuilder.setShowSearchOnNewConversation(true);
            Support.showFAQs(this, configBuilder.build());
        }
		else
        {
            Support.showConversation(this, configBuilder.build());
        }
		
		return true;
	}

	public abstract boolean openHtmlSupportWindow(String url);

	public abstract boolean openHtmlHelpWindow(String id, HashMap<String, String> params);

    public boolean openHtmlProviderErrorWindow(String message)
    {
        return HttpDialog.showProviderError(this, message, new HashMap<String, String>());
    }

    public abstract void showAlertDialog();

	// working in game thread
	public boolean isOnGameThread()
	{
		// Compares the current thread with the static game thread, so this is true only inside
		// tasks that thread runs.
		return ((Thread.currentThread() == m_game_thread));
	}

	/**
	 * Runs the action inline when already on the game thread, so a caller there sees it finish
	 * before returning. From any other thread it is posted and runs later.
	 */
	public void runOnGameThread(Runnable action)
	{
		if ((Thread.currentThread() != m_game_thread))
		{
			m_game_thread.post_task(action);
		}
		else
		{
			action.run();
		}
	}

	public void runOnGameThreadDelayed(Runnable action, long delayMillis)
	{
        // Always posts, even from the game thread itself, so the action never runs inline.
        m_game_thread.post_task_delayed(action, delayMillis);
	}

    /**
     * Wraps an action so that, while both game_main and mView exist, it runs through
     * mView.runWithContext. Otherwise, for example during creation or after onDestroy_gt clears
     * game_main, it runs directly.
     */
    public class RunnableWithContext
            implements Runnable
    {
        Runnable action;

        RunnableWithContext(Runnable action)
        {
            this.action = action;
        }

        @Override
        public void run()
        {
            // run through the view only while game and view are alive
            boolean done = game_main != null && mView != null;

            if (done)
            {
                mView.runWithContext(action);
            }

            if (!done)
            {
                action.run();
            }
        }
    }

    /**
     * Runs on the calling thread right away; only runOnGameThreadWithContext moves the wrapped
     * action to the game thread.
     */
    public void runWithContext(Runnable action)
    {
        new RunnableWithContext(action).run();
    }

    public void runOnGameThreadWithContext(Runnable action)
    {
        runOnGameThread(new RunnableWithContext(action));
    }

	public AuthDialog createAuthDialog()
	{
		return new JAuthDialog(this);
	}

	private static String PREFS_TAG = "notifications";
    private static String SPLIT_SEPARATOR = ":::";
    private static String INTENT_NOTIFICATION = "INTENT_NOTIFICATION";

	private long probeCounter = 0;

	/**
	 * Logs native and Java heap figures only on every hundredth call; the other calls just count.
	 * Byte counts are shown in MiB by dividing by 1024 twice, so 52,428,800 bytes logs as 50.
	 */
	private void memoryProbe()
	{
		probeCounter++;
		
		if (probeCounter != 100)
		{
			return;
		}

		probeCounter = 0;

		Runtime info = Runtime.getRuntime();
		double allocated = Debug.getNativeHeapAllocatedSize();
		double total = Debug.getNativeHeapSize();
		double free = Debug.getNativeHeapFreeSize();

		long jMaxMemory = info.maxMemory() / 1024 / 1024;
		long totalMemory = info.totalMemory() / 1024 / 1024;
		long javaFree = info.freeMemory() / 1024 / 1024;

		Logger.info("[memory] " + "native alocated:" + (long)(allocated / 1024.0 / 1024.0) + " free:" + (long)(free / 1024.0 / 1024.0) + " available:" + (long)(total / 1024.0 / 1024.0));

		Logger.info("[memory]        " + "java max:" + jMaxMemory + " free:" + javaFree + " total:" + totalMemory);
	}

	/**
	 * Returns the game's preferences, or null while no game exists, such as before onCreate_gt or
	 * after onDestroy_gt.
	 */
	public Preferences getSharedPrefs()
	{
		if (game_main != null)
		{
			return game_main.getSharedPrefs();
		}

		return null;
	}

	public void deinitPushNotifications()
	{
		Logger.info("[GCM] deinitPushNotifications (dummy)");
	}

    public boolean InitializePushNotifications()
    {
		return true;
    }

	/**
	 * One static receiver shared by all instances. onResume_gt points it at the current game_main
	 * and registers it, and onPause_gt unregisters it.
	 */
	private static ScreenBroadcastReceiver screenreceiver = new ScreenBroadcastReceiver();
	private static final String NOTIFICATION_DELETED_ACTION = "NOTIFICATION_DELETED";

	/**
	 * When the activity is reopened from a notification (the intent carries INTENT_NOTIFICATION),
	 * the stored message list is cleared so the next notification starts a new list. Errors here
	 * are logged and ignored.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		try
		{
			Bundle args = intent.getExtras();
			if (args != null)
			{
				if (args.containsKey(INTENT_NOTIFICATION))
				{
					clearNotifications(this);
				}
			}
		}
		catch (Exception e)
		{
			Logger.info("[NOTIFICATIONS] onNewIntent clear notifications exeption: " + e.getMessage());
		}

		Logger.info("[NOTIFICATIONS] onNewIntent");

		super.onNewIntent(intent);

		// setIntent makes getIntent return this new intent, which has no "used" extra, so the next
		// onStart_gt lets handleUrl process its URL.
		setIntent(intent);
	}

	/**
	 * Fires when the user dismisses a notification below Android O. It clears the stored message
	 * list and unregisters itself, so generateNotification registers it again each time it posts
	 * one.
	 */
	private static final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Logger.info("[NOTIFICATIONS] BroadcastReceiver clear");
			clearNotifications(context);
			context.getApplicationContext().unregisterReceiver(this);
		}
	};

	public NetworkDelegate getGooglePlayServices()
	{
		return null;
	}

	public NetworkDelegate getAGCServices()
	{
		return null;
	}

	public void showGPSErrorMessage()
    {
	}

	/**
	 * The Handler is built while the activity object is constructed and posts to that thread's
	 * looper. mHideRunnable re-applies immersive mode; both the visibility listener and
	 * onWindowFocusChanged_gt schedule it 2000 ms ahead.
	 */
	Handler mHideHandler = new Handler();
	Runnable mHideRunnable = new Runnable() {
		@Override
		public void run()
		{
			hideSystemUi();
		}
	};

	/**
	 * True for large and xlarge screen layouts; small and normal give false.
	 */
	public boolean isTablet(Context context)
	{
        // Small and normal layouts return false.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);

        return (xlarge || large);
    }

	private void hideSystemUi()
	{
		if (areTranslucentBarsAvailable() == true)
		{
			enableEmmersive();
		}

	}

	private void registerListenerNavigationBarReappears()
    {
		if (areTranslucentBarsAvailable() == true)
		{
			createListenerNavigationBarReappears();
		}
    }

    /**
     * Looks up the framework boolean resource by name. An id of 0 means the resource is absent and
     * gives false, as does any exception, so immersive mode and its listener are skipped on such
     * devices.
     */
    public boolean areTranslucentBarsAvailable()
    {
		try
		{
			int id = getResources().getIdentifier("config_enableTranslucentDecor", "bool", "android");
			if (id != 0)
			{
				boolean enableTranslucentDecor = getResources().getBoolean(id);
				Logger.info("[ACTIVITY] areTranslucentBarsAvailable: " + (enableTranslucentDecor ? "yes" : "no"));
				return enableTranslucentDecor;
			}
		}
		catch(Exception e)
		{
			Logger.error("[ACTIVITY] areTranslucentBarsAvailable exception: " + e.toString());
			return false;
		}
		Logger.info("[ACTIVITY] areTranslucentBarsAvailable: no, not found resource");
		return false;
    }


	public void enableEmmersive()
	{
		try
		{
			View decorView = getWindow().getDecorView();
			// Lay out behind the system bars and hide them.
			int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			// SYSTEM_UI_FLAG_IMMERSIVE without the sticky variant lets a swipe bring the bars
			// back. The listener from createListenerNavigationBarReappears then hides them again.
			decorView.setSystemUiVisibility(uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE);
		}
		catch (Exception e)
		{
			Logger.error("[ACTIVITY] enableEmmersive exception: " + e.toString());
		}
	}

	public void createListenerNavigationBarReappears()
    {
		try
		{
			final View decorView = getWindow().getDecorView();
			decorView.setOnSystemUiVisibilityChangeListener
					(new View.OnSystemUiVisibilityChangeListener()
					{
						@Override
						public void onSystemUiVisibilityChange(int visibility)
						{
							//execute when back navigation bar is shown
							if (visibility == View.SYSTEM_UI_FLAG_VISIBLE)
							{
								// SYSTEM_UI_FLAG_VISIBLE is 0, so this fires only when all
								// visibility flags are cleared. Re-hiding is then scheduled 2000
								// ms later through mHideHandler rather than done at once.
								mHideHandler.postDelayed(mHideRunnable, 2000);
							}
						}
					});
		}
		catch (Exception e)
		{
			Logger.error("[ACTIVITY] createListenerNavigationBarReappears exception: " + e.toString());
		}
    }

    /**
     * Defaults used until initCrashlytics reads settings.ini; the three getters below report the
     * current values.
     */
    private boolean answers_enable = true;
    private boolean crashlytics_enable = true;
    private boolean debug_mode = false;

	public boolean getFabricAnswersEnable()
	{
		return answers_enable;
	}

	public boolean getFabricCrashlyticsEnable()
	{
		return crashlytics_enable;
	}

	public boolean getFabricDebugMode()
	{
		return debug_mode;
	}

	/**
	 * Reads a value from settings.ini in the document directory given by
	 * ApplicationActivityDirectory. Returns "" when the file, section or key is missing or any
	 * exception occurs, so callers cannot tell an empty value from a missing one.
	 */
	public String getStringFromSettings(String section, String key)
	{
		String res = "";
		try 
		{
			ApplicationActivityDirectory applicationDirectory = new ApplicationActivityDirectory(getSharedPrefs(), this);
			String settingsPath = applicationDirectory.getDocumentDirectory() + "/" + "settings.ini";
			Ini ini;
			try (FileReader reader = new FileReader(settingsPath))
			{
				ini = new Ini(reader);
			}
			Profile.Section sectionObj = ini.get(section);

			if (sectionObj != null)
			{
				String value = sectionObj.get(key);
				if (value != null)
				{
					res = value;
				}
			}
		}
		catch (Exception e) 
		{
			Logger.info("[ACTIVITY] reading settings : section: " + section + " key: " + key + " error: " + e);
		}

		return res;
	}

	/**
	 * Kept per instance, not static, so each activity instance does its own Fabric setup once.
	 */
	boolean crashlitics_was_inited = false;

	/**
	 * Called from onRestartFramework. Answers and Crashlytics stay enabled unless settings.ini
	 * holds exactly "0"; a missing key reads as "" and leaves them on, while debug mode needs
	 * exactly "1". For example, answers_enable=0 with no other keys builds Fabric with Crashlytics
	 * and CrashlyticsNdk only, not debuggable.
	 */
	public void initCrashlytics()
	{
		if (crashlitics_was_inited == false)
		{
			// Set up Fabric kits according to settings.ini
			answers_enable = true;
			crashlytics_enable = true;
			debug_mode = false;

			try
			{
				answers_enable = !getStringFromSettings("fabric", "answers_enable").equals("0");
				crashlytics_enable = !getStringFromSettings("fabric", "crashlytics_enable").equals("0");
				debug_mode = (getStringFromSettings("fabric", "debug_mode").equals("1") == true);
			}
			catch (Exception e)
			{
				Logger.info("[ACTIVITY] reading crashlytics settings error: " + e);
			}

			Logger.info("[ACTIVITY] init Fabric");
			List<Kit> kits = new ArrayList<Kit>();
			if (answers_enable)
			{
				Logger.info("[ACTIVITY] will init Fabric with Answers");
				kits.add(new Answers());
			}
			else
			{
				Logger.info("[ACTIVITY] Answers is disabled in settings");
			}

			if (crashlytics_enable)
			{
				Logger.info("[ACTIVITY] will init Fabric with Crashlytics");
				kits.add(new Crashlytics());
				kits.add(new CrashlyticsNdk());
			}
			else
			{
				Logger.info("[ACTIVITY] Crashlytics is disabled in settings");
			}

			// Fabric is built even when both kits are disabled, in which case the kit array is
			// empty.
			Fabric.with(new Fabric.Builder(this).kits(kits.toArray(new Kit[kits.size()])).debuggable(debug_mode).build());

			crashlitics_was_inited = true;

			Logger.info("[ACTIVITY] init Fabric done");
		}
	}

	/**
	 * Hands the launch intent to AppsFlyer for push processing, then logs every extra with its
	 * type. A failure anywhere, including an extra whose value is null, is caught and logged.
	 */
	void sendPushNotification2AppsFlyer()
	{
		try
		{
			Logger.info("Processing push notification by AppsFlyer...");

			AppsFlyerLib.getInstance().sendPushNotificationData(this);

			Logger.info(getIntent().toString());

			Bundle b = getIntent().getExtras();

			if (b != null)
			{
				for (String key : b.keySet())
				{
					Object value = b.get(key);

					Logger.info(String.format("%s %s (%s)", key, value.toString(), value.getClass().getName()));
				}
			}

			Logger.info("Push notification processing by AppsFlyer is finished.");
		}
		catch (Exception e)
		{
			Logger.error("Push notification processing by AppsFlyer Exception: " + e.getMessage());
		}
	}

	// ApplicationActivity callbacks for lifecycle management in the way it's needed by the framework
	// this function called from ui thread

	public abstract String getLocalizeApplicationName();

	// starting splash activity separately for android
	public void startSplash()
	{

	}

	public abstract String getApplicationName();

	/**
	 * Runs the window and view setup on the UI thread, then posts the game setup to the game
	 * thread as onCreate_gt. m_destroyed is cleared first so that the posted task is not skipped.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        Logger.info("[ACTIVITY] onCreate { instance=0x" + this);

        super.onCreate(savedInstanceState);

        m_destroyed = false;

		Advertising.startServicesEx(this);

		Tapjoy.setActivity(this);

		sendPushNotification2AppsFlyer();

	    // requestWindowFeature must come before setContentView below; the platform throws if
	    // features are requested after content is set.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		Logger.info("[ACTIVITY] request window features");

		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		hideSystemUi();

		registerListenerNavigationBarReappears();

		mView = new ACountryView(this);
		
		setContentView(mView);
		
		// The saved-state bundle travels to the game thread inside RunnableOnCreate. onCreate_gt
		// returns early if onDestroy has run by the time it is dequeued.
		m_game_thread.post_task(new RunnableOnCreate(savedInstanceState));

        m_this = this;

        Logger.info("[ACTIVITY] onCreate } instance=0x" + this);
	}

	Bundle mLastSavedInstanceState = null;

	public void onViewCreated()
	{
		Logger.info("[ACTIVITY] view is created, instance=0x" + this);

	}

	/**
	 * Carries the bundle from the UI thread to onCreate_gt; the other Runnable* classes below do
	 * the same for their callbacks.
	 */
	class RunnableOnCreate implements Runnable
	{
		Bundle savedInstanceState;

		RunnableOnCreate(Bundle savedInstanceState)
		{
			this.savedInstanceState = savedInstanceState;
		}

		public void run()
		{
			onCreate_gt(savedInstanceState);
		}

	}

	/**
	 * Game-thread half of onCreate, and the order of its steps matters. The exception handler and
	 * Facebook delegate come first, then the onCreateHelper hook. A repeat creation for the same
	 * instance finishes the activity, a leftover GameMain is force-finished before a new one is
	 * made, and a failed init finishes the activity before any notification or Helpshift work.
	 */
	public void onCreate_gt(Bundle savedInstanceState)
	{
		Logger.info("[ACTIVITY] onCreate_gt { instance=0x" + this);

		if (m_destroyed)
		{
			Logger.info("[ACTIVITY] onCreate_gt skipped, reason: destroyed.");
			return;
		}

		if(ACountryBase.exceptHandler == null)
		{
			ACountryBase.exceptHandler = new UnhandledExceptionHandler();
		}

		// Installed on every creation, so crashes on any thread are logged with their stack trace
		// before the previous default handler runs.
		Thread.setDefaultUncaughtExceptionHandler(ACountryBase.exceptHandler);

		facebookDelegate = new FacebookDelegate(this);

		onCreateHelper();

		// game main already exists for this activity - finish it
		if (game_main != null)
		{
            Logger.info("[ACTIVITY] onCreate activity skip, invalid case: have game main");

			runOnUiThread(new Runnable()
			{
				 public void run()
				 {
					 finish();
				 }
			});

			Logger.info("[ACTIVITY] onCreate_gt } instance=0x" + this);

			return;
		}

		// A GameMain still alive from an earlier activity is force-finished through GameMain
		// before this instance creates its own.
		if (GameMain.haveInstance())
		{
			Logger.info("[ACTIVITY] onCreate activity skip, invalid case: failed create game main");
			GameMain.forceFinishPrevInstance(this);
		}

		game_main = GameMain.create(this);

        // The window flag is set from the UI thread because this method runs on the game thread;
        // the screen then stays on while the window is shown.
        if (game_main.isDisableSleepMode() == true)
        {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        }

		CookieSyncManager.createInstance(this);

		// game init
		if (!game_main.init())
		{
			Logger.info("[ACTIVITY] onCreate activity skip, invalid case: failed init game main");

			runOnUiThread(new Runnable()
			{
				public void run()
				{
				 finish();
				}
			});

			Logger.info("[ACTIVITY] onCreate_gt } instance=0x" + this);

			return;
		}

		try
		{
			// Clears stored notification text when the activity was launched by tapping a
			// notification. The same check in onNewIntent covers an activity that is already
			// alive.
			Bundle args = getIntent().getExtras();

			if (args != null)
			{
				if (args.containsKey(INTENT_NOTIFICATION))
				{
					clearNotifications(this);
				}
			}
		}
		catch (Exception e)
		{
			Logger.info("[NOTIFICATIONS] onCreate clear notifications exeption: " + e.getMessage());
		}


		// initializing Helpshift
		Logger.info("[ACTIVITY] Initialize Helpshift");

		Core.init(Support.getInstance());

		HS_INITIALIZED = true;

		// Helpshift in-app notifications are turned off, and Helpshift notifications use the
		// game's small and large icons from GameConfig.
		InstallConfig.Builder installConfigBuilder = new InstallConfig.Builder()
				.setEnableInAppNotification(false)
				.setNotificationIcon(GameConfig.getSmallNotificationIcon())
				.setLargeNotificationIcon(GameConfig.getNotificationIcon());

		try
		{
			String appKey = GameConfig.getHelpshiftAppKey();
			String domainName = GameConfig.getHelpshiftDomainName();
			String appId = GameConfig.getHelpshiftAppId();

			InstallConfig installConfig = installConfigBuilder.build();

			Logger.verbose("[ACTIVITY] helpshift app_key: " + appKey + " domain: " + domainName + " app_id: " + appId);

			// Keys come from GameConfig. If install throws InstallException, it is logged and no
			// support delegate is set, so helpshiftDelegate stays null and the lifecycle methods
			// skip it.
			Core.install(
					this.getApplication(),
					appKey,
					domainName,
					appId,
					installConfig
			);

			helpshiftDelegate = new HelpshiftSupportDelegateImpl();
			helpshiftDelegate.setCountry(this);
			Support.setDelegate(helpshiftDelegate);
		}
		catch (InstallException ie)
		{
			Logger.error("[ACTIVITY] Helpshift install call : " + ie);
		}

		Logger.info("[ACTIVITY] Helpshift version 7.6.3");
	}

	@Override
	public void onStart()
	{
        Logger.info("[ACTIVITY] onStart { instance=0x" + this);

		super.onStart();
		m_stopped = false;

		Tapjoy.onActivityStart(this);

		m_game_thread.post_task(new RunnableOnStart());

        Logger.info("[ACTIVITY] onStart } instance=0x" + this);
	}

	class RunnableOnStart implements Runnable
	{
		public void run()
		{
			onStart_gt();
		}

	}

	/**
	 * Work runs only if onStop has not happened since this task was posted. m_started is set even
	 * when the game is not yet inited, so onStop_gt will still run its hooks.
	 */
	public void onStart_gt()
	{
        Logger.info("[ACTIVITY] onStart_gt { instance=0x" + this);

		if (m_stopped)
		{
			Logger.info("[ACTIVITY] onStart_gt skipped, reason: stopped");
		}
		else
		{
			m_started = true;

			if (game_main != null && game_main.isInited())
			{
				game_main.onStart();

				// handleUrl runs after game_main.onStart, so the game is already started when a
				// deep link reaches it.
				handleUrl();

				onStartHelper();
			}
		}

        Logger.info("[ACTIVITY] onStart_gt } instance=0x" + this);
	}

	public void onStartHelper()
	{ }

	@Override
	public void onRestart()
	{
        Logger.info("[ACTIVITY] onRestart { instance=0x" + this);

        super.onRestart();

		// The current intent is also forwarded to AppsFlyer here, covering a return from the
		// background where onCreate does not run.
		sendPushNotification2AppsFlyer();

        Logger.info("[ACTIVITY] onRestart } instance=0x" + this);
	}

	@Override
	public void onResume()
	{
        Logger.info("[ACTIVITY] onResume { instance=0x" + this);

        super.onResume();

        m_paused = false;

		// Coming back to the activity, for example from a Helpshift screen, clears hs_opened.
		hs_opened = false;

		m_game_thread.post_task(new RunnableOnResume());

        Logger.info("[ACTIVITY] onResume } instance=0x" + this);
	}

	class RunnableOnResume implements Runnable
	{
		public void run()
		{
			onResume_gt();
		}
	}

	/**
	 * Skipped when onPause ran before this task was dequeued. Otherwise it registers the shared
	 * screen receiver, logs the battery level, and then resumes the game, the onResumeHelper hook
	 * and the Helpshift delegate.
	 */
	public void onResume_gt()
	{
        Logger.info("[ACTIVITY] onResume_gt { instance=0x" + this);

		if (m_paused)
		{
			Logger.info("[ACTIVITY] onResume_gt skipped, reason: paused.");
		}
		else
		{
			m_resumed = true;

			IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
			screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);
			screenStateFilter.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);

			screenreceiver.setGameMain(game_main);
			registerReceiver(screenreceiver, screenStateFilter);

			Logger.info("[NOTIFICATIONS] ScreenBroadcast Receiver registered");

			// Passing a null receiver only reads the sticky battery broadcast; nothing is
			// registered.
			Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

			Logger.info("[BATTERY_STATUS] level= " + level);
			Logger.info("[BATTERY_STATUS] scale= " + scale);

			// Both extras default to -1, so the scale check guards against missing data and
			// division by zero. For level 45 and scale 100, the logged fraction is 0.45.
			if(scale > 0)
			{
				float batteryPct = level / (float)scale;

				Logger.info("[BATTERY_STATUS] batteryPct= " + batteryPct);
			}

			if (game_main != null)
			{
				game_main.onResume();
			}

			onResumeHelper();

	        if (helpshiftDelegate != null)
	        {
				Logger.info("[ACTIVITY] OnResume called for helpshiftDelegate");
	            helpshiftDelegate.onResume();
	        }
		}

        Logger.info("[ACTIVITY] onResume_gt } instance=0x" + this);
	}

	public void onResumeHelper()
    { }

	@Override
	public void onPause()
	{
        Logger.info("[ACTIVITY] onPause { instance=0x" + this);
        super.onPause();
        m_paused = true;
		m_game_thread.post_task(new RunnableOnPause());
        Logger.info("[ACTIVITY] onPause } instance=0x" + this);
	}

	class RunnableOnPause implements Runnable
	{
		public void run()
		{
			onPause_gt();
		}
	}

	/**
	 * Runs only after onResume_gt actually resumed, so the receiver unregister, game pause and
	 * helper calls always pair with a real resume.
	 */
	public void onPause_gt()
	{
        Logger.info("[ACTIVITY] onPause_gt { instance=0x" + this);

        if (!m_resumed)
		{
			Logger.info("[ACTIVITY] onPause_gt skipped, reason: !resumed.");
			return;
		}

		m_resumed = false;
        try
        {
            if (screenreceiver != null)
            {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which is caught and logged here.
                unregisterReceiver(screenreceiver);
            }
        }
        catch (Exception e)
        {
			Logger.info("[ACTIVITY] onPause: screenreceiver not registered");
            e.printStackTrace();
        }

		if (game_main != null)
		{
			game_main.onPause();
		}

		onPauseHelper();

		// mark the intent as handled so handleUrl skips it
		if (getIntent() != null)
		{
			getIntent().putExtra("used", true);
		}

        if (helpshiftDelegate != null)
        {
			Logger.info("[ACTIVITY] OnPause called for helpshiftDelegate");
            helpshiftDelegate.onPause();
        }

        Logger.info("[ACTIVITY] onPause_gt } instance=0x" + this);
	}

	public void onPauseHelper()
    { }

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		Logger.info("[ACTIVITY] onWindowFocusChanged { instance=0x" + this + " activity has focus - " + hasFocus);
		super.onWindowFocusChanged(hasFocus);
		m_game_thread.post_task(new RunnableOnWindowFocusChanged(hasFocus));
		Logger.info("[ACTIVITY] onWindowFocusChanged } instance=0x" + this);
	}

	class RunnableOnWindowFocusChanged implements Runnable
	{
		boolean hasFocus;

		RunnableOnWindowFocusChanged(boolean hasFocus)
		{
			this.hasFocus = hasFocus;
		}

		public void run()
		{
			onWindowFocusChanged_gt(hasFocus);
		}
	}

	/**
	 * Forwards focus to the game, then schedules mHideRunnable from the UI thread, which owns
	 * mHideHandler and the decor view. The 2000 ms delay matches the visibility listener.
	 */
	public void onWindowFocusChanged_gt(boolean hasFocus)
	{
        Logger.info("[ACTIVITY] onWindowFocusChanged_gt { instance=0x" + this + " activity has focus - " + hasFocus);

		if (game_main != null)
		{
			game_main.onWindowFocusChanged(hasFocus);
		}

		runOnUiThread(new Runnable()
		{
			public void run()
			{
				mHideHandler.postDelayed(mHideRunnable, 2000);
			}
		});

        Logger.info("[ACTIVITY] onWindowFocusChanged_gt } instance=0x" + this);
    }

	@Override
	public void onLowMemory()
	{
        Logger.info("[ACTIVITY] onLowMemory { instance=0x" + this);

		super.onLowMemory();

		m_game_thread.post_task(new RunnableOnLowMemory());

        Logger.info("[ACTIVITY] onLowMemory } instance=0x" + this);
	}

	class RunnableOnLowMemory implements Runnable
	{
		public void run()
		{
			onLowMemory_gt();
		}
	}

	public void onLowMemory_gt()
	{
        Logger.info("[ACTIVITY] onLowMemory_gt { instance=0x" + this);

		if (game_main != null)
		{
			game_main.onLowMemory();
		}

        Logger.info("[ACTIVITY] onLowMemory_gt } instance=0x" + this);
	}

	@Override
	public void onStop()
	{
        Logger.info("[ACTIVITY] onStop { instance=0x" + this);

		super.onStop();
		m_stopped = true;

		Tapjoy.onActivityStop(this);

		m_game_thread.post_task(new RunnableOnStop());

        Logger.info("[ACTIVITY] onStop } instance=0x" + this);
	}

	class RunnableOnStop implements Runnable
	{
		public void run()
		{
			onStop_gt();
		}
	}

	/**
	 * Skipped unless onStart_gt set m_started. The Facebook stop and the onStopKakaoHelper hook
	 * run only when the game reports itself stopped, while onStopAmazonHelper runs every time.
	 */
	public void onStop_gt()
	{
        Logger.info("[ACTIVITY] onStop_gt { instance=0x" + this);

		if (!m_started)
		{
			Logger.info("[ACTIVITY] onStop_gt skipped, reason: !m_started.");
			return;
		}

		m_started = false;

        onStopHelper();

        if (helpshiftDelegate != null)
        {
			Logger.info("[ACTIVITY] OnStop called for helpshiftDelegate");
            helpshiftDelegate.onStop();
        }

		if (game_main != null && game_main.isStopped())
		{
			if (facebookDelegate != null)
			{
				facebookDelegate.onStop();
			}
			
			onStopKakaoHelper();
		}

		onStopAmazonHelper();

        Logger.info("[ACTIVITY] onStop_gt } instance=0x" + this);
	}

	public void onStopHelper()
    { }

	public void onStopKakaoHelper()
	{ }

	public void onStopAmazonHelper()
	{ }

	@Override
	public void onDestroy()
	{
        Logger.info("[ACTIVITY] onDestroy { instance=0x" + this);

		super.onDestroy();

		m_destroyed = true;

		// Swapping in an empty View detaches the game's ACountryView before the game-thread
		// teardown is posted.
		setContentView(new View(this));

		m_game_thread.post_task(new RunnableOnDestroy());
        m_this = null;

        Logger.info("[ACTIVITY] onDestroy } instance=0x" + this);
	}

	class RunnableOnDestroy implements Runnable
	{
		public void run()
		{
			onDestroy_gt();
		}
	}

	/**
	 * If the game was not already stopped, it is stopped first, together with the Facebook
	 * delegate's destroy. Then the hook runs and the game is destroyed and dropped, so any later
	 * task sees no game.
	 */
	public void onDestroy_gt()
	{
        Logger.info("[ACTIVITY] onDestroy_gt { instance=0x" + this);

		if ((game_main != null) && !game_main.isStopped())
		{
			game_main.onStop();

			if (facebookDelegate != null)
			{
				facebookDelegate.onDestroy();
			}
		}

        onDestroyHelper();

		if( game_main != null )
		{
            game_main.destroy();
            game_main = null;

            deinitPushNotifications();
        }

        Logger.info("[ACTIVITY] onDestroy_gt } instance=0x" + this);
    }

	public void onDestroyHelper()
    { }

    /**
     * Tears the game down the same way as onDestroy_gt, but without the onDestroyHelper hook, then
     * finishes the activity on the UI thread.
     */
    public void forceFinish_gt()
    {
        Logger.info("[ACTIVITY] forceFinish_gt { instance=0x" + this);
		if( game_main != null )
		{
            if ( !game_main.isStopped())
                game_main.onStop();

            game_main.destroy();
            game_main = null;

            deinitPushNotifications();
        }

		runOnUiThread(new Runnable()
		{
			public void run()
			{

				finish();
			}
		});
		Logger.info("[ACTIVITY] forceFinish_gt } instance=0x" + this);

    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        Logger.info("[ACTIVITY] onActivityResult  { instance=0x" + this);

		Logger.info("[ACTIVITY] requestCode: " + requestCode);
		Logger.info("[ACTIVITY] resultCode: " + resultCode);

		super.onActivityResult(requestCode, resultCode, data);
		// The result is forwarded to the game thread after the platform's own handling has run.
		m_game_thread.post_task(new RunnableOnActivityResult(requestCode, resultCode, data));
        Logger.info("[ACTIVITY] onActivityResult } instance=0x" + this);
    }

	class RunnableOnActivityResult implements Runnable
	{
		int m_requestCode;
		int m_resultCode;
		Intent m_data;

		RunnableOnActivityResult(int requestCode, int resultCode, Intent data)
		{
			m_requestCode = requestCode;
			m_resultCode = resultCode;
			m_data = data;
		}

		public void run()
		{
			onActivityResult_gt(m_requestCode, m_resultCode, m_data);
		}

	}

	/**
	 * Passes the result to the game, the onActivityResultHelper hook and the Facebook delegate in
	 * that order. An exception from any of them stops the rest and is logged.
	 */
	public void onActivityResult_gt(int requestCode, int resultCode, Intent data)
	{
        Logger.info("[ACTIVITY] onActivityResult_gt { instance=0x" + this);

		Logger.info("[ACTIVITY] requestCode: " + requestCode);
		Logger.info("[ACTIVITY] resultCode: " + resultCode);
		
		try
		{
			if (game_main != null)
			{
				game_main.onActivityResult(requestCode, resultCode, data);
			}

			onActivityResultHelper(requestCode, resultCode, data);

			if (facebookDelegate != null)
			{
				facebookDelegate.onActivityResult(this, requestCode, resultCode, data);
			}

		}
		catch(Exception e)
		{
			Logger.error("[ACTIVITY] onActivityResult exception :" + e.getMessage());
		}

		Logger.info("[ACTIVITY] onActivityResult_gt } instance=0x" + this);
	}

	public void onActivityResultHelper(int requestCode, int resultCode, Intent data)
    { }

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		Logger.info("[ACTIVITY] onSaveInstanceState { instance=0x" + this);

		Logger.info("[ACTIVITY] onSaveInstanceState: "+ outState.toString());

		super.onSaveInstanceState(outState);

		// The posted task only logs the bundle; nothing is added to it on the game thread.
		m_game_thread.post_task(new RunnableOnSaveInstanceState(outState));

		Logger.info("[ACTIVITY] onSaveInstanceState } instance=0x" + this);
	}

	class RunnableOnSaveInstanceState implements Runnable
	{
		Bundle outState;

		RunnableOnSaveInstanceState(Bundle outState)
		{
			this.outState = outState;
		}

		public void run()
		{
			onSaveInstanceState_gt(outState);
		}

	}

	protected void onSaveInstanceState_gt(Bundle outState)
	{
		Logger.info("[ACTIVITY] onSaveInstanceState_gt { instance=0x" + this);
		Logger.info("[ACTIVITY] onSaveInstanceState_gt: " + outState.toString());

		Logger.info("[ACTIVITY] onSaveInstanceState_gt } instance=0x" + this);
	}

	public void cancelTimer() 
	{
		timerIsEnable = false;
	}

	public void startTimer() 
	{
		timerIsEnable = true;
	}

	private boolean timerIsEnable = false;
	
	public void OnFatalError(String msg)
	{
        Logger.error("[ACTIVITY] fatal error: " + msg);
    }

	public void OnMessage(String msg)
	{
        Logger.info("[ACTIVITY] message: " + msg);
    }
    
    /**
     * Sizes the buffer from available() and fills it with a single read. Returns null if the asset
     * cannot be opened or read.
     */
    public byte[] getAssetFileBuffer(String file)
    {
        byte[] ret = null;

		InputStream inputStream = null;
		try
		{
			inputStream = this.getAssets().open(file);
			int size = inputStream.available();
			ret = new byte[size];
			inputStream.read(ret);
			inputStream.close();
		}
		catch( IOException e )
		{
			Logger.error("[ASSETS] unable to read: '" + file + "' " + e.getMessage());
		}
		
		return ret;
	}

	/**
	 * Asks the game to handle Back. If there is no game or it returns false, the abstract
	 * showAlertDialog is shown on the UI thread.
	 */
	private Runnable mRunnableOfBackPressed = new Runnable()
	{
		@Override
		public void run()
		{
			boolean res = (game_main != null) ? game_main.onBackButtonPressed() : false;

			if (res == false)
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						showAlertDialog();
					}
				});
			}
		}
	};

	/**
	 * Any Back task still waiting is removed before posting, so rapid presses leave at most one
	 * pending task.
	 */
	public void onBackButtonPressed()
	{
		m_game_thread.remove_tasks(mRunnableOfBackPressed);

		m_game_thread.post_task(mRunnableOfBackPressed);
	}

	/**
	 * Handles the deep-link URL of the current intent, skipping intents already marked "used" by
	 * onPause_gt. The game's handleUrl gets the URL first and the platform UI only if the game
	 * declines; UnsupportedOperationException gives false.
	 */
	public boolean handleUrl()
	{
		try
		{
			if (getIntent() == null)
			{
				return false;
			}

			if (getIntent().hasExtra("used") == true)
			{
				return false;
			}

			Uri uri = getIntent().getData();

			if (uri != null)
			{
				String url = uri.toString();

				if (url != null)
				{
					Logger.info("[ACTIVITY] url: " + url);

					if (game_main.handleUrl(url))
					{
						return true;
					}
					return game_main.getPlatformUI().handleOpenUrl(url);
				}
			}
		}
		catch (UnsupportedOperationException e)
		{
			e.printStackTrace();

			return false;
		}

		return false;
	}

	/**
	 * Both setters forward to game_main without a null check, so they must be called while the
	 * game exists.
	 */
	public void setSkipTerminate(boolean skip_terminate)
	{
		game_main.setSkipTerminate(skip_terminate);
	}

	public void setKeepAlive(boolean keep_alive)
	{
		game_main.setKeepAlive(keep_alive);
	}

	public boolean checkCreate()
	{
		return true;
	}

    /**
     * Reads the "gdpr" section through a freshly initialised Preferences object on each call; a
     * missing key gives false.
     */
    public boolean isGdprEnabledByServer()
    {
        Preferences prefs = new Preferences(this);
        prefs.init();

		boolean res = prefs.getBool("gdpr", "enabled", false);

		Logger.info("[ACTIVITY] isGdprEnabledByServer: " + res);

        return res;
    }

    /**
     * A non-empty stored token counts as accepted. Builds for which GameConfig.isBuildKakao is
     * true always count as accepted.
     */
    public boolean isGdprAccepted()
    {
        if (GameConfig.isBuildKakao() == true)
        {
            return true;
        }

		Preferences prefs = new Preferences(this);
		prefs.init();
		String gdprToken = prefs.getString("gdpr", "token", "");

		Logger.info("[ACTIVITY] isGdprAccepted: " + gdprToken);

		return gdprToken.isEmpty() == false;
    }

    /**
     * Logs the thread and full stack trace, then hands the crash to the handler that was default
     * when this object was built. With no such handler, the process exits with status 1.
     */
    public class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler
    {
        private Thread.UncaughtExceptionHandler defaultHandler = null;

        public UnhandledExceptionHandler()
        {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

		    Logger.info("UncaughtExceptionHandler:" + defaultHandler);
        }

        public void uncaughtException(Thread t, Throwable e)
        {
		    Logger.fatal("ASSERTION (EXCEPTION!!!)" + " JavaUnhandledExceptionHandler" + ", thread: " + t);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String stackTrace = sw.toString();
            pw.close();
            Logger.fatal(stackTrace);

            if( defaultHandler != null )
                defaultHandler.uncaughtException(t, e);
            else
                System.exit(1);
        }
    }


    /**
     * Rechecks the Facebook delegate and runs the subclass hook, then sets up Fabric via
     * initCrashlytics, which acts only once per instance.
     */
    public void onRestartFramework()
    {
		Logger.info("[ACTIVITY] onRestartFramework");
		if (facebookDelegate != null)
        {
			facebookDelegate.checkAndInit();
        }
		onRestartFrameworkHelper();

		initCrashlytics();
    }

    public void onRestartFrameworkHelper()
    { }

	public void onCreateHelper()
	{ }

	//------------------------------------------------------------------

    public static boolean isSdPresent()
    {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Measures external storage when it is mounted, otherwise the data partition. Free bytes are
     * available blocks times block size; for example, 1,000 blocks of 4,096 bytes give 4,096,000.
     */
    public Long getStorageFreeSpace()
    {
        File path;
        if (isSdPresent())
        {
            path = Environment.getExternalStorageDirectory();
        }
        else
        {
            path = Environment.getDataDirectory();
        }
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();

        return availableBlocks * blockSize;        
    }
    
	/**
	 * Putting null for a key in SharedPreferences removes it, so the next generateNotification
	 * reads the "" default and starts a new list. commit writes synchronously.
	 */
	private static void clearNotifications(Context context)
	{
		Logger.info("[NOTIFICATIONS] clear");

		// clearing of shared preferences with notification messages

		SharedPreferences preferences = context.getSharedPreferences(GameConfig.getPackageName(), Context.MODE_MULTI_PROCESS);

		try
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString(ACountryBase.PREFS_TAG, null);

				editor.commit();
			}
		}
		catch (Exception e)
		{
			Logger.error("[NOTIFICATIONS] notifications not cleared: " + e.getMessage());

		}
	}

	// local notification with showing in the status bar

	public static void generateNotification(Context context, String title, String body, String customDataAF, HashMap<String, String> customDataHM, boolean remote, boolean vibration)
	{
		// preparing of notification parameters

		long when = System.currentTimeMillis();

		// preparing of pending intent
		Intent contentIntent = new Intent(context, GameConfig.getAppClass());
		// SINGLE_TOP delivers a tap to an activity already on top through onNewIntent. NEW_TASK is
		// required because the context passed in need not be an activity.
		contentIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		SharedPreferences preferences = context.getSharedPreferences(GameConfig.getPackageName(), Context.MODE_MULTI_PROCESS);

		// Past messages are stored as one string joined with ":::", and the new body is appended
		// before the whole string is split again. With nothing stored, "" becomes ":::hi" and
		// splits to ["", "hi"]; the empty first entry is skipped later, so one message shows. A
		// null body returns before anything is shown.
		String notifyData = preferences.getString(PREFS_TAG, "");

		String[] messages;
		try
		{
			if (notifyData == null || body == null)
			{
				Logger.error("[NOTIFICATIONS] notify failed, returning");
				return;
			}

			notifyData += SPLIT_SEPARATOR + body;

			messages = notifyData.split(SPLIT_SEPARATOR);
		}
		catch (Exception e)
		{
			Logger.error("[NOTIFICATIONS] notify failed, skip generation: " + e.getMessage());
			return;
		}

        int notification_type = 0;

		// customDataHM must be non-null. When it has entries, it travels in the intent under the
		// remote or local key, and a notification_type entry is parsed as an int and passed to
		// GameConfig.getRemoteViews.
		if (customDataHM.isEmpty() == false)
		{
			if (remote)
			{
				contentIntent.putExtra(Globals.REMOTE_NOTIFY_CUSTOM_DATA, customDataHM);
			}
			else
			{
				contentIntent.putExtra(Globals.LOCAL_NOTIFY_CUSTOM_DATA, customDataHM);
			}

            if (customDataHM.containsKey("notification_type"))
            {
                notification_type = Integer.parseInt(customDataHM.get("notification_type"));

                Logger.info("[NOTIFICATIONS]"
                        + " notif_type " + customDataHM.get("notification_type")
                        + " integer " + notification_type);
            }
		}

		// This extra lets onCreate_gt and onNewIntent recognise a launch from a notification and
		// clear the stored list.
		contentIntent.putExtra(INTENT_NOTIFICATION, true);

		if (customDataAF != null)
		{
			contentIntent.putExtra(Globals.APPS_FLYER_NOTIFY_DATA, customDataAF);
		}

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras are
		// replaced by those of the latest notification.
		PendingIntent contentPendingIntent = PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// building of pending notifications

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		if (vibration)
		{
			builder.setDefaults(Notification.DEFAULT_SOUND);
		}

		int numMessages = 0;
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

		// Walks the list backwards so the newest message is the first inbox line; empty entries
		// are not counted. With stored ":::a" and body "b", the lines are "b" then "a" and
		// numMessages is 2.
		for (int i = messages.length - 1; i >= 0; --i)
		{
			if (!messages[i].isEmpty())
			{
				++numMessages;
				inboxStyle.addLine(messages[i]);
			}
		}

		// For a single message, the expandable big text shows the full body.
		if (numMessages == 1)
		{
			bigTextStyle.bigText(body);
		}

		// Below Android O, a delete intent is attached, so dismissing the notification clears the
		// stored list through the static receiver.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			// deleting intent for notification
			Intent deleteIntent = new Intent(NOTIFICATION_DELETED_ACTION);

			PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(context, 0, deleteIntent, 0);
			context.getApplicationContext().registerReceiver(receiver, new IntentFilter(NOTIFICATION_DELETED_ACTION));
			Logger.info("[NOTIFICATIONS] BroadcastReceiver register");

			// add rising of pending intent on notification delete
			builder.setDeleteIntent(pendingDeleteIntent);
		}

		builder.setSmallIcon(GameConfig.getSmallNotificationIcon(), 0)
				.setContentTitle(title)
				.setTicker(body)
				.setContentText(body)
				.setWhen(when)
				.setContentIntent(contentPendingIntent)
				.setAutoCancel(true);

		if (numMessages > 1)
		{
			// Several messages: show all of them in inbox style together with their count

			builder.setNumber(numMessages).setStyle(inboxStyle);
		}
        else
        {
            builder.setStyle(bigTextStyle);
        }

        //Set large icon
		if (GameConfig.useLargeNotifyIcon())
        {
			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), GameConfig.getNotificationIcon()));
		}

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// On Android O and later the channel must exist before posting; creating it again with
			// the same id does not add a second channel.
			NotificationChannel channel = new NotificationChannel("channel_01", "channel_1", NotificationManager.IMPORTANCE_HIGH);
			mNotificationManager.createNotificationChannel(channel);
			builder.setChannelId("channel_01");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        {
			// Index 0 asks GameConfig for the collapsed custom layout and index 1 for the expanded
			// one; a null result keeps the standard layout.
			RemoteViews customRV = GameConfig.getRemoteViews(0, notification_type, title, body);
            if (customRV != null)
            {
                builder.setCustomContentView(customRV);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    builder.setCustomHeadsUpContentView(customRV);
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) //retricted to devices with the JellyBean Android 4.1 OS and above
        {
			RemoteViews customBigRV = GameConfig.getRemoteViews(1, notification_type, title, body);
            if (customBigRV != null)
            {
                builder.setCustomBigContentView(customBigRV);
            }
        }


		Notification notification = builder.build();

		try
		{
			// The same id, 0, is used each time, so the new notification replaces the previous one
			// instead of adding another.
			mNotificationManager.notify(0, notification);
		}
		catch (Exception e)
		{
			Logger.error("[NOTIFICATIONS] notify failed: " + e.getMessage());
		}

		// The list is written back only below Android O. Entries 0 to 20 are kept, at most 21
		// including the leading empty one; for example, ["", "a", "b"] is rebuilt as ":::a:::b".
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			try
			{
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
				{
					String data = "";

					for (int i = 0; i < messages.length; ++i)
					{
						if (i > 0)
						{
							data += SPLIT_SEPARATOR;
						}

						data += messages[i];

						if (i == 20)
						{
							break;
						}
					}

					editor.putString(ACountryBase.PREFS_TAG, data);

					editor.commit();
				}
			}
			catch (Exception e)
			{
				Logger.error("[NOTIFICATIONS] notifications not saved: " + e.getMessage());
			}
		}
	}

};
