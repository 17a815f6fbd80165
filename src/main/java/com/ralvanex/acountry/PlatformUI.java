/*
 * Bridges the game's native side and the Android activity. It opens and closes full-screen video
 * views, drives a single reused edit box and the soft keyboard for text entry, reads device and
 * advertising identifiers, and forwards lifecycle calls to the ad manager. Work that touches views
 * is moved to the UI thread with runOnUiThread: the blocking variants hold the runnable's monitor
 * while posting and wait for its result, and the fire-and-forget variants return at once. Events
 * flowing the other way, such as text edits, keyboard show and hide, enter presses and video end,
 * are posted to the game thread and reach the native callbacks there. The edit box, the current
 * video view, the text lock flag, the length limit and the cached keyboard height are shared
 * across these paths. init() must run before getNetworkReachability, which dereferences the
 * manager that init() creates.
 */
package com.ralvanex.acountry;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.LoginFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.ralvanex.acountry.advertising.Advertising;
import com.ralvanex.acountry.advertising.AdvertisingIdClient;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.odinmobile.android.ODIN;

/**
 * Implements TextWatcher to forward edit-box changes, IVideoCallbacks so video views can report
 * end and close, and OnGlobalLayoutListener so layout passes can detect the keyboard opening or
 * closing.
 */
public class PlatformUI implements TextWatcher,
        IVideoCallbacks,
        ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Result of getKeyboardStatus. It is UNKNOWN when no input method manager is available, or
     * when that manager is not both active and accepting text. Otherwise it is OPENED or CLOSED,
     * based on the measured keyboard height.
     */
    enum PlatformUIKeyboardStatus {
        OPENED,
        CLOSED,
        UNKNOWN
    }

    /**
     * Bit flags OR-ed together into the keyboard_input_mode argument of showKeyboard; for example,
     * mail plus password is 1 | 8 = 9. Among mail, alfa_numeric and numeric, only the first one
     * set, in that order, decides the filters. Password and show_text are tested on their own.
     */
    public enum milk_keyboard_input_masks {
        milk_keyboard_input_undefined(0),
        milk_keyboard_input_mail(1 << 0),
        milk_keyboard_input_alfa_numeric(1 << 1),
        milk_keyboard_input_numeric(1 << 2),
        milk_keyboard_input_password(1 << 3),
        milk_keyboard_input_show_text(1 << 4);

        private int value = 0;

        private milk_keyboard_input_masks(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    /**
     * The only editor id. showKeyboard_mt returns it, and every native keyboard and text callback
     * receives it, whatever id a caller passes to hideKeyboard.
     */
    static final long mEditorID = 1;
    private ACountryBase mActivity;
    private EditTextBackEvent mEditBox;
    private VideoPlayerView mVideo;
    private Reachability reachabilityManager;
    /**
     * While true, the TextWatcher and selection callbacks return without posting anything. This
     * keeps text set during showKeyboard_mt setup, or by setTextByByteArray_mt, from being echoed
     * back to native code.
     */
    private boolean mLockText = false;
    /**
     * Maximum text length as measured by nativeVisualLength; zero or negative means no limit. It
     * is written on the UI thread through setMaxLen and read by the game-thread handlers.
     */
    private int mMaxLen;
    /**
     * Cached advertising id, "" until the background fetch stores one; read and written only
     * through the synchronized accessors.
     */
    private String mAdvertisingId = "";
    /**
     * True while a fetch thread is running, so getAdvertisingId does not start another.
     */
    private boolean mIsPendingGetAdvertisingId = false;
    private Advertising advertising = null;
    private GameMain game = null;
    private SmileService smileservice = null;
    /**
     * Set once a hide notification has been posted for the current keyboard session. It makes
     * getKeyboardStatus report CLOSED and stops hideKeyboard_mt from posting a second hide;
     * showKeyboard_mt clears it.
     */
    private boolean mSoftKeyboardHideCalled = false;
    /**
     * Last positive keyboard height seen by getKeyboardHeight_mt, returned whenever a fresh
     * measurement is zero or less. It is reset to 0 when the keyboard is shown or hidden, and on
     * layout passes whose status is UNKNOWN or CLOSED.
     */
    private int mLastVisibleDecorViewHeight = 0;
    /**
     * True when the current mode includes show_text. onGlobalLayout then keeps the edit box just
     * above the keyboard instead of parked below the screen.
     */
    private boolean mShowEditBoxText = false;

    /**
     * Only stores references; no Android services are touched until init().
     */
    public PlatformUI(ACountryBase activity, GameMain game) {
        super();
        this.mActivity = activity;
        this.game = game;
        this.mMaxLen = 0;
    }

    /**
     * Creates the reachability manager, then starts the advertising-id fetch (its "" first result
     * is discarded here), then creates the smile service.
     */
    public void init() {
        this.reachabilityManager = new Reachability(this.mActivity);
        this.getAdvertisingId();
        smileservice = new SmileService();
    }

    public SmileService getSmileService() {
        return smileservice;
    }

    /**
     * Opens the help window through the activity on the UI thread and returns the activity's
     * result to a caller on any thread.
     */
    boolean openHtmlHelpWindow(String url, HashMap<String, String> params) {
        if (this.isMainThread()) {
            return this.openHtmlHelpWindow_mt(url, params);
        }

        RunnableOpenHtmlHelpWindow runnable = new RunnableOpenHtmlHelpWindow(url, params);
        // The caller holds the runnable's monitor while posting it, and run() must take the same
        // monitor before calling notify. run() therefore cannot proceed until wait() releases the
        // monitor, so the notify can never arrive before the wait. If the wait is interrupted, the
        // method returns result's current value, which defaults to false.
        synchronized (runnable) {
            this.mActivity.runOnUiThread(runnable);
            try {
                runnable.wait();
            } catch (InterruptedException e) {
                Logger.info("[PLATFORM] openHtmlHelpWindow wait() exeption: " + e.getMessage());
            }
        }
        return runnable.result;
    }

    boolean openHtmlHelpWindow_mt(String url, HashMap<String, String> params) {
        return this.mActivity.openHtmlHelpWindow(url, params);
    }

    class RunnableOpenHtmlHelpWindow implements Runnable {
        boolean result;
        String url;
        HashMap<String, String> params;

        RunnableOpenHtmlHelpWindow(String url, HashMap<String, String> params) {
            this.result = false;
            this.url = url;
            this.params = params;
        }

        /**
         * An exception from the window is logged and leaves result false. notify is still called,
         * so the waiting caller is released either way.
         */
        public void run() {
            synchronized (this) {
                try {
                    result = openHtmlHelpWindow_mt(url, params);
                } catch (Exception e) {
                    Logger.info("[PLATFORM] openHtmlHelpWindow_mt exeption: " + e.getMessage());
                }
                this.notify();
            }
        }
    }

    /**
     * Closes the player only when passed is true. Either way, native code is told of the end, with
     * success being the negation of is_error. For example, passed=false with is_error=false keeps
     * the view open and reports success true.
     */
    public void onVideoEnded(boolean passed, boolean is_error) {
        if (passed) {
            closeVideoPlayer();
            Logger.info("[platform] onVideoEnded close: " + passed);
        }
        final boolean success = !is_error;
        this.mActivity.m_game_thread.post_task(new Runnable() {
            public void run() {
                nativeOnVideoEnded(success);
            }
        });
    }

    @Override
    public void onVideoClosed() {
        // Reports an unsuccessful end to native code only when a player was actually removed.
        // Calling this with no video open, as onPause may, posts nothing.
        boolean result = this.closeVideoPlayer();
        if (!result) {
            return;
        }
        this.mActivity.m_game_thread.post_task(new Runnable() {
            public void run() {
                nativeOnVideoEnded(false);
            }
        });
    }

    /**
     * Touches mVideo on whichever thread calls it, without moving to the UI thread.
     */
    public void setVideoCloseAtEnd(boolean close_at_end) {
        if (mVideo != null) {
            Logger.info("[platform] setVideoCloseAtEnd: " + close_at_end);
            mVideo.setCloseAtEnd(close_at_end);
        }
    }

    /**
     * Blocking wrapper around closeVideoPlayer_mt; returns true only if a player existed and was
     * removed.
     */
    public boolean closeVideoPlayer() {
        if (this.isMainThread()) {
            return this.closeVideoPlayer_mt();
        }

        RunnableCloseVideoPlayer runnable = new RunnableCloseVideoPlayer();
        synchronized (runnable) {
            this.mActivity.runOnUiThread(runnable);
            try {
                runnable.wait();
            } catch (InterruptedException e) {
                Logger.info("[PLATFORM] closeVideoPlayer wait() exeption: " + e.getMessage());
            }
        }
        return runnable.result;
    }

    public boolean closeVideoPlayer_mt() {
        // With a player open, restores the music volume, detaches the view from its parent and
        // clears mVideo, so a later open creates a fresh view.
        if (mVideo != null) {
            this.game.getSoundManager().restoreMusicVolume();
            ((ViewGroup) mVideo.getParent()).removeView(mVideo);
            mVideo = null;
            return true;
        } else {
            return false;
        }
    }

    class RunnableCloseVideoPlayer implements Runnable {
        boolean result;

        RunnableCloseVideoPlayer() {
            this.result = false;
        }

        public void run() {
            synchronized (this) {
                try {
                    result = closeVideoPlayer_mt();
                } catch (Exception e) {
                    Logger.info("[PLATFORM] closeVideoPlayer_mt exeption: " + e.getMessage());
                }
                this.notify();
            }
        }
    }

    /**
     * Does its own thread hop: off the UI thread it posts a runnable that calls this same method,
     * which then takes the main-thread branch. At most one player exists at a time; if one is
     * already open, nothing new is created and true is still returned.
     */
    boolean openVideoPlayerDlg(String url) {
        if (!this.isMainThread()) {
            RunnableOpenVideoPlayerDlg runnable = new RunnableOpenVideoPlayerDlg(url);
            synchronized (runnable) {
                this.mActivity.runOnUiThread(runnable);
                try {
                    runnable.wait();
                } catch (InterruptedException e) {
                    Logger.info("[PLATFORM] openVideoPlayerDlg wait() exeption: " + e.getMessage());
                }
            }
            return runnable.result;
        }
        if (mVideo == null) {
            // The CinemaVideoView is stored in the VideoPlayerView-typed field, so the close path
            // treats both player kinds alike.
            mVideo = new CinemaVideoView(this.mActivity, url, this);
            // Match-parent params make the player cover the whole content area, on top of the
            // views already there.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mActivity.addContentView(mVideo, params);
        }
        return true;
    }

    class RunnableOpenVideoPlayerDlg implements Runnable {
        boolean result;
        String url;

        RunnableOpenVideoPlayerDlg(String url) {
            this.result = false;
            this.url = url;
        }

        public void run() {
            synchronized (this) {
                try {
                    result = openVideoPlayerDlg(url);
                } catch (Exception e) {
                    Logger.info("[PLATFORM] openVideoPlayerDlg exeption: " + e.getMessage());
                }
                this.notify();
            }
        }
    }

    /**
     * Same flow as openVideoPlayerDlg, but creates a plain VideoPlayerView. It also returns true
     * when a player is already open, in which case the url is ignored.
     */
    boolean openPreloaderVideoDlg(String url) {
        if (this.isMainThread()) {
            return openPreloaderVideoDlg_mt(url);
        }

        RunnableOpenPreloaderVideoDlg runnable = new RunnableOpenPreloaderVideoDlg(url);
        synchronized (runnable) {
            this.mActivity.runOnUiThread(runnable);
            try {
                runnable.wait();
            } catch (InterruptedException e) {
                Logger.info("[PLATFORM] openPreloaderVideoDlg wait() exeption: " + e.getMessage());
            }

        }
        return runnable.result;
    }

    boolean openPreloaderVideoDlg_mt(String url) {
        if (mVideo == null) {
            Logger.info("[platform] openPreloaderVideoDlg_mt: " + url);
            mVideo = new VideoPlayerView(this.mActivity, url, this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mActivity.addContentView(mVideo, params);
        }
        return true;
    }

    class RunnableOpenPreloaderVideoDlg implements Runnable {
        boolean result;
        String url;

        RunnableOpenPreloaderVideoDlg(String url) {
            this.result = false;
            this.url = url;
        }

        public void run() {
            synchronized (this) {
                try {
                    result = openPreloaderVideoDlg_mt(url);
                } catch (Exception e) {
                    Logger.info("[PLATFORM] openPreloaderVideoDlg_mt exeption: " + e.getMessage());
                }
                this.notify();
            }
        }
    }

    /**
     * The Helpshift and HTML support windows are handled by the activity; these methods only
     * delegate and return its results on the calling thread.
     */
    void loginHelpshiftWithIdentifier(String identifier, String email, String name) {
        this.mActivity.loginHelpshiftWithIdentifier(identifier, email, name);
    }

    boolean isActiveHelpshiftSession() {
        return this.mActivity.isActiveHelpshiftSession();
    }

    boolean openHelpShiftSupportWindow(int section_pk, HashMap<String, String> params) {
        return this.mActivity.openHelpShiftSupportWindow(section_pk, params);
    }

    boolean openHtmlSupportWindow(String mpid) {
        return this.mActivity.openHtmlSupportWindow(mpid);
    }

    boolean openHtmlProviderErrorWindow(String customerId) {
        return this.mActivity.openHtmlProviderErrorWindow(customerId);
    }

    /**
     * Throws NullPointerException if init() has not run yet, because reachabilityManager is only
     * created there.
     */
    public int getNetworkReachability() {
        return this.reachabilityManager.getNetworkReachability();
    }

    /**
     * A new random UUID on every call, in its standard 36-character hyphenated string form.
     */
    public String generateUUID() {
        String uuid = UUID.randomUUID().toString();
        Logger.info("[platform] generateUUID: '" + uuid + "'");
        return uuid;
    }

    /**
     * Identifier computed by the ODIN library from the activity context, logged at verbose level.
     */
    public String getODIN1() {
        String odin1 = ODIN.getODIN1(this.mActivity);
        Logger.verbose("[platform] ODIN1: '" + odin1 + "'");
        return odin1;
    }

    /**
     * Normalizes raw device ids: null and the three placeholder strings listed become "", and
     * anything else is returned unchanged. It is used by the IMEI, Android ID and serial getters,
     * not by the MAC getter.
     */
    protected String convertValidUD(String ud) {
        if (ud == null) {
            return "";
        }
        if (ud.equals("000000000000000") || ud.equals("0") || ud.equals("unknown")) {
            return "";
        }

        return ud;
    }

    /**
     * Current hour from 0 to 23 in the default time zone, parsed from a one- or two-digit string;
     * for example, 7 at 7:30.
     */
    public int getLocalHour() {
        Date today = new Date();
        // Pattern "H" is hour-in-day from 0 to 23.
        SimpleDateFormat date_format = new SimpleDateFormat("H");
        String ts_str = date_format.format(today);
        Logger.error("debug formattedTime: " + ts_str);
        return Integer.parseInt(ts_str);
    }

    /**
     * Pattern "m" is minute-in-hour without zero padding, so 9:05 formats as "5" and returns 5.
     */
    public int getLocalMinute() {
        Date today = new Date();
        SimpleDateFormat date_format = new SimpleDateFormat("m");
        String ts_str = date_format.format(today);
        Logger.error("debug formattedTime: " + ts_str);
        return Integer.parseInt(ts_str);
    }

    /**
     * Returns "" without touching TelephonyManager when READ_PHONE_STATE is not granted to this
     * process's pid and uid. An exception from getDeviceId is logged and leaves deviceId as "",
     * which normalizes to "".
     */
    public String getAndroidIMEI() {
        String permission = "android.permission.READ_PHONE_STATE";
        int permission_check = this.mActivity.checkPermission(permission, Process.myPid(), Process.myUid());
        if (permission_check != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        String deviceId = "";
        try {
            TelephonyManager manager = (TelephonyManager) this.mActivity.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager == null) {
                return "";
            }
            deviceId = manager.getDeviceId();
            if (deviceId == null) {
                return "";
            }
            Logger.verbose("[platform] androidIMEI: '" + deviceId + "'");
        } catch (Exception ex) {
            Logger.error("[platform] androidIMEI error: " + ex);
        }
        return convertValidUD(deviceId);
    }

    public String getAndroidID() {
        String deviceId = "";
        try {
            // Read through Settings.System.getString with the Secure key name. On an exception
            // deviceId stays "", so the result is "".
            deviceId = Settings.System.getString(this.mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
            Logger.verbose("[platform] androidID: '" + deviceId + "'");
        } catch (Exception ex) {
            Logger.error("[platform] androidID error: " + ex);
        }
        return convertValidUD(deviceId);
    }

    /**
     * Reads Build.SERIAL by reflection, only on API 9 (Gingerbread) or later; earlier versions
     * yield "". Because SERIAL is static, the object passed to field.get is ignored. Any
     * exception, including a missing field, is logged and yields "".
     */
    public String getAndroidSerial() {
        String deviceId = "";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                Class<?> cls = Class.forName("android.os.Build");
                Field field = cls.getDeclaredField("SERIAL");
                if (field == null) {
                    return "";
                }
                boolean state = field.isAccessible();
                if (!state) {
                    field.setAccessible(true);
                }
                deviceId = field.get(Build.class).toString();
                Logger.verbose("[platform] androidSerial: '" + deviceId + "'");
            }
        } catch (Exception ex) {
            Logger.error("[platform] androidSerial error: " + ex);
        }
        return convertValidUD(deviceId);
    }

    /**
     * Returns the Wi-Fi MAC address with colons removed, so the 17-character colon-separated form
     * becomes 12 hex characters. It returns "" when the Wi-Fi service, the connection info or the
     * address is unavailable.
     */
    public String getMacAddressForWifi() {
        String macAddress = "";
        try {
            WifiManager wifiManager = (WifiManager) this.mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return "";
            }
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                return "";
            }
            macAddress = wifiInfo.getMacAddress();
            if (macAddress == null) {
                return "";
            }
            macAddress = macAddress.replaceAll(":", "");
        } catch (Exception ex) {
            Logger.error("[platform] getMacAddressForWifi error: " + ex);
        }
        return macAddress;
    }


    /**
     * Both flag accessors are synchronized because the fetch thread writes the flag while other
     * threads read it.
     */
    private synchronized void set_isPending_GetAdvertisingId(boolean value) {
        this.mIsPendingGetAdvertisingId = value;
    }

    private synchronized boolean get_isPending_GetAdvertisingId() {
        return this.mIsPendingGetAdvertisingId;
    }

    /**
     * Skips the fetch while one is marked pending. The worker thread raises the flag itself and
     * lowers it after the attempt, whether or not it succeeded, so a later getAdvertisingId can
     * try again if the value is still empty.
     */
    private void requestAdvertisingId() {
        if (this.get_isPending_GetAdvertisingId()) {
            return;
        }

        // Runs on its own thread, so the caller returns immediately.
        new Thread(new Runnable() {
            public void run() {
                set_isPending_GetAdvertisingId(true);
                try {
                    AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mActivity);
                    setAdvertisingId_value(adInfo.getId());
                } catch (Exception ex) {
                    Logger.error("[platform] can't retrieve android advertising_id: " + ex.getMessage());
                }
                Logger.info("[platform] android advertising_id: " + getAdvertisingId_value());
                set_isPending_GetAdvertisingId(false);
            }
        }).start();
    }

    /**
     * The value accessors are synchronized for the same reason: the worker writes mAdvertisingId
     * while callers on other threads read it.
     */
    private synchronized void setAdvertisingId_value(String value) {
        this.mAdvertisingId = value;
    }

    private synchronized String getAdvertisingId_value() {
        return this.mAdvertisingId;
    }

    private synchronized boolean isEmpty_AdvertisingId_value() {
        return this.mAdvertisingId.length() == 0;
    }

    /**
     * Non-blocking. While no id is cached, it starts a fetch and returns "", so callers are
     * expected to ask again. Once the worker stores an id, later calls return it. init() makes the
     * first request.
     */
    public String getAdvertisingId() {
        if (this.isEmpty_AdvertisingId_value()) {
            Logger.info("[platform] request advertising_id...");
            this.requestAdvertisingId();
            return "";
        }
        return this.getAdvertisingId_value();
    }

    /**
     * Name of the installing package, cut to 32 characters; a 40-character name returns its first
     * 32. It returns "" when there is no installer or the lookup throws.
     */
    public String getAppStoreName() {
        try {
            String installerPackage = mActivity.getPackageManager().getInstallerPackageName(mActivity.getPackageName());
            if (installerPackage != null) {
                if (installerPackage.length() > 32) {
                    return installerPackage.substring(0, 32);
                }
                return installerPackage;
            }
        } catch (Exception e) {
            Logger.error("[platform] getAppStoreName exception: " + e.toString());
        }
        return "";
    }

    /**
     * Returns false only for a null url. Otherwise it returns true, including when starting the
     * ACTION_VIEW activity throws and the exception is only logged.
     */
    public boolean openUrl(String url) {
        if (url == null) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mActivity.startActivity(intent);
            Logger.info("[platform] openUrl: " + url);
        } catch (Exception e) {
            Logger.error("[PlatformUI] openUrl exception: " + e.toString());
        }
        return true;
    }

    /**
     * Joins the stored referral parameters as key=value pairs separated by semicolons, in map
     * iteration order; {a=1, b=2} gives "a=1;b=2". It then asks InstallReceiver to clear them.
     * Missing or empty parameters give "", and nothing is cleared.
     */
    public String getInstallReferrer() {
        Logger.info("[platform] getInstallReferrer");
        Map<String, String> referrer = InstallReceiver.retrieveReferralParams(mActivity);

        String ret = "";
        if (null == referrer || referrer.isEmpty()) {
            Logger.error("[platform] installReferrer is empty");
        } else {
            for (Map.Entry<String, String> entry : referrer.entrySet()) {
                String key = entry.getKey();
                String val = entry.getValue();

                // The first pair is written without a leading separator; each later pair is
                // preceded by ";".
                if (0 != ret.length()) {
                    ret += ";";
                    ret += key + "=" + val;
                } else {
                    ret = key + "=" + val;
                }
            }
            InstallReceiver.clearReferralParams(mActivity);
            Logger.info("[platform] refferer cleared");
        }
        Logger.info("[platform] getInstallReferrer result [" + ret + "]");
        return ret;
    }

    /**
     * Creates the ad manager on the first call only, then starts it with the given delay on every
     * call. The same instance is reused until destroy() clears it.
     */
    public void startADSMgr(long start_delay) {
        if (advertising == null) {
            advertising = new Advertising(mActivity, game);
        }

        if (advertising != null) {
            advertising.start(start_delay);
        }
    }

    /**
     * Returns false when no ad manager exists (startADSMgr not yet called, or called before
     * destroy) or when the action throws. Otherwise it returns the manager's own result.
     */
    public boolean doADSAction(String network,
                               String action,
                               HashMap<String, String> params) {

        boolean ret_ok = false;
        if (advertising != null) {
            try {
                ret_ok = advertising.doAction(network, action, params);
            } catch (Exception e) {
                Logger.error("[platform] doADSAction exception: " + e.toString());
            }

        }
        return ret_ok;
    }

    /**
     * These lifecycle forwards do nothing until startADSMgr has created the manager; onStart
     * passes a fixed delay of 1.
     */
    public void onStart() {
        if (advertising != null) {
            advertising.onStart(1L);
        }
    }

    public void onStop() {
        if (advertising != null) {
            advertising.onStop();
        }
    }

    /**
     * If the keyboard measures as open, toggles the soft input, which hides it because it is
     * showing. It then pauses the ads and closes any open video, which is reported to native code
     * as an unsuccessful end.
     */
    public void onPause() {
        if (this.getKeyboardStatus() == PlatformUIKeyboardStatus.OPENED) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        }
        if (advertising != null) {
            advertising.onPause();
        }
        this.onVideoClosed();
    }

    public void onResume() {
        if (advertising != null) {
            advertising.onResume();
        }
    }

    /**
     * Destroys and drops the ad manager. Afterwards doADSAction returns false, and a later
     * startADSMgr builds a new manager.
     */
    public void destroy() {
        if (advertising != null) {
            advertising.onDestroy();
            advertising = null;
        }
    }

    public void blockDeviceSleep(boolean enabled) {

    }


    //Keyboard visibility functions
    //==============================================================================

    public long showKeyboard(String hint, int keyboard_input_mode) {

        // Blocking like the other UI calls. Returns the editor id from showKeyboard_mt, or 0 if
        // that method threw on the UI thread or the wait was interrupted.
        if (this.isMainThread()) {
            return showKeyboard_mt(hint, keyboard_input_mode);
        }

        RunnableShowKeyboard runnable = new RunnableShowKeyboard(hint, keyboard_input_mode);
        synchronized (runnable) {
            this.mActivity.runOnUiThread(runnable);
            try {
                runnable.wait();
            } catch (InterruptedException e) {
                Logger.info("[PLATFORM] showKeyboard wait() exeption: " + e.getMessage());
            }
        }
        return runnable.result;
    }

    class RunnableShowKeyboard implements Runnable {
        long result;
        String hint;
        int keyboard_input_mode;

        RunnableShowKeyboard(String hint, int keyboard_input_mode) {
            this.result = 0L;
            this.hint = hint;
            this.keyboard_input_mode = keyboard_input_mode;
        }

        public void run() {
            synchronized (this) {
                try {
                    result = showKeyboard_mt(hint, keyboard_input_mode);
                } catch (Exception e) {
                    Logger.info("[PLATFORM] showKeyboard_mt exeption: " + e.getMessage());
                }
                this.notify();
            }
        }
    }

    ;

    /**
     * Sets up the shared edit box and raises the keyboard; it must run on the UI thread. mLockText
     * is held for the whole setup, so filter, text and hint changes don't reach native code. The
     * lock is released at the end together with the hide flag, so the new session starts with no
     * hide posted.
     */
    long showKeyboard_mt(String hint, int keyboard_input_mode) {
        Logger.info("[PLATFORM UI] showKeyboard hint: '" + hint + "' mode:" + keyboard_input_mode);

        this.mLastVisibleDecorViewHeight = 0;
        this.mLockText = true;
        this.mShowEditBoxText = false;

        View mainView = this.mActivity.getCountryView();

        // Sizes come from the root view: the box is full width and a tenth of the height tall. For
        // a 1080x1920 root, that is 1080x192, with a corner radius of 192 / 5 = 38 after integer
        // division.
        int screenWidth = mainView.getRootView().getWidth();
        int screenHeight = mainView.getRootView().getHeight();

        // The box is created and added to the content only once. Later calls reuse it, so its size
        // and background stay as first computed.
        if (mEditBox == null) {
            mEditBox = new EditTextBackEvent(this.mActivity);

            RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
                    screenWidth,
                    screenHeight / 10
            );

            lparams.setMargins(0, 0, 0, 0);

            this.mActivity.addContentView(mEditBox, lparams);

            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(screenHeight / 10 / 5);
            gradientDrawable.setColor(Color.WHITE);

            mEditBox.setBackgroundDrawable(gradientDrawable);

            // keep the IME out of fullscreen mode
            mEditBox.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        }

        // Parked at y = screen height, just below the visible area, so the typed text is not shown
        // by default. Show_text mode moves it up further down.
        mEditBox.setY(screenHeight);

        mEditBox.setSingleLine(true);
        mEditBox.setTextColor(Color.BLACK);


        // Asks for the keyboard to be visible and the window resized. The resize shrinks the
        // visible display frame that getKeyboardHeight_mt measures.
        this.mActivity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        );

        // Each flag is tested with (flag & mode) == flag. Mode 6 (alfa_numeric | numeric) matches
        // alfa_numeric first and gets its letter-or-digit filter. Mode 0 gets no filters at all,
        // not even a length filter; afterTextChanged_gt still enforces mMaxLen by truncation.
        if ((milk_keyboard_input_masks.milk_keyboard_input_mail.value() & keyboard_input_mode) == milk_keyboard_input_masks.milk_keyboard_input_mail.value()) {
            Logger.info("[PLATFORM UI] showKeyboard mode: mail");
            // The length filter counts chars. A limit of 0 or less becomes Integer.MAX_VALUE,
            // which leaves only the visual-length check.
            mEditBox.setFilters(new InputFilter[]{new LoginFilter.UsernameFilterGeneric(), new InputFilter.LengthFilter(this.mMaxLen > 0 ? this.mMaxLen : Integer.MAX_VALUE)});
            mEditBox.setInputType(InputType.TYPE_CLASS_TEXT);
        } else if ((milk_keyboard_input_masks.milk_keyboard_input_alfa_numeric.value() & keyboard_input_mode) == milk_keyboard_input_masks.milk_keyboard_input_alfa_numeric.value()) {
            Logger.info("[PLATFORM UI] showKeyboard mode: alfa_numeric");
            class TextFilterAlfaNumeric implements InputFilter {
                /**
                 * Rejects the whole inserted chunk if any character is not a letter or digit, so
                 * pasting "ab-c" inserts nothing. Returning null keeps the input unchanged.
                 */
                public CharSequence filter(CharSequence source, int start, int end,
                                           Spanned dest, int dstart, int dend) {
                    for (int i = start; i < end; i++) {
                        if (!Character.isLetterOrDigit(source.charAt(i))) {
                            return "";
                        }
                    }
                    return null;
                }
            }
            mEditBox.setFilters(new InputFilter[]{new TextFilterAlfaNumeric(), new InputFilter.LengthFilter(this.mMaxLen > 0 ? this.mMaxLen : Integer.MAX_VALUE)});
            mEditBox.setInputType(InputType.TYPE_CLASS_TEXT);
        } else if ((milk_keyboard_input_masks.milk_keyboard_input_numeric.value() & keyboard_input_mode) == milk_keyboard_input_masks.milk_keyboard_input_numeric.value()) {
            Logger.info("[PLATFORM UI] showKeyboard mode: numeric");
            // Same all-or-nothing rule, accepting digits only.
            class TextFilterNumeric implements InputFilter {
                public CharSequence filter(CharSequence source, int start, int end,
                                           Spanned dest, int dstart, int dend) {
                    for (int i = start; i < end; i++) {
                        if (!Character.isDigit(source.charAt(i))) {
                            return "";
                        }
                    }
                    return null;
                }
            }
            mEditBox.setFilters(new InputFilter[]{new TextFilterNumeric(), new InputFilter.LengthFilter(this.mMaxLen > 0 ? this.mMaxLen : Integer.MAX_VALUE)});
            mEditBox.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            Logger.info("[PLATFORM UI] showKeyboard mode: any");
            mEditBox.setFilters(new InputFilter[0]);
            mEditBox.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        // Applied after the mode branch, so it replaces the input type chosen there, numeric
        // included, with a text password type. The filters set above stay in place.
        if ((milk_keyboard_input_masks.milk_keyboard_input_password.value() & keyboard_input_mode) == milk_keyboard_input_masks.milk_keyboard_input_password.value()) {
            Logger.info("[PLATFORM UI] showKeyboard mode: password");
            mEditBox.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        }

        if ((keyboard_input_mode & milk_keyboard_input_masks.milk_keyboard_input_show_text.value()) == milk_keyboard_input_masks.milk_keyboard_input_show_text.value()) {
            this.mShowEditBoxText = true;
            Logger.info("[PLATFORM UI] showKeyboard mode: show input text");
            // With show_text, the box sits just above the keyboard: root 1920, keyboard 720 and
            // box 192 give y = 1920 - 720 - 192 = 1008. The cached height was reset above, so a
            // keyboard not yet measured gives 0 and the box starts at the bottom until
            // onGlobalLayout moves it.
            mEditBox.setY(screenHeight - getKeyboardHeight() - (screenHeight / 10));
        }
        // The box is reused, so the watcher is added once however often the keyboard opens.
        mEditBox.removeTextChangedListener(this);
        mEditBox.addTextChangedListener(this);

        // On Search or Done, posts the enter press and then the hide notification to the game
        // thread, marks the hide as sent and removes the box from layout. Returning false leaves
        // the action unconsumed, so the default editor handling still runs.
        mEditBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent eventKey) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {

                    Logger.info("[PLATFORM UI] nativeOnSoftKeyboardHide call");

                    mActivity.m_game_thread.post_task(new Runnable() {
                        public void run() {
                            nativeOnEditorEnterPressed(mEditorID);
                        }
                    });
                    mSoftKeyboardHideCalled = true;
                    mActivity.m_game_thread.post_task(new Runnable() {
                        public void run() {
                            nativeOnSoftKeyboardHide(mEditorID);
                        }
                    });

                    if (mEditBox != null) {
                        mEditBox.setVisibility(TextView.GONE);
                    }
                }
                return false;
            }
        });
        // Back key while the keyboard is up: posts only the hide notification, with no enter
        // press, and hides the box.
        mEditBox.setOnEditTextImeBackListener(
                new EditTextImeBackListener() {
                    @Override
                    public void onImeBack(EditTextBackEvent ctrl, String text) {
                        Logger.info("[PLATFORM UI] onImeBack, calling nativeOnSoftKeyboardHide");
                        mSoftKeyboardHideCalled = true;
                        mActivity.m_game_thread.post_task(new Runnable() {
                            public void run() {
                                nativeOnSoftKeyboardHide(mEditorID);
                            }
                        });

                        if (mEditBox != null) {
                            mEditBox.setVisibility(TextView.GONE);
                        }
                    }
                });
        mEditBox.setOnEditTextSelectionChangedListener(
                new EditTextSelectionChangedListener() {
                    @Override
                    public void onSelectionChanged(
                            EditTextBackEvent ctrl,
                            final Editable s,
                            final int start,
                            final int end) {

                        // Selection changes during setup or programmatic text updates are ignored.
                        if (mLockText) {
                            return;
                        }

                        // Passes the live Editable, so the game thread reads its contents when the
                        // task runs.
                        mActivity.m_game_thread.post_task(new RunnableOnSelectionChanged(ctrl, s, start, end));
                    }

                    // Runs on the game thread. It reports only a collapsed selection (start ==
                    // end, a plain cursor), and only while the text is within the visual limit.
                    // The cursor is sent as the visual length of the text before it; a cursor
                    // after "ab" in "abc" is sent as nativeVisualLength("ab").
                    public void onSelectionChanged_gt(
                            EditTextBackEvent ctrl,
                            final Editable s,
                            final int start,
                            final int end) {
                        try {
                            if (mMaxLen <= 0 || nativeVisualLength(s.toString()) <= mMaxLen) {
                                if (start == end) {
                                    int cursor_pos = nativeVisualLength(s.subSequence(0, start).toString());
                                    nativeOnEditorTextChange(mEditorID, s.toString(), cursor_pos);
                                }
                            }
                        } catch (Exception ex) {
                            Logger.fatal("[PLATFORM UI] onSelectionChanged exception!: " + ex.getMessage());
                        }
                    }

                    class RunnableOnSelectionChanged implements Runnable {
                        EditTextBackEvent ctrl;
                        Editable s;
                        int start;
                        int end;

                        RunnableOnSelectionChanged(EditTextBackEvent ctrl,
                                                   Editable s,
                                                   int start,
                                                   int end) {
                            this.ctrl = ctrl;
                            this.s = s;
                            this.start = start;
                            this.end = end;
                        }

                        public void run() {
                            onSelectionChanged_gt(
                                    this.ctrl,
                                    this.s,
                                    this.start,
                                    this.end);
                        }
                    }

                });

        // Clears any hint left from an earlier session; a null or empty hint leaves none.
        mEditBox.setHint(null);
        if (hint != null) {
            if (hint.length() != 0) {
                mEditBox.setHint(hint);
            }
        }

        // The box is focused and made visible before showSoftInput asks for the keyboard. The
        // listeners and hideKeyboard_mt set the box GONE, so each call has to show it again.
        mEditBox.setFocusableInTouchMode(true);
        mEditBox.requestFocus();
        mEditBox.setVisibility(TextView.VISIBLE);

        InputMethodManager imm = (InputMethodManager) this.mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_FORCED keeps the keyboard open until it is explicitly hidden.
            imm.showSoftInput(mEditBox, InputMethodManager.SHOW_FORCED);
        }
        this.mLockText = false;
        this.mSoftKeyboardHideCalled = false;

        return mEditorID;
    }

    /**
     * Posts to the UI thread and returns without waiting. The editorID is carried along, but the
     * hide notification sent to native code always uses mEditorID.
     */
    void hideKeyboard(long editorID) {
        this.mActivity.runOnUiThread(new RunnableHideKeyboard(editorID));
    }

    class RunnableHideKeyboard implements Runnable {
        long editID;

        RunnableHideKeyboard(long editorID) {
            this.editID = editorID;
        }

        public void run() {
            try {
                hideKeyboard_mt(editID);
            } catch (Exception e) {
                Logger.info("[PLATFORM] hideKeyboard_mt exeption: " + e.getMessage());
            }
        }
    }

    /**
     * Does nothing if no edit box has been created yet. The window token comes from the focused
     * view or, failing that, the country view; after hiding, the window is set to keep the
     * keyboard hidden. A hide notification is posted only if none was posted this session, and the
     * box is hidden even when no input method manager is available.
     */
    void hideKeyboard_mt(long editorID) {
        this.mLastVisibleDecorViewHeight = 0;
        if (mEditBox != null) {
            Logger.info("[PLATFORM UI] hideKeyboard enter...");
            InputMethodManager imm = (InputMethodManager) this.mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                Logger.info("[PLATFORM UI] hideKeyboard imm: " + imm.toString());
                View activeView = this.mActivity.getWindow().getCurrentFocus();
                if (activeView == null) {
                    activeView = this.mActivity.getCountryView();
                }
                if (activeView != null) {
                    Logger.info("[PLATFORM UI] hideKeyboard activeView: " + activeView.toString());
                    imm.hideSoftInputFromWindow(activeView.getApplicationWindowToken(), 0);
                    this.mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    if (!this.mSoftKeyboardHideCalled) {
                        this.mSoftKeyboardHideCalled = true;
                        this.mActivity.m_game_thread.post_task(new Runnable() {
                            public void run() {
                                nativeOnSoftKeyboardHide(mEditorID);
                            }
                        });
                    }
                }
            }
            mEditBox.setVisibility(TextView.GONE);
        }
    }

    /**
     * OPENED means the accepting input method covers more than 15% of the root height and no hide
     * has been posted yet. A 1920-pixel root gives a threshold of 288, so a 720-pixel keyboard is
     * OPENED. A smaller height, or a hide already flagged, gives CLOSED.
     */
    private PlatformUIKeyboardStatus getKeyboardStatus() {
        PlatformUIKeyboardStatus status = PlatformUIKeyboardStatus.UNKNOWN;
        InputMethodManager inputMethodManager = (InputMethodManager) this.mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            if (inputMethodManager.isActive() && inputMethodManager.isAcceptingText()) {
                int keyboard_height = this.getKeyboardHeight();
                double screen_height = (double) this.mActivity.getCountryView().getRootView().getHeight();

                if (((double) keyboard_height) > screen_height * 0.15 && !this.mSoftKeyboardHideCalled) {
                    status = PlatformUIKeyboardStatus.OPENED;
                } else {
                    status = PlatformUIKeyboardStatus.CLOSED;
                }
            }
        }
        return status;
    }

    /**
     * Runs on every global layout pass while registered as a listener. While OPENED it posts a
     * shown notification on each pass and, in show_text mode, moves the box above the current
     * keyboard height. Each CLOSED pass posts a hide and drops the cached height, so native code
     * can receive repeated shown or hide notifications within one session.
     */
    public void onGlobalLayout() {
        PlatformUIKeyboardStatus status = this.getKeyboardStatus();
        if (status == PlatformUIKeyboardStatus.UNKNOWN) {
            this.mLastVisibleDecorViewHeight = 0;
        }
        if (status == PlatformUIKeyboardStatus.OPENED) {
            Logger.info("[PLATFORM UI] keyboard shown, height=" + this.getKeyboardHeight());

            this.mActivity.m_game_thread.post_task(new Runnable() {
                public void run() {
                    nativeOnSoftKeyboardShown(mEditorID);
                }
            });
            if (mShowEditBoxText && mEditBox != null) {
                Logger.info("[PLATFORM UI]  shown edit box");

                int screen_height = this.mActivity.getCountryView().getRootView().getHeight();
                mEditBox.setY(screen_height - getKeyboardHeight() - (screen_height / 10));
            }

        } else if (status == PlatformUIKeyboardStatus.CLOSED) {
            this.mLastVisibleDecorViewHeight = 0;
            this.mActivity.m_game_thread.post_task(new Runnable() {
                public void run() {
                    nativeOnSoftKeyboardHide(mEditorID);
                }
            });

            Logger.info("[PLATFORM UI] keyboard closed ");
        }
    }

    /**
     * True when the caller is on the main looper's thread; the blocking wrappers use it to call an
     * _mt method directly instead of posting it.
     */
    boolean isMainThread() {
        Looper looper = Looper.getMainLooper();
        Thread mainThread = looper.getThread();
        Thread currentThread = Thread.currentThread();
        return (mainThread == currentThread);
    }

    /**
     * Blocking wrapper around getKeyboardHeight_mt; returns 0 if the wait is interrupted before a
     * result arrives.
     */
    public int getKeyboardHeight() {
        if (this.isMainThread()) {
            return getKeyboardHeight_mt();
        }

        RunnableGetKeyboardHeight runnable = new RunnableGetKeyboardHeight();
        synchronized (runnable) {
            this.mActivity.runOnUiThread(runnable);
            try {
                runnable.wait();
            } catch (InterruptedException e) {
                Logger.info("[PLATFORM] getKeyboardHeight wait() exeption: " + e.getMessage());
            }
        }
        return runnable.result;
    }

    class RunnableGetKeyboardHeight implements Runnable {
        int result;

        RunnableGetKeyboardHeight() {
            this.result = 0;
        }

        public void run() {
            synchronized (this) {
                try {
                    result = getKeyboardHeight_mt();
                } catch (Exception e) {
                    Logger.info("[PLATFORM] getKeyboardHeight_mt exeption: " + e.getMessage());
                }
                this.notify();
            }
        }
    }

    ;

    /**
     * Height is the root view height minus the bottom of the visible display frame. A 1920 root
     * with the frame ending at 1200 gives 720, which is cached. A zero or negative difference
     * returns the cached value instead, so a later 0 still yields 720 until something resets the
     * cache.
     */
    public int getKeyboardHeight_mt() {
        Rect r = new Rect();
        View view = this.mActivity.getCountryView();
        view.getWindowVisibleDisplayFrame(r);

        int screen_height = view.getRootView().getHeight();
        int decor_view_height = screen_height - r.bottom;
        if (decor_view_height > 0) {
            this.mLastVisibleDecorViewHeight = decor_view_height;
        }
        return this.mLastVisibleDecorViewHeight;
    }

    /////////////////////////
    //  TextWatcher's interface
    @Override
    public void beforeTextChanged(CharSequence s, int start,
                                  int count, int after) {
        // Copies the text with toString now, because the Editable will have changed by the time
        // the game thread runs the task.
        if (this.mLockText) {
            return;
        }

        this.mActivity.m_game_thread.post_task(new RunnableBeforeTextChanged(s.toString(), start, count, after));
    }

    /**
     * Carries the copied string, so the task does not depend on later edits.
     */
    class RunnableBeforeTextChanged implements Runnable {
        CharSequence s;
        int start;
        int count;
        int after;

        RunnableBeforeTextChanged(CharSequence s, int start, int count, int after) {
            this.s = s;
            this.start = start;
            this.count = count;
            this.after = after;
        }

        public void run() {
            beforeTextChanged_gt(s, start, count, after);
        }
    }

    ;

    /**
     * Keeps the pre-change text so afterTextChanged_gt can fall back to it when an edit exceeds
     * the limit.
     */
    public void beforeTextChanged_gt(CharSequence s, int start,
                                     int count, int after) {
        try {
            sBefore = s.toString();
        } catch (Exception ex) {
            Logger.fatal("[PLATFORM UI] beforeTextChanged_gt exception!: " + ex.getMessage());
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start,
                              int before, int count) {
        if (this.mLockText) {
            return;
        }
        // Passes the CharSequence itself, not a copy, so onTextChanged_gt reads whatever it holds
        // when the task runs.
        this.mActivity.m_game_thread.post_task(new RunnableOnTextChanged(s, start, before, count));
    }

    class RunnableOnTextChanged implements Runnable {
        CharSequence s;
        int start;
        int before;
        int count;

        RunnableOnTextChanged(CharSequence s, int start, int before, int count) {
            this.s = s;
            this.start = start;
            this.before = before;
            this.count = count;
        }

        public void run() {
            onTextChanged_gt(s, start, before, count);
        }
    }

    ;

    /**
     * Reports the text only when no limit is set or the text is within the visual limit. The
     * cursor is the visual length of the first start + count characters, which is just after the
     * inserted text. Typing "!" at the end of "hello" gives start 5 and count 1, so the cursor is
     * the visual length of "hello!".
     */
    public void onTextChanged_gt(CharSequence s, int start, int before, int count) {
        try {
            if (mMaxLen <= 0 || nativeVisualLength(s.toString()) <= this.mMaxLen) {
                int cursor_pos = nativeVisualLength(s.subSequence(0, start + count).toString());
                nativeOnEditorTextChange(mEditorID, s.toString(), cursor_pos);
            }
        } catch (Exception ex) {
            Logger.fatal("[PLATFORM UI] onTextChanged_gt exception!: " + ex.getMessage());
        }
    }

    public void afterTextChanged(Editable s) {
        if (this.mLockText) {
            return;
        }
        this.mActivity.m_game_thread.post_task(new RunnableAfterTextChanged(s));
    }

    class RunnableAfterTextChanged implements Runnable {
        Editable s;

        RunnableAfterTextChanged(Editable s) {
            this.s = s;
        }

        public void run() {
            afterTextChanged_gt(s);
        }
    }

    ;

    /**
     * An over-limit edit is not cut down. Instead, the pre-change snapshot sBefore is truncated to
     * mMaxLen and the whole Editable is replaced with it on the UI thread. With a limit of 5,
     * typing "!" after "hello" reverts the text to nativeVisualTruncation("hello", 5).
     */
    public void afterTextChanged_gt(Editable s) {
        try {
            if (mMaxLen > 0 && nativeVisualLength(s.toString()) > this.mMaxLen) {
                String limited_text = nativeVisualTruncation(sBefore, mMaxLen);
                this.mActivity.runOnUiThread(new RunnableReplace(s, limited_text));
            }
        } catch (Exception ex) {
            Logger.fatal("[PLATFORM UI] afterTextChanged_gt exception!: " + ex.getMessage());
        }
    }

    class RunnableReplace implements Runnable {
        Editable s;
        String limited_text;

        RunnableReplace(Editable s, String limited_text) {
            this.s = s;
            this.limited_text = limited_text;
        }

        public void run() {
            // Replacing the whole content fires the TextWatcher again with mLockText false, so the
            // shortened text goes back through the normal reporting path.
            s.replace(0, s.length(), this.limited_text);
        }
    }

    ;
    //=====================================================================
    private String sBefore = "";

    ////////////////////////

    public void setMaxLen(int maxLen) {
        // Posted to the UI thread without waiting, so mMaxLen changes only when that task runs.
        // Length filters installed by an earlier showKeyboard_mt keep the old limit until the next
        // showKeyboard.
        this.mActivity.runOnUiThread(new RunnableSetMaxLen(maxLen));
    }

    public void setMaxLen_mt(int maxLen) {
        this.mMaxLen = maxLen;
    }

    class RunnableSetMaxLen implements Runnable {
        int maxLen;

        RunnableSetMaxLen(int maxLen) {
            this.maxLen = maxLen;
        }

        public void run() {
            try {
                setMaxLen_mt(maxLen);
            } catch (Exception e) {
                Logger.info("[PLATFORM] setMaxLen_mt exeption: " + e.getMessage());
            }
        }
    }

    ;

    public void setTextByByteArray(byte[] text) {
        this.mActivity.runOnUiThread(new RunnableSetTextByByteArray(text));
    }

    /**
     * Decodes the bytes as UTF-8. mLockText wraps setText so the watcher and selection callbacks
     * stay silent and native code is not told of text it sent itself. The catch also clears the
     * lock, so a failure doesn't silence later typing. Nothing happens before the first
     * showKeyboard has created the box.
     */
    public void setTextByByteArray_mt(byte[] text) {
        if (mEditBox != null) {
            try {
                String s_text = new String(text, "UTF-8");
                this.mLockText = true;
                mEditBox.setText(s_text);
                // move the cursor to the end of the text
                mEditBox.setSelection(mEditBox.getText().length());
                this.mLockText = false;
            } catch (Exception ex) {
                this.mLockText = false;
                Logger.fatal("[PLATFORM UI] [setTextByByteArray] exception!: " + ex.getMessage());
            }
        }
    }

    class RunnableSetTextByByteArray implements Runnable {
        byte[] textByteArray;

        RunnableSetTextByByteArray(byte[] text) {
            this.textByteArray = text;
        }

        public void run() {
            try {
                setTextByByteArray_mt(textByteArray);
            } catch (Exception e) {
                Logger.info("[PLATFORM] setTextByByteArray_mt exeption: " + e.getMessage());
            }
        }
    }

    ;

    public boolean handleOpenUrl(String url) {
        return true;
    }

    public boolean setSilentPushMode(boolean enable_mode) {
        // Stores 1 or 0 under the silent-push key in the application settings and returns the
        // preference store's result.
        return this.mActivity.getSharedPrefs().setInt(
                Globals.APPLICATION_SETTINGS_KEY,
                Globals.APPLICATION_SETTINGS_SILENT_PUSH_MODE_KEY,
                enable_mode ? 1 : 0);
    }

    /**
     * Free space on the volume holding the cache or document directory, as block size times
     * available blocks. Both are read into longs before multiplying, so 4096-byte blocks times
     * 1,000,000 blocks gives 4,096,000,000 without int overflow. Any failure returns 0.
     */
    public long getFreeDiskSpaceInBytes(boolean isCachePath) {
        long free_bytes = 0L;

        StatFs fs = null;
        try {
            if (isCachePath) {
                fs = new StatFs(this.game.getAppActiveDir().getCacheDirectory());
            } else {
                fs = new StatFs(this.game.getAppActiveDir().getDocumentDirectory());
            }

            long blockSize = fs.getBlockSize();
            long availableBlocks = fs.getAvailableBlocks();
            free_bytes = blockSize * availableBlocks;
        } catch (Exception ex) {
            Logger.fatal("[PLATFORM UI] getFreeDiskSpaceInBytes exception!: " + ex.getMessage());
        }
        return free_bytes;
    }


    //-------------------------------------------
    public double getInches(int width, int height, double xdpi, double ydpi) {
        // These display calculations are delegated to the game object unchanged.
        return this.game.getInches(width, height, xdpi, ydpi);
    }

    public double getScale(int width, int height, double xdpi, double ydpi, int theme) {
        return this.game.getScale(width, height, xdpi, ydpi, theme);
    }

    public int getTheme(int width, int height, double xdpi, double ydpi) {
        return this.game.getTheme(width, height, xdpi, ydpi);
    }

    public void ShowParadigmError(String errorMsg) {
        this.game.ShowParadigmError(errorMsg);
    }

    /**
     * Shows a simple dialog whose OK button cancels it. There is no thread hop here, so callers
     * must already be on the UI thread.
     */
    public void showAlertMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.mActivity);
        builder.setMessage(message)
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Each native callback below is invoked only from tasks posted to the game thread.
     */
    private native void nativeOnEditorEnterPressed(long editorID);

    private native void nativeOnEditorTextChange(long editorID, String text, int cursorPos);

    private native void nativeOnSoftKeyboardHide(long editorID);

    private native void nativeOnSoftKeyboardShown(long editorID);

    private native void nativeOnVideoEnded(boolean success);

    /**
     * Length in the native side's own visual units. It is used instead of String.length() for
     * every mMaxLen comparison and for every cursor position reported.
     */
    private native int nativeVisualLength(String latest_text);

    /**
     * Returns latest_text cut to at most max_len visual units; used to roll back an over-long
     * edit.
     */
    private native String nativeVisualTruncation(String latest_text, int max_len);

    public String getAppsFlyerUID() {
        // The per-install id kept by the AppsFlyer SDK for this activity's application.
        return AppsFlyerLib.getInstance().getAppsFlyerUID(this.mActivity);
    }

    public boolean isHeadTreackingAvailable() {
        return false;
    }
}
