/*
 * Bridges an Android activity (ACountryBase) to a native game engine over JNI, through one
 * process-wide instance made by create and reached through instance. init builds the platform
 * services (preferences, paths, UI, ads, sound, notifications, purchases, chat), sends device,
 * memory, language and platform data to native code and then calls nativeInit. Activity lifecycle,
 * GL surface, touch, back-button and timer events are forwarded to native methods, mostly after
 * making the view's GL context current. surfaceCreated creates a TimerHandler whose fires render
 * frames on the view's context; onWindowFocusChanged starts and stops it, and surfaceDestroyed and
 * destroy discard it. The engine is also offered email, SMS, clipboard, contacts and
 * advertising-key lookups.
 */
package com.ralvanex.acountry;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.PowerManager;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewConfiguration;

import androidx.core.content.FileProvider;

import com.ralvanex.acountry.adsreward.AdsFactory;
import com.ralvanex.acountry.adsreward.SqBidderKit;
import com.ralvanex.acountry.advertising.Statistics;
import com.ralvanex.acountry.iap.InAppPurchase;
import com.ralvanex.acountry.iap.InAppPurchaseBase;
import com.ralvanex.acountry.socnetapi.NetworkFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TimerHandlerDelegate so that the TimerHandler built in surfaceCreated can call back
 * onTimerFire for frames and onUpdateMemoryFire for memory refreshes.
 */
public class GameMain implements TimerHandler.TimerHandlerDelegate {
    /**
     * The hosting activity, set once by the constructor; most methods dereference it without a
     * null check, and destroy leaves it set.
     */
    private ACountryBase mCountry = null;
    /**
     * Directory helper built in init and exposed through getAppActiveDir; setupPaths(null) and
     * sendEmail_mt build their own temporary helpers instead of reusing this one.
     */
    private ApplicationActivityDirectory m_AppActiveDir = null;
    private NetworkFactory soc_net_factory = null;
    private AdsFactory ads_provider_factory = null;
    private SqBidderKit sq_bidder_kit = null;
    private Preferences prefs = null;
    private SoundManager sound_manager = null;
    private InAppPurchaseBase inapp_purchase = null;
    private PlatformUI platformUI = null;
    private Statistics statistics = null;
    private LocalNotifications localNotifications = null;
    private DeviceUuidFactory deviceUuidFactory = null;
    /**
     * Set by onStop and destroy and cleared by setupPaths; while true, the next onStart sends the
     * native paths again from a freshly built directory helper.
     */
    private boolean needLogRotate;
    private ChatClientAdapter chatClientAdapter;
    /**
     * Initial text logged by init unless verifyExternalPrefs has replaced it with its own status.
     */
    private String prefsVerificationStatus = "skip verification";
    /**
     * Exists only between surfaceCreated and surfaceDestroyed or destroy, so timerHandlerStart and
     * timerHandlerStop do nothing outside that window.
     */
    private TimerHandler timerHandler = null;
    /**
     * Singleton slot: create fills it only when empty, and destroy clears it right after
     * nativeDestroy, so the next create builds a fresh native side.
     */
    private static GameMain mInstance = null;

    /**
     * Acquired in surfaceCreated and released and cleared in surfaceDestroyed.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Set only when init reaches its end successfully; nothing here resets it to false.
     */
    private boolean inited = false;
    /**
     * stopped and paused both start true; onStart and onResume clear both, onPause sets only
     * paused, and onStop sets only stopped.
     */
    private boolean stopped = true;
    private boolean paused = true;

    private native void nativeCreate();
    private native void nativeDestroy();
    private native void nativeOnStart();
    private native void nativeOnResume();
    private native void nativeOnPause();
    private native void nativeOnStop();
    private native void nativeDeviceInfo(int width, int height, int interface_paradigm, int orientation, double scale, int pixelWidth, int pixelsHeight, double xdpi, double ydpi, double ppi);
    private native boolean nativeInit();
    private native void nativeOnTerminate();
    private native boolean nativeGLRender();
    private native void nativeOnGLInit(int width, int height);
    private native void nativeOnGLResize(int width, int height);
    private native void nativeOnGLDeinit();
    private native boolean nativeOnBackPressed();
    private static native void nativeOnScroll(float val);
    private native void nativeMotionDown(boolean first);
    private native void nativeMotionMove();
    private native void nativeMotionUp();
    private native void nativeMotionSend();
    private native void nativeMotionAppendPoint(int point_id, float x, float y);
    private native void nativeOnLowMemory();
    private native void nativeLowMemoryStorage();
    private native void nativeUpdateMemoryInfo();
    private native boolean nativeIsDisableSleep();
    private native String nativeGetAdvestingKeys(String netkey, String uniqueString);
    public native boolean nativeHandleUrl(String uri);
    private native boolean nativeIsAdvertisingServiceAvailable(String uniqueString);
    /**
     * Posted by onTimerFire to run on the view's GL context; nativeGLRender renders one frame, and
     * the buffers are swapped only when it returns true.
     */
    final  Runnable timerRunable = new Runnable() {
        @Override
        public void run() {
            if (nativeGLRender()) {
                ACountryView view = mCountry.getCountryView();
                if (view != null) {
                    view.swap();
                }
            }
        }
    };

    public static boolean isProduction()
    {
        return nativeIsProduction();
    }

    public boolean isInited()
    {
        return inited;
    }
    public boolean isStopped()
    {
        return stopped;
    }
    public boolean isPaused()
    {
        return paused;
    }

    /**
     * Called before native calls that may use GL state; when there is no view it only logs, and
     * the caller still goes on to its native call.
     */
    private void glViewMakeCurrent()
    {
        ACountryView glView = mCountry.getCountryView();

        if (glView != null)
            glView.makeCurrent();
        else
            Logger.info("[GameMain] !view");
    }

    /**
     * Yields 0 when there is no view, which the touch code then uses as the height in its Y flip.
     */
    private int glViewHeight()
    {
        int result = 0;
        ACountryView glView = mCountry.getCountryView();

        if (glView != null)
            result = glView.getHeight();

        return result;
    }

    private int glViewWidth()
    {
        int result = 0;
        ACountryView glView = mCountry.getCountryView();

        if (glView != null)
            result = glView.getWidth();

        return result;
    }

    /**
     * Order: resend paths if onStop or destroy asked for it, start the platform UI, make GL
     * current before nativeOnStart, then forward any proxy and any notification payload carried by
     * the activity's intent.
     */
    public void onStart()
    {
        Logger.info("[GameMain] onStart");

        // Passing null makes setupPaths build a new directory helper from prefs and the base
        // context rather than reusing m_AppActiveDir.
        if (needLogRotate)
            setupPaths(null);

        if (platformUI != null)
            platformUI.onStart();

        glViewMakeCurrent();
        nativeOnStart();
        checkDeviceProxy();
        setNativeNotificationCustomData();
        stopped = false;
        paused = false;
    }

    /**
     * Puts sound into sleep mode and lowers the music before the native pause; only paused is set,
     * stopped is left as it was.
     */
    public void onPause()
    {
        Logger.info("[GameMain] onPause");
        glViewMakeCurrent();

        if (ads_provider_factory != null)
            ads_provider_factory.onPause();

        if (sound_manager != null)
        {
            sound_manager.setSleepMode(true);
            sound_manager.reduceMusicVolume();
        }

        if (platformUI != null)
            platformUI.onPause();

        nativeOnPause();
        paused = true;
    }

    /**
     * Resumes platform UI, social and ad services before the native resume, then clears both
     * stopped and paused.
     */
    public void onResume()
    {
        Logger.info("[GameMain] onResume");
        glViewMakeCurrent();

        if (platformUI != null)
            platformUI.onResume();

        if(soc_net_factory != null)
            soc_net_factory.onResume();

        if(ads_provider_factory != null)
            ads_provider_factory.onResume();

        // Sound is woken and its volume restored only when the sound manager reports no locked
        // screen; otherwise the sleep mode from onPause remains.
        if (sound_manager != null && !sound_manager.checkLockedScreen()) {
            sound_manager.setSleepMode(false);
            sound_manager.restoreMusicVolume();
        }

        nativeOnResume();
        stopped = false;
        paused = false;
    }

    public void onStop()
    {
        Logger.info("[GameMain] onStop");

        // Makes the next onStart send the native paths again.
        needLogRotate = true;
        if (platformUI != null)
            platformUI.onStop();

        glViewMakeCurrent();

        nativeOnStop();
        stopped = true;
    }

    public void onInternalStorageLow()
    {
        nativeLowMemoryStorage();
    }

    /**
     * Refreshes the native memory figures first so the engine sees current numbers when it handles
     * the low-memory signal.
     */
    public void onLowMemory()
    {
        setNativeMemoryInfo();

        glViewMakeCurrent();
        nativeOnLowMemory();
    }

    /**
     * Every result is offered to all three services regardless of requestCode; each decides for
     * itself whether the request was its own.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(soc_net_factory != null)
            soc_net_factory.onActivityResult(requestCode, resultCode, data);

        if(ads_provider_factory != null)
            ads_provider_factory.onActivityResult(requestCode, resultCode, data);

        if(inapp_purchase != null)
            inapp_purchase.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * getInches, ppiNormalization, getScale and getTheme only delegate to DisplayUtils with the
     * same arguments.
     */
    public double getInches(int widthPixels, int heightPixels, double xdpi, double ydpi)
    {
        return DisplayUtils.getInches(widthPixels, heightPixels, xdpi, ydpi);
    }

    public double ppiNormalization(int widthPixels, int heightPixels, double xdpi, double ydpi)
    {
        return DisplayUtils.ppiNormalization(widthPixels, heightPixels, xdpi, ydpi);
    }

    public double getScale(int width, int height, double xdpi, double ydpi, int interfaceParadigm)
    {
        return DisplayUtils.getScale(width, height, xdpi, ydpi, interfaceParadigm);
    }

    public int getTheme(int width, int height, double xdpi, double ydpi)
    {
        return DisplayUtils.getTheme(width, height, xdpi, ydpi);
    }

    public void ShowParadigmError(String ErrorMessage)
    {
        // Uses the activity as the dialog context and prefixes the message with a fixed heading;
        // the dialog can be dismissed by the user.
        AlertDialog.Builder builder = new AlertDialog.Builder(mCountry);
        ErrorMessage = "Invalid paradigm or scale! \n\n" + ErrorMessage;
        builder.setMessage(ErrorMessage).setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Logs the chosen interface paradigm (codes 0 to 3 by name, anything else as unknown), then
     * gives native code the logical size, paradigm code, orientation, scale, physical pixel size,
     * both DPIs and the normalized PPI. Any exception is logged with its stack trace and
     * swallowed, so nativeDeviceInfo is then not called for this size.
     */
    public void setParadigmAndScale(int width, int height)
    {
        try
        {
            Logger.info("[GameMain] setParadigmAndScale... width: " + width + " height: " + height);
            DisplayUtils.InterfaceParadigm toUse = DisplayUtils.getInterfaceParadigm(mCountry);

            switch (toUse.getInterfaceType())
            {
            case 0:
                Logger.info("[GameMain] Select interface paradigm: INTERFACE_PARADIGM_PHONE");
                break;
            case 1:
                Logger.info("[GameMain] Select interface paradigm: INTERFACE_PARADIGM_HIRES");
                break;
            case 2:
                Logger.info("[GameMain] Select interface paradigm: INTERFACE_PARADIGM_TABLET");
                break;
            case 3:
                Logger.info("[GameMain] Select interface paradigm: INTERFACE_PARADIGM_TABLET_HIRES");
                break;
            default:
                Logger.info("[GameMain] Select interface paradigm: INTERFACE_PARADIGM_UNKNOW");
                break;
            }

            DisplayMetrics displayMetrics = DisplayUtils.getDisplayMetrics(mCountry);

            nativeDeviceInfo(width,
                             height,
                             toUse.getInterfaceType(),
                             DisplayUtils.getOrientation(mCountry),
                             toUse.getScale(),
                             displayMetrics.widthPixels,
                             displayMetrics.heightPixels,
                             displayMetrics.xdpi,
                             displayMetrics.ydpi,
                             ppiNormalization(displayMetrics.widthPixels,
                                              displayMetrics.heightPixels,
                                              displayMetrics.xdpi,
                                              displayMetrics.ydpi));
        }
        catch(Exception e)
        {
            Logger.error("[GameMain] setParadigmAndScale:init failed: " + e.toString());
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            pw.flush();
            Logger.error("[GameMain] setParadigmAndScale:init failed backtrace: " + sw.toString());
        }
    }

    /**
     * Returns the existing instance when there is one, even when country is a different activity;
     * the argument is used only when the first instance is built.
     */
    public static GameMain create(ACountryBase country)
    {
        if(mInstance == null)
            mInstance = new GameMain(country);

        return mInstance;
    }

    /**
     * Finishes the activity tied to the existing instance when it is a different activity from
     * sender; the singleton itself is left in place, and any exception is logged with its stack
     * trace.
     */
    public static void forceFinishPrevInstance(ACountryBase sender)
    {
        try
        {
            if(mInstance != null)
            {
                Logger.error("[GameMain] forceFinishPrevInstance");
                // When the previous activity is sender itself, the else branch runs and logs the
                // null message even though mCountry is set.
                if(mInstance.mCountry != null && mInstance.mCountry != sender)
                {
                    Logger.error("[GameMain] forceFinishPrevInstance mCountry.finish() instance=0x" + mInstance.mCountry);
                    mInstance.mCountry.forceFinish_gt();
                    Logger.error("[GameMain] forceFinishPrevInstance mCountry.finish() <- ");
                }
                else
                    Logger.error("[GameMain] forceFinishPrevInstance mCountry is null");
            }
            else
                Logger.error("[GameMain] forceFinishPrevInstance mInstance is null");
        }
        catch(Exception e)
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            pw.flush();
            Logger.error("[GameMain] forceFinishPrevInstance failed: " + e.toString() + " " + sw.toString());
        }
    }

    /**
     * Stops the timer first so no render runnable is posted during teardown, then destroys the
     * native side once and releases the view. Only the purchase service and platform UI receive
     * destroy calls; the other services are only dropped.
     */
    public void destroy()
    {
        timerHandlerStop();
        timerHandler = null;
        glViewMakeCurrent();
        // Guards against a second nativeDestroy when destroy runs after the singleton slot is
        // already empty.
        if(mInstance != null)
        {
            nativeDestroy();
            mInstance = null;
        }

        // Needs mCountry, which destroy never clears, so the view can still be reached here.
        ACountryView view = mCountry.getCountryView();
        if(view != null)
            view.deinit();

        soc_net_factory = null;
        ads_provider_factory = null;
        sq_bidder_kit = null;
        sound_manager = null;
        if(inapp_purchase != null)
            inapp_purchase.destroy();
        inapp_purchase = null;
        if(platformUI != null)
            platformUI.destroy();
        platformUI = null;
        statistics = null;
        localNotifications = null;
        deviceUuidFactory = null;
        chatClientAdapter = null;
        // Turns native log forwarding off; the constructor of the next instance turns it back on.
        Logger.SetEnableNativeLog(false);
        needLogRotate = true;
        Logger.info("[GameMain] destroy");
    }

    public static GameMain instance()
    {
        return mInstance;
    }

    public static boolean haveInstance()
    {
        return mInstance != null;
    }

    /**
     * Only create calls this; native log forwarding is switched on before nativeCreate builds the
     * native side.
     */
    private GameMain(ACountryBase country)
    {
        Logger.info("[GameMain] ctr begin");
        mCountry = country;

        Logger.SetEnableNativeLog(true);
        nativeCreate();

        Logger.info("[GameMain] ctr end");
    }

    /**
     * Sends the APK, document and cache directories to native code and clears needLogRotate; with
     * a null argument it builds a new helper from prefs, so prefs must already exist.
     */
    private void setupPaths(ApplicationActivityDirectory dir)
    {
        if(dir == null)
            dir = new ApplicationActivityDirectory(prefs, mCountry.getBaseContext());

        nativeSetPaths(dir.getApkDirectory(), dir.getDocumentDirectory(), dir.getCacheDirectory());
        needLogRotate = false;
    }

    /**
     * Wakes sound, restores the volume and starts music through playMusic(true) only when the
     * screen is not reported locked; sound_manager must already exist.
     */
    public void reinitSound() {
        if (!sound_manager.checkLockedScreen()) {
            sound_manager.setSleepMode(false);
            sound_manager.restoreMusicVolume();
            sound_manager.playMusic(true);
        }
    }

    /**
     * Builds the services in dependency order: prefs before the directory helper, which takes
     * prefs, and the UUID factory before setNativePlatformInfo, which reads the UID. Returns false
     * when the view fails to init, nativeInit fails or any exception is thrown (logged as fatal);
     * in each case inited stays false.
     */
    public boolean init()
    {
        try
        {
            soc_net_factory = new NetworkFactory(mCountry);
            prefs = new Preferences(mCountry);
            prefs.init();
            m_AppActiveDir = new ApplicationActivityDirectory(prefs, mCountry);
            // Native paths are set before any other native setup call that follows here, and
            // before nativeInit.
            setupPaths(m_AppActiveDir);

            // initCrashlytics runs only once isGdprAccepted is true.
            if (mCountry.isGdprAccepted())
                mCountry.initCrashlytics();

            platformUI = new PlatformUI(mCountry, this);
            platformUI.init();

            statistics = new Statistics(mCountry, this);
            ads_provider_factory = new AdsFactory(mCountry);

            sq_bidder_kit = new SqBidderKit(mCountry);

            Logger.info("[GameMain] create document and cache dirs");
            // Results of createDir are ignored, so an uncreatable directory does not stop init.
            createDir(m_AppActiveDir.getDocumentDirectory());
            createDir(m_AppActiveDir.getCacheDirectory());

            sound_manager = new SoundManager(mCountry.getAssets(), (AudioManager)mCountry.getSystemService(Context.AUDIO_SERVICE));
            sound_manager.setPowerManager((PowerManager)mCountry.getSystemService(Context.POWER_SERVICE));
            sound_manager.setKeyguardManager((KeyguardManager)mCountry.getSystemService(Context.KEYGUARD_SERVICE));

            // Starts in sleep mode when the screen is reported locked at launch.
            if(sound_manager.checkLockedScreen())
                sound_manager.setSleepMode(true);

            localNotifications = new LocalNotifications(mCountry);
            localNotifications.clearBackgroundNotifications();
            // Must exist before setNativePlatformInfo, whose getUID call dereferences this
            // factory.
            deviceUuidFactory = new DeviceUuidFactory(mCountry.getApplicationContext(), prefs);
            setNativePlatformInfo();
            setNativeMemoryInfo();

            // The primary payment system code comes from native code through
            // getPrimaryPaymentSystem.
            inapp_purchase = new InAppPurchase(mCountry, prefs, getPrimaryPaymentSystem());
            inapp_purchase.start();
            chatClientAdapter = new ChatClientAdapter(mCountry);
            Logger.info("[GameMain] primary payment system: " + inapp_purchase.getPrimaryPaymentSystemAsString());
            Logger.info("[GameMain] external prefs status: " + prefsVerificationStatus);
            m_AppActiveDir.dump();
            String device_lang;
            // Free space is logged in whole megabytes by integer division, for example
            // 1,572,864,000 bytes / 1,048,576 = 1500 Mb.
            long   storage_free_space = mCountry.getStorageFreeSpace();
            if(ACountryBase.isSdPresent())
                Logger.info("[GameMain] device has SD card, free space: " + storage_free_space / (1024 * 1024) + " Mb");
            else
                Logger.info("[GameMain] device has no SD card, free space: " + storage_free_space / (1024 * 1024) + " Mb");

            device_lang = Locale.getDefault().getLanguage();
            String device_locale = Locale.getDefault().toString();
            Logger.info("[GameMain] device default language: " + device_lang);
            Logger.info("[GameMain] device default locale: " + device_locale);
            Logger.info("[GameMain] setting language to device default locale: '" + device_locale + "'");

            // The full default locale string (such as en_US) is passed, not only the language code
            // logged above.
            nativeSetLanguageCode(device_locale);
            ACountryView view = mCountry.getCountryView();

            // A failed view init returns false before nativeInit runs.
            if(!view.init())
                return false;

            // Registers the platform UI to receive global layout callbacks of the view.
            view.getViewTreeObserver().addOnGlobalLayoutListener(platformUI);

            final ViewConfiguration configuration = ViewConfiguration.get(view.getContext());
            // Gives native code the platform's scaled touch slop in pixels for the view's context.
            nativeSetTouchSlop(configuration.getScaledTouchSlop());

            if(!nativeInit())
                return false;

            inited = true;
            return true;
        }
        catch(Exception e)
        {
            Logger.fatal("[GameMain] init error: " + e.getMessage());
        }

        return false;
    }

    public boolean isDisableSleepMode() { return nativeIsDisableSleep(); }
    public PlatformUI getPlatformUI()           { return platformUI; }
    public Preferences getSharedPrefs()         { return prefs; }
    public InAppPurchaseBase getPurchaseAdapter() { return inapp_purchase;}
    public SoundManager getSoundManager()       { return sound_manager; }
    public NetworkFactory getNetworkFactory()   { return soc_net_factory; }
    public AdsFactory getAdsProviderFactory() { return ads_provider_factory; }
    public SqBidderKit getBidderKit()           { return sq_bidder_kit; }
    public Statistics getStatisticsAdapter()    { return statistics; }
    public LocalNotifications getLocalNotificationsMgr()    { return localNotifications; }
    public ChatClientAdapter getChatClientAdapter() {return chatClientAdapter;}
    public ApplicationActivityDirectory getAppActiveDir() { return m_AppActiveDir; }

    /**
     * The URL is the configured protocol prefix with appId appended directly, opened through an
     * ACTION_VIEW intent.
     */
    public void goToRateApp(String appId)
    {
        String url = GameConfig.getAndroidProtocol() + appId;
        Logger.info("[GameMain] goToRateApp (" + url + ")");
        mCountry.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Carries sendEmail's arguments so sendEmail_mt can run on the UI thread; exceptions there are
     * logged and do not reach the caller.
     */
    class RunnableSendEmail implements Runnable {
        String from;
        String to;
        String body;
        String subject;
        String attach;
        String mime;
        byte[] byteBuffer;

        RunnableSendEmail(String from, String to, String body, String subject, String attach, String mime, byte[] byteBuffer) {
            this.from = from;
            this.to = to;
            this.body = body;
            this.subject = subject;
            this.attach = attach;
            this.mime = mime;
            this.byteBuffer = byteBuffer;
        }

        @Override
        public void run() {
            try {
                sendEmail_mt(from, to, body, subject, attach, mime, byteBuffer);
            } catch(Exception e) {
                Logger.info("[PLATFORM] sendEmail exeption: " + e.getMessage());
            }
        }
    }

    /**
     * Returns at once; the work is queued on the activity's UI thread through runOnUiThread.
     */
    public void sendEmail(String from, String to, String body, String subject, String attach, String mime, byte[] byteBuffer) {
        mCountry.runOnUiThread(new RunnableSendEmail(from, to, body, subject, attach, mime, byteBuffer));
    }

    /**
     * Sends without attachment when the buffer is null or empty; otherwise writes it to a file
     * named attach in the document directory, turns it into a content URI from the FileProvider,
     * falling back to a file URI, and attaches that. Any failure while preparing the attachment
     * sends the email without one.
     */
    public void sendEmail_mt(String from, String to, String body, String subject, String attach, String mime, byte[] byteBuffer)
    {
        Logger.info("[GameMain] sendEmail");

        if(byteBuffer == null || byteBuffer.length <= 0)
            Phonebook.sendEmail(mCountry, from, to, body, subject, null);
        else {
            try {
                ApplicationActivityDirectory dir = new ApplicationActivityDirectory(prefs, mCountry);
                Uri uri = null;
                File file = new File(dir.getDocumentDirectory() + File.separator + attach);
                Logger.info("new File (" + Uri.fromFile(file) + ")");
                // An existing file is deleted and recreated, and the stream opened with append
                // false starts it empty in either case.
                if (!file.exists()) {
                    Logger.info("create attach File");
                    file.createNewFile();
                } else {
                    Logger.info("delete old attach File");
                    file.delete();
                    file.createNewFile();
                }
                FileOutputStream output = new FileOutputStream(file, false);
                try {
                    output.write(byteBuffer);
                    output.flush();
                } finally {
                    output.close();
                }

                // The provider authority is the package name plus .fileprovider, for example a
                // package p gives p.fileprovider.
                String file_provider = GameConfig.getPackageName() + ".fileprovider";
                Logger.info("[email] file provider: " + file_provider);

                try {
                    uri = FileProvider.getUriForFile(mCountry, file_provider, file);
                    Logger.info("[email] uri:" + uri.toString());
                } catch (Exception e) {
                    Logger.error("[email] get uri exception: " + e);
                }

                // Only when getUriForFile threw does uri stay null and the plain file URI get
                // used.
                if(uri == null) {
                    uri = Uri.fromFile(file);
                    Logger.info("[email] use deprecated uri: " + uri.toString());
                }

                Phonebook.sendEmail(mCountry, from, to, body, subject, uri);
            } catch (Exception e) {
                Logger.error("[email] unable attach file to email: " + e.getMessage());
                Phonebook.sendEmail(mCountry, from, to, body, subject, null);
            }
        }
    }

    public void sendSms(String number, String text, String callbackData)
    {
        Phonebook.sendSms(mCountry, null, number, text);
    }

    public boolean canSendSms()
    {
        return Phonebook.canSendSms(mCountry);
    }

    public boolean canSendEmail()
    {
        return Phonebook.canSendEmail(mCountry);
    }

    public String getContacts()
    {
        return Phonebook.getJSONContacts(mCountry);
    }

    /**
     * Uses the android.text ClipboardManager; returns true whenever setText does not throw.
     */
    public boolean setToClipboard(final String text)
    {
        Logger.info("[ACTIVITY] setToClipboard text: " + text);
        ClipboardManager clipboard = (ClipboardManager) mCountry.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(text);

        return true;
    }

    /**
     * Needs init to have created deviceUuidFactory; before that this call throws a
     * NullPointerException.
     */
    public String getUID()
    {
        return deviceUuidFactory.getDeviceUuid();
    }

    private boolean createDir(String path)
    {
        // An existing directory counts as success. A failed mkdirs, a SecurityException or other
        // exception from mkdirs yields false. init ignores the result.
        File dir   = new File(path);
        boolean ok = false;
        if(dir.exists())
        {
            Logger.info("[GameMain] dir \"" + path + "\" is exist");
            ok = true;
        }
        else
        {
            try
            {
                if(!dir.mkdirs())
                {
                    Logger.error("[GameMain] unable to create dir \"" + path + "\"");
                    ok = false;
                }
                else
                {
                    Logger.error("[GameMain] create dir \"" + path + "\"");
                    ok = true;
                }
            }
            catch(SecurityException e)
            {
                Logger.error("[GameMain] unable to create dir \"" + path + "\" reason:" + e.getMessage());
            }
            catch(Exception e)
            {
                Logger.error("[GameMain] unable to create dir \"" + path + "\" reason:" + e.getMessage());
            }
        }
        return ok;
    }

    private native void nativeSetPaths(String apk, String work, String cache);
    private native static void nativeSetLanguageCode(String language);
    private native void nativeSetTouchSlop(int value);
    private native static boolean nativeNeedOpenGLES2();
    private native static boolean nativeNeed3dRendering();
    private native static int nativeGetPrimaryPaymentSystem();
    private native static boolean nativeIsProduction();

    /**
     * The payment system code is decided by native code.
     */
    private int getPrimaryPaymentSystem()
    {
        return nativeGetPrimaryPaymentSystem();
    }

    /**
     * On the first call after a fresh install, detected by the Installed flag in prefs being
     * absent or false, deletes preferences.txt inside prefsFullDir; later calls find the flag and
     * delete nothing. Returns false only when prefs is missing or the deletion throws, with the
     * reason kept in prefsVerificationStatus.
     */
    protected boolean verifyExternalPrefs(String prefsFullDir)
    {
        prefsVerificationStatus = "";
        String prefsFullName  = prefsFullDir + File.separator + "preferences.txt";
        boolean applicationWasInstalledBefore = false;

        if(prefs == null)
        {
            prefsVerificationStatus = "detect app installation fail: no prefs";
            return false;
        }

        // The flag is read with false as default and then set to true at once, so only the first
        // call that finds it unset counts as a new installation.
        applicationWasInstalledBefore = prefs.getBool("Application", "Installed", applicationWasInstalledBefore);
        prefs.setBool("Application", "Installed", true);

        if(applicationWasInstalledBefore)
            prefsVerificationStatus += "not new app installation";
        else
        {
            prefsVerificationStatus += "new app installation. try delete prefs: \"" + prefsFullName + "\"";

            try
            {
                File file = new File(prefsFullName);

                // For prefsFullDir d the file checked is d plus the separator plus
                // preferences.txt; a missing file only adds a skip note.
                if(file.exists())
                {
                    file.delete();
                    prefsVerificationStatus += ". delete prefs: done";
                }
                else
                    prefsVerificationStatus += ". delete prefs: skip, file is not exist";
            }
            catch(SecurityException e)
            {
                prefsVerificationStatus += ". delete prefs error: " + e.getMessage();
                return false;
            }
            catch(Exception e)
            {
                prefsVerificationStatus += ". delete prefs error: " + e.getMessage();
                return false;
            }
        }

        return true;
    }

    private native void nativeSetMemoryInfo(long total_memory, long free_memory, long client_memory);

    /**
     * Sends total and available device RAM from ActivityManager, plus this process's total private
     * dirty memory.
     */
    private void setNativeMemoryInfo()
    {
        ActivityManager activityManager = (ActivityManager) mCountry.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        Debug.MemoryInfo debugMemoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(debugMemoryInfo);
        // Debug reports kilobytes, so multiplying by 1024 gives bytes, for example 51,200 kB
        // becomes 52,428,800.
        int total_memory = debugMemoryInfo.getTotalPrivateDirty() * 1024;

        Logger.info("ANDROID SDK report: total_memory = " + String.valueOf(memoryInfo.totalMem));
        nativeSetMemoryInfo(memoryInfo.totalMem, memoryInfo.availMem, total_memory);
    }

    private native void nativeSetPlatformInfo(String operating_system, String release, String manufacturer, String model, String device, String uid, boolean rooted);
    /**
     * Logs the Build fields, then passes the literal android as the OS name along with release,
     * manufacturer, model, device, the device UUID and the rooted flag.
     */
    private void setNativePlatformInfo()
    {
        String os_name       = System.getProperty("os.name");
        String android_uid   = getUID();
        Logger.info("[PLATFORM]      os: " + "android");
        Logger.info("[PLATFORM] release: " + Build.VERSION.RELEASE);
        Logger.info("[PLATFORM]     UID: " + android_uid);
        Logger.info("[PLATFORM]   board: " + Build.BOARD);
        Logger.info("[PLATFORM]     cpu: " + Build.CPU_ABI);
        Logger.info("[PLATFORM]   brand: " + Build.BRAND);
        Logger.info("[PLATFORM] display: " + Build.DISPLAY);
        Logger.info("[PLATFORM]      id: " + Build.ID);
        Logger.info("[PLATFORM]   manuf: " + Build.MANUFACTURER);
        Logger.info("[PLATFORM]   model: " + Build.MODEL);
        Logger.info("[PLATFORM]  device: " + Build.DEVICE);
        Logger.info("[PLATFORM] product: " + Build.PRODUCT);

        Logger.info("[GameMain] platform: '" + "android" + "'");
        Logger.info("[GameMain] device  : '" + Build.DISPLAY + "'");
        nativeSetPlatformInfo("android", Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL, Build.DEVICE, android_uid, checkDeviceRooted());
    }

    private boolean checkDeviceRooted()
    {
        // Short-circuits: stops at the first check that reports root, so the process-spawning
        // third check runs only when the first two are negative.
        return checkRootMethod1() || checkRootMethod2() || checkRootMethod3();
    }

    // Build signed with test keys
    private static boolean checkRootMethod1()
    {
        String buildTags = android.os.Build.TAGS;
        // A null tag string counts as not test-keys.
        return buildTags != null && buildTags.contains("test-keys");
    }

    // Known su / Superuser locations
    private static boolean checkRootMethod2()
    {
        String[] paths = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
        // Returns true at the first listed path that exists.
        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    // su resolvable through "which"
    private static boolean checkRootMethod3()
    {
        Process process = null;
        try
        {
            // Runs which su; one non-null output line means su was found on the path.
            process = Runtime.getRuntime().exec(new String[] { "/system/xbin/which", "su" });
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null) return true;
            else return false;
        }
        catch (Throwable t)
        {
            // Any failure, such as a missing which binary or denied execution, counts as not
            // rooted.
            return false;
        }
        finally
        {
            // The child process is destroyed on every path once it was started.
            if (process != null) process.destroy();
        }
    }

    /**
     * Reads the local notification payload from the launching intent and falls back to the remote
     * one only when the local one is absent. A non-empty payload is removed from the intent and
     * sent to native code as JSON, so a later onStart does not deliver it again; for example a map
     * with a to 1 becomes {"data":[{"key":"a","value":"1"}]}.
     */
    protected void setNativeNotificationCustomData()
    {
        Logger.info("[GameMain] updateNotificationCustomData");
        HashMap<?,?> actionMessages;
        boolean isRemoteNotificationActionMessages = false;
        actionMessages = (HashMap<?,?>) mCountry.getIntent().getSerializableExtra(Globals.LOCAL_NOTIFY_CUSTOM_DATA);
        if(actionMessages == null)
        {
            actionMessages = (HashMap<?,?>) mCountry.getIntent().getSerializableExtra(Globals.REMOTE_NOTIFY_CUSTOM_DATA);
            if(actionMessages != null)
                isRemoteNotificationActionMessages = true;
        }

        // A null or empty map sends nothing and leaves the intent extra in place.
        if((actionMessages != null) && !(actionMessages.isEmpty()))
        {
            if(isRemoteNotificationActionMessages)
            {
                mCountry.getIntent().removeExtra(Globals.REMOTE_NOTIFY_CUSTOM_DATA);
                Logger.info("[GameMain] geintent remote notification received");
            }
            else
            {
                mCountry.getIntent().removeExtra(Globals.LOCAL_NOTIFY_CUSTOM_DATA);
                Logger.info("[GameMain] geintent locale notification received");
            }
            Iterator it = actionMessages.entrySet().iterator();
            JSONObject root = new JSONObject();
            JSONArray data = new JSONArray();

            try
            {
                // On any JSONException the method returns without calling native code; the intent
                // extra was already removed, so the payload is dropped.
                root.put("data", data);
            }
            catch (JSONException e)
            {
                Logger.info("[GameMain] JSONException: " + e.toString());
                return;
            }

            while (it.hasNext())
            {
                Map.Entry pairs = (Map.Entry)it.next();
                Logger.info("[GameMain] data custom key: "+ pairs.getKey());
                Logger.info("[GameMain] data custom value: "+ pairs.getValue());

                try
                {
                    JSONObject dataEntry = new JSONObject();
                    // The entry is appended before it is filled; that works because the org.json
                    // array keeps a reference to the same object.
                    data.put(dataEntry);

                    dataEntry.put("key", pairs.getKey());
                    dataEntry.put("value", pairs.getValue());
                }
                catch (JSONException e)
                {
                    Logger.info("[GameMain] JSONException: " + e.toString());
                    return;
                }

                // Each consumed entry is also removed from the map itself.
                it.remove();
            }

            // The flag tells native code whether the payload came from the remote extra.
            nativeSetNotificationCustomData(root.toString(), isRemoteNotificationActionMessages);
        }
    }

    public static native void nativeSetNotificationCustomData(String customData, boolean isRemoteNotification);

    public void onGLInit(int width, int height)
    {
        // swap dimensions when they don't match the current orientation
        boolean valid = DisplayUtils.isDimentionsValid(mCountry, width, height);
        // For example, if DisplayUtils reports 1080 by 1920 as invalid for the current
        // orientation, rendering uses 1920 by 1080. Device info is sent through
        // setParadigmAndScale before nativeOnGLInit.
        int renderWidth  = valid ? width : height;
        int renderHeight = valid ? height : width;
        setParadigmAndScale(renderWidth, renderHeight);
        glViewMakeCurrent();

        nativeOnGLInit(renderWidth, renderHeight);
    }

    /**
     * Applies the same orientation check and swap as onGLInit before resending device info and
     * resizing natively.
     */
    public void onGLResize(int width, int height)
    {
        boolean valid = DisplayUtils.isDimentionsValid(mCountry, width, height);
        int renderWidth  = valid ? width : height;
        int renderHeight = valid ? height : width;
        setParadigmAndScale(renderWidth, renderHeight);
        glViewMakeCurrent();

        nativeOnGLResize(renderWidth, renderHeight);
    }

    public void onGLDeinit()
    {
        glViewMakeCurrent();
        nativeOnGLDeinit();
    }

    public boolean needOpenGLES2() { return nativeNeedOpenGLES2(); }
    public boolean need3DSurface (){ return nativeNeed3dRendering(); }
    public  native void nativeSetSkipTerminate(boolean value);
    public  native void nativeSetKeepAlive(boolean value);
    public  native void nativeGCMSetRegistrationId(String value);
    protected native void setDeviceProxy(String value);

    /**
     * Hands the registration id to native code on the game thread through runOnGameThread rather
     * than on the caller's thread.
     */
    public void setGCMRegistrationId(final String registrationId)
    {
        mCountry.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                nativeGCMSetRegistrationId(registrationId);
            }
        });
    }

    /**
     * Carries nativeOnBackPressed's answer out of runWithContext through its public result field,
     * which starts false.
     */
    class BackRunnable implements Runnable
    {
        public boolean result = false;
        public void run()
        {
            result = nativeOnBackPressed();
        }
    }

    public boolean handleUrl(String uri)
    {
        return nativeHandleUrl(uri);
    }

    /**
     * Returns false when there is no view.
     */
    public boolean onBackButtonPressed()
    {
        ACountryView glView = mCountry.getCountryView();
        boolean result = false;

        if(glView != null)
        {
            BackRunnable action = new BackRunnable();
            // The result is read right after runWithContext returns; it holds the native answer if
            // the action has run by then, otherwise false.
            glView.runWithContext(action);
            result = action.result;
        }

        return result;
    }

    public void setSkipTerminate(boolean value)
    {
        nativeSetSkipTerminate(value);
    }

    public void setKeepAlive(boolean value)
    {
        nativeSetKeepAlive(value);
    }

    /**
     * Rendering follows window focus: gaining focus wakes sound unless the screen is reported
     * locked and starts the timer, losing focus puts sound to sleep and stops the timer. An
     * exception from a sound call is logged and skips the timer call for that event.
     */
    public void onWindowFocusChanged(boolean hasFocus)
    {
        try
        {
            if (hasFocus)
            {
                if (!sound_manager.checkLockedScreen()) {
                    Logger.info("[GameMain] sound manager: setSleepMode(false)");
                    sound_manager.setSleepMode(false);
                }

                timerHandlerStart();
            } else {
                Logger.info("[GameMain] sound manager: setSleepMode(true)");
                sound_manager.setSleepMode(true);
                timerHandlerStop();
            }
        }
        catch(Exception e)
        {
            Logger.error("[GameMain] sound manager exception: " + e.getMessage());
        }
    }

    public boolean isAdvertisingServiceAvailable(String unique_id)
    {
        return nativeIsAdvertisingServiceAvailable(unique_id);
    }

    public String getAdvestingKeys(String networName, String uniqueString)
    {
        String result = nativeGetAdvestingKeys(networName, uniqueString);

        // A null or empty native answer is turned into an empty string and logged as a failure.
        if ((result == null) || (0 == result.length()))
        {
            Logger.error("[GameMain] getAdvestingKeys: Failed to get nativeGetAdvestingKeys for " + networName + " " + uniqueString);
            return "";
        }
        else
        {
            Logger.verbose("[GameMain] getAdvestingKeys result: " + result + " for " + networName + " " + uniqueString);
            return result;
        }
    }

    /**
     * Uses the same native lookup as getAdvestingKeys but returns only whether a non-empty answer
     * exists, without logging it.
     */
    public boolean isExistsAdvestingKeys(String networName, String uniqueString)
    {
        String result = nativeGetAdvestingKeys(networName, uniqueString);
        return !((result == null) || (0 == result.length()));
    }

    /**
     * Scroll events forward the vertical scroll axis value. Down, up, cancel and move (matched on
     * the whole action value) send every pointer. Secondary pointer down or up sends only the
     * pointer that changed and returns early. Any other action returns false.
     */
    public boolean onTouchEvent(MotionEvent event)
    {
        int point_count    = event.getPointerCount();
        int action         = event.getAction();
        // The masked action drops the pointer index bits, so the scroll check matches whichever
        // pointer the event names.
        int masked_action  = action & MotionEvent.ACTION_MASK;
        float scroll_value;

        if(masked_action == MotionEvent.ACTION_SCROLL)
        {
            scroll_value = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
            nativeOnScroll(scroll_value);

            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN)
            nativeMotionDown(true);
        else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL))
            nativeMotionUp();
        else if (event.getAction() == MotionEvent.ACTION_MOVE)
            nativeMotionMove();
        else if(event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)
        {
            nativeMotionDown(false);
            final int id = event.getActionIndex();
            // Y is flipped to a bottom-left origin as height minus y minus 1; with a 1080-pixel
            // view, y 0 becomes 1079 and y 1079 becomes 0.
            nativeMotionAppendPoint(event.getPointerId(id), event.getX(id), ((float)glViewHeight() - event.getY(id) - 1));
            nativeMotionSend();

            return true;
        }
        else if(event.getActionMasked() == MotionEvent.ACTION_POINTER_UP)
        {
            nativeMotionUp();
            final int id = event.getActionIndex();
            nativeMotionAppendPoint(event.getPointerId(id), event.getX(id), ((float)glViewHeight() - event.getY(id) - 1));
            nativeMotionSend();

            return true;
        }
        else
            return false;

        // Appends every current pointer with its id and flipped Y, then nativeMotionSend delivers
        // the batch opened by the down, up or move call above.
        for (int pos = 0; pos < point_count; pos++)
            nativeMotionAppendPoint(event.getPointerId(pos), event.getX(pos), ((float)glViewHeight() - event.getY(pos) - 1));

        nativeMotionSend();

        if (event.getAction() == MotionEvent.ACTION_CANCEL)
            Logger.info("cancel MotionEvent: " + event.toString());


        return true;
    }

    /**
     * Order: restart the payment system for the new UI, set up push notifications, take a wake
     * lock, initialise GL with the view size, then create the timer.
     */
    public void surfaceCreated(SurfaceHolder holder)
    {
        Logger.info("[GameMain] surfaceCreated");

        if(inapp_purchase != null)
        {
            Logger.info("[GameMain] start payment system");
            inapp_purchase.onUiCreated();
            // start is also called in init, so on the first surface the payment system is started
            // a second time.
            inapp_purchase.start();
        }

        mCountry.InitializePushNotifications();
        PowerManager pm = (PowerManager)mCountry.getSystemService(Context.POWER_SERVICE);
        // A SCREEN_DIM wake lock keeps the screen on, at least dimmed, for as long as it is held.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "WAKE_LOG_TAG");
        wakeLock.acquire();
        onGLInit(glViewWidth(), glViewHeight());

        // The timer is only created here; it is started by timerHandlerStart, which
        // onWindowFocusChanged calls when focus is gained.
        timerHandler = new TimerHandler(this);

    }

    public void timerHandlerStart(){
        if(timerHandler != null) {
            Logger.info("[GameMain] start timer");
            timerHandler.start();
        }
    }
    public void timerHandlerStop(){
        if(timerHandler != null) {
            Logger.info("[GameMain] stop timer");
            timerHandler.stop();
        }
    }

    /**
     * Stops and drops the timer before stopping payments and releasing the wake lock, so no frame
     * is posted after the surface is gone.
     */
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Logger.info("[GameMain] onSurfaceDestroyed");

        timerHandlerStop();
        timerHandler = null;

        if(inapp_purchase != null)
        {
            Logger.info("[GameMain] stop payment system");
            inapp_purchase.stop();
        }

        if(wakeLock != null)
        {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Posts timerRunable to the view's GL context; with no view, the tick is skipped and no frame
     * is rendered.
     */
    @Override
    public void onTimerFire() {
        ACountryView view = mCountry.getCountryView();
        if (view != null)
            view.runWithContext(timerRunable);
    }

    /**
     * Refreshes the memory figures before nativeUpdateMemoryInfo, so native code works with the
     * latest values.
     */
    @Override
    public void onUpdateMemoryFire() {
        Logger.info("[GameMain] updateMemoryInfo instance=0x"+this);
        setNativeMemoryInfo();
        nativeUpdateMemoryInfo();
    }

    /**
     * Reads the JVM's http proxy properties; with no host nothing is sent, and a SecurityException
     * while reading them is only logged.
     */
    protected void checkDeviceProxy()
    {
        try
        {
            String host = System.getProperty("http.proxyHost");
            String port = System.getProperty("http.proxyPort");

            if(host == null)
                return;

            // Host h with port 8080 gives h:8080; a host without a port is sent alone.
            String proxyAddr = (port != null) ? host + ":" + port : host;
            setDeviceProxy(proxyAddr);
        }
        catch(SecurityException e)
        {
            Logger.info("[ACity checkDeviceProxy] error getting proxy: " + e.getMessage());
        }
    }

    public void onRestartFramework()
    {
        Logger.info("[GameMain] onRestartFramework");
        // Forwards the restart to the activity, doing nothing when no activity is set.
        if(mCountry != null)
            mCountry.onRestartFramework();
    }
}
