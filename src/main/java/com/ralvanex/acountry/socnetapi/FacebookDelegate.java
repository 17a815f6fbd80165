/*
 * Wraps the Facebook SDK login for the game activity and parses the Facebook links the game was
 * launched with. Setup is lazy: checkAndInit runs onCreate and onStart once, and only when
 * server-enabled GDPR has been accepted or is off. onCreate picks the app id, starts the SDK and
 * registers the login callback. onStart turns the launch intent into targetUrl and landingRequest,
 * or stores a reward command in preferences. login hands the listener to loginImpl, which answers
 * at once from the current token or the last login state, or starts an SDK login whose result
 * returns through onActivityResult and the registered callback.
 */
package com.ralvanex.acountry.socnetapi;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import bolts.AppLinks;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.ralvanex.acountry.ACountryBase;
import com.ralvanex.acountry.GameConfig;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.Preferences;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FacebookDelegate {

    private static String DIALOG_BASE_URL = "https://m.facebook.com/dialog/";

    /**
     * Preference section and key under which onStart stores the reward command string.
     */
    private static final String PREF_KEY_LINKS = "links";
    private static final String PREF_KEY_COMMAND = "command";
    private static final String LOGIN = "oauth";
    private static final String TOKEN = "access_token";
    private static final String REDIRECT_URI = "fbconnect://success";

    /**
     * Filled once in the static block; used by publish logins and by isPublishPermissionsGranted.
     */
    private static final List<String> listPublishPermissions = new ArrayList<>();
    /**
     * Static list (user_friends only) used by requestReadPermissions and isReadPermissionsGranted,
     * unlike the per-instance listPermissionsRead that loginImpl requests.
     */
    static final List<String> listReadPermissions = new ArrayList<>();

    /**
     * Rebuilt by updateReadPermissions on every login call.
     */
    private List<String> listPermissionsRead = new ArrayList<>();
    /* init with setAppID */
    private String appID = null;
    /**
     * Guards needWaitLogin, which is read from the AsyncTask background thread as well as the
     * caller's thread.
     */
    private final Object lock = new Object();
    /**
     * When true, login defers loginImpl to LoginImplAsyncTask instead of calling it directly.
     */
    private boolean needWaitLogin = false;

    /**
     * Set by requestPublishPermissions and not cleared anywhere in this class, so every later
     * loginImpl login asks for publish permissions instead of read permissions.
     */
    private boolean needPublishPermissionsAtLogin = false;
    static {
        listPublishPermissions.add("publish_actions");
        listReadPermissions.add("user_friends");
    }

    public FacebookDelegate(ACountryBase country) {
        this.country = country;
    }

    /**
     * Going back to UNDEFINED stops loginImpl from replaying a stored CANCEL or ERROR, so the next
     * login opens the SDK login again.
     */
    public static void resetLastLoginState() {
        lastLoginState = LoginState.UNDEFINED;
    }

    /**
     * Polls needWaitLogin once per second, at most 60 times, off the UI thread, then runs
     * loginImpl from onPostExecute. Any exception ends the wait early and is only logged, so
     * loginImpl still runs.
     */
    class LoginImplAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                long timeout = 60;
                while (getNeedWaitLogin() && timeout != 0) {
                    wait(1000);
                    --timeout;
                }
            } catch (Exception e) {
                Logger.error("[FACEBOOK DELEGATE] exception on login wait task" + e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            loginImpl();
        }
    }

    /**
     * Per attempt, the delegate calls one of these methods and then drops the listener. In this
     * class onError always receives NetworkAdapter.sqc_network_error_socnet_error.
     */
    public interface LoginListener {
        void onComplete();

        void onCancel();

        void onError(int callbackError);
    }

    private AccessTokenTracker accessTokenTracker;
    private ProfileTracker profileTracker;

    /**
     * user_friends is always requested, user_location only when needLocation. loginImpl asks the
     * SDK for this list.
     */
    public void updateReadPermissions(boolean needLocation) {
        listPermissionsRead.clear();
        listPermissionsRead.add("user_friends");
        if (needLocation)
            listPermissionsRead.add("user_location");
    }

    /**
     * True only for a non-expired token that holds every entry of listPublishPermissions. The loop
     * stops at the first one missing, and an empty list would return false because the flag starts
     * false.
     */
    boolean isPublishPermissionsGranted() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null || token.isExpired())
            return false;

        boolean permissionsIsValid = false;
        for (String str : listPublishPermissions) {
            if (token.getPermissions().contains(str))
                permissionsIsValid = true;
            else {
                permissionsIsValid = false;
                break;
            }
        }

        return permissionsIsValid;
    }

    /**
     * Checks the static listReadPermissions, so user_location, which login may request, is never
     * part of this check.
     */
    boolean isReadPermissionsGranted() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null || token.isExpired()) {
            return false;
        }

        boolean permissionsIsValid = false;
        for (String str : listReadPermissions) {
            if (token.getPermissions().contains(str))
                permissionsIsValid = true;
            else {
                permissionsIsValid = false;
                break;
            }
        }

        return permissionsIsValid;
    }

    /**
     * Checks only that a token exists and has not expired, not its permissions or data-access
     * expiry.
     */
    boolean isAccessTokenValid() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return !(token == null || token.isExpired());
    }

    public void resetAccessToken() {
        Logger.info("[FacebookDelegate] resetAccessToken");
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * Called from onCreate. callbackManager must exist before onActivityResult forwards results
     * into it.
     */
    private void setUpCallbacks() {
        callbackManager = CallbackManager.Factory.create();

        // Callback registration
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Set before the token check, which can still downgrade the result to CANCEL.
                lastLoginState = LoginState.SUCCESS;

                Profile.fetchProfileForCurrentAccessToken();

                if (needPublishPermissionsAtLogin) {
                    // A success result with a missing or expired current token is reported to the
                    // listener as a cancel.
                    if (isAccessTokenValid()) {
                        Logger.info("[FacebookDelegate] Login success");
                        if (loginListener != null) {
                            loginListener.onComplete();
                            // Clearing the listener here is what keeps each attempt to a single
                            // notification.
                            loginListener = null;
                        }
                    } else {
                        lastLoginState = LoginState.CANCEL;
                        Logger.info("[FacebookDelegate] Login cancel: token is invalid");
                        if (loginListener != null) {
                            loginListener.onCancel();
                            loginListener = null;
                        }
                    }
                } else {
                    if (isAccessTokenValid()) {
                        Logger.info("[FacebookDelegate] Login success");
                        if (loginListener != null) {
                            loginListener.onComplete();
                            loginListener = null;
                        }
                    } else {
                        lastLoginState = LoginState.CANCEL;
                        Logger.info("[FacebookDelegate] Login cancel: token is invalid");
                        if (loginListener != null) {
                            loginListener.onCancel();
                            loginListener = null;
                        }
                    }
                }
            }

            @Override
            public void onCancel() {
                lastLoginState = LoginState.CANCEL;
                Logger.info("[FacebookDelegate] Login cancel");
                if (loginListener != null) {
                    loginListener.onCancel();
                    loginListener = null;
                }
            }

            @Override
            public void onError(FacebookException exception) {
                lastLoginState = LoginState.ERROR;
                // Dropping the token means the next loginImpl finds no valid session and replays
                // the stored ERROR.
                AccessToken.setCurrentAccessToken(null);
                Logger.info("[FacebookDelegate] Login error: " + exception.getLocalizedMessage());
                if (loginListener != null) {
                    loginListener.onError(NetworkAdapter.sqc_network_error_socnet_error);
                    loginListener = null;
                }
            }
        });

        // Only logs profile changes.
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile newProfile) {
                Logger.info("[FacebookDelegate] onCurrentProfileChanged oldProfile="
                        + (oldProfile != null ? oldProfile.toString() : "non")
                        + " currentProfile="
                        + (newProfile != null ? newProfile.toString() : "non"));
            }
        };

        // Refetches the profile on every token change, including when the token is cleared.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                Profile.fetchProfileForCurrentAccessToken();
            }
        };
    }

    /**
     * Target, method name and arguments for a one-shot reflective call: setCallback stores them
     * and callCallback consumes them.
     */
    private Object object = null;
    private String methodName = "";
    private Object[] arguments = null;

    public void setCallback(Object obj, String name, Object... args) {
        object = obj;
        methodName = name;
        arguments = args;
    }

    /**
     * Looks up a method declared on the object's own class whose parameter types equal the runtime
     * classes of the arguments. Every argument must be non-null, and boxed types must match
     * exactly: setCallback(obj, "onShare", 5) looks for onShare(Integer), not onShare(int).
     * Inherited methods are not found. Whatever happens, object and arguments are cleared
     * afterwards, so each stored callback runs at most once.
     */
    private void callCallback() {
        if (object == null || arguments == null || TextUtils.isEmpty(methodName)) {
            return;
        }

        Method method = null;
        Class<?> mClass = object.getClass();
        if (mClass != null) {
            try {
                // getting parameter types
                Class<?>[] parameterTypes = new Class<?>[arguments.length];
                int j = 0;
                for (Object arg : arguments) {
                    parameterTypes[j++] = arg.getClass();
                }
                method = mClass.getDeclaredMethod(methodName, parameterTypes);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }

        if (method != null) {
            try {
                // Cleared before invoke, so a callCallback reached from inside the invoked method
                // returns early at the first check.
                methodName = "";
                method.invoke(object, arguments);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        object = null;
        arguments = null;
    }

    private boolean getNeedWaitLogin() {
        synchronized (lock) {
            return needWaitLogin;
        }
    }

    private void setNeedWaitLogin(boolean needWait) {
        synchronized (lock) {
            needWaitLogin = needWait;
        }
    }

    /**
     * Runs checkAndInit first, then acts only when the id differs from the stored one.
     * setAppID("A", true) with "A" already stored neither logs out nor resets the SDK id. A null
     * id is stored but never passed to the SDK.
     */
    public void setAppID(String newAppID, boolean needLogout) {
        checkAndInit();
        Logger.info("[FACEBOOK DELEGATE] setAppID: " + newAppID + ", changed: " + needLogout);
        if (appID == null || !appID.equals(newAppID)) {
            Logger.info("[FACEBOOK DELEGATE] setAppID: update app id");
            appID = newAppID;
            if (appID != null) {

                if (needLogout)
                    LoginManager.getInstance().logOut();

                FacebookSdk.setApplicationId(appID);
            }
        }
    }

    public void requestPublishPermissions(LoginListener listener) {
        Logger.info("[FACEBOOK DELEGATE] requestPublishPermissions");

        // The skip-terminate flag is set on the activity before the SDK login screen opens.
        // requestReadPermissions does the same.
        country.setSkipTerminate(true);

        LoginManager manager = LoginManager.getInstance();
        loginListener = listener;

        // Setting the flag here also switches every later loginImpl login to publish permissions.
        needPublishPermissionsAtLogin = true;
        manager.logInWithPublishPermissions(country, listPublishPermissions);
    }

    public void requestReadPermissions(LoginListener listener) {
        Logger.info("[FACEBOOK DELEGATE] requestReadPermission");

        country.setSkipTerminate(true);

        LoginManager manager = LoginManager.getInstance();
        loginListener = listener;

        // Uses the static read list, so location is never requested here, and
        // needPublishPermissionsAtLogin is left unchanged.
        manager.logInWithReadPermissions(country, listReadPermissions);
    }

    private boolean mInited = false;
    /**
     * Returns early once initialised, or while GDPR is enabled by the server but not accepted,
     * because the condition reads mInited || (GDPR && !accepted). Public entry points call it so
     * setup happens on first use after consent.
     */
    public void checkAndInit() {
        boolean GDPR = country.isGdprEnabledByServer();
        if (mInited || GDPR && !country.isGdprAccepted())
            return;

        Logger.info("[FACEBOOK DELEGATE] begin init facebook delegate");

        onCreate(null);
        onStart();

        // Set even when onCreate or onStart logged and swallowed an exception, so setup is never
        // retried.
        mInited = true;

        FacebookSdk.setAutoLogAppEventsEnabled(true);
        FacebookSdk.setAdvertiserIDCollectionEnabled(true);

        Logger.info("[FACEBOOK DELEGATE] init done");
    }

    public AccessToken getCurrentAccessToken() {
        checkAndInit();
        return AccessToken.getCurrentAccessToken();
    }

    /**
     * Takes fb_app_id from the settings. An empty value falls back to the fb preferences in
     * GameConfig (dev or production, chosen by NetworkFactory.useDevServer). A null id leaves the
     * SDK id untouched. Any exception is logged and ends the method.
     */
    public void onCreate(Bundle savedInstanceState) {
        try {
            String app_id = country.getStringFromSettings("fb_app_id", "app_id");
            Logger.info("[FACEBOOK DELEGATE] fb_app_id from setting: " + app_id);
            if (app_id.equals(""))
            {
                app_id = GameConfig.getSocNetAdapterPreferences("fb", NetworkFactory.useDevServer()).getString("app_id");
                Logger.info("[FACEBOOK DELEGATE] use production app_id as default: " + app_id);
            }

            if (app_id != null) {
                FacebookSdk.setApplicationId(app_id);
                Logger.info("[FACEBOOK DELEGATE] FacebookSdk.setApplicationId: " + app_id);
            } else {
                Logger.info("[FACEBOOK DELEGATE] error app_id is null");
            }

            FacebookSdk.sdkInitialize(country.getApplicationContext());

            Logger.info("[FacebookDelegate] create delegate");

            // Location is left out until a call to login with needLocation set to true.
            updateReadPermissions(false);
            setUpCallbacks();
        } catch (Exception e) {
            Logger.info("[FACEBOOK DELEGATE] onCreate exception: " + e.toString());
        }

    }

    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * The null checks cover trackers that were never created because init did not run or failed.
     */
    public void onDestroy() {
        if (accessTokenTracker != null)
            accessTokenTracker.stopTracking();

        if (profileTracker != null)
            profileTracker.stopTracking();
    }

    /**
     * Prefers the App Link target URL and falls back to the intent data. Only a URI containing
     * "facebook" is parsed, in priority order: request_ids or a notification fb_source gives
     * action=show_personal. Otherwise action plus sender, with optional request and item_id, fill
     * landingRequest. Otherwise reward plus rsig go to preferences. For example,
     * ?fb_source=notification&request_ids=1 yields {action=show_personal}.
     */
    public void onStart() {
        try {
            Logger.info("[FACEBOOK DELEGATE] activity intent: " + country.getIntent().toString());
            if (country.getIntent().getExtras() != null)
            {
                Logger.info("[FACEBOOK DELEGATE] activity intent extras: " + country.getIntent().getExtras().toString());
            }

            Uri targetUri = AppLinks.getTargetUrlFromInboundIntent(country, country.getIntent());
            if (targetUri != null)
            {
                targetUrl = targetUri.toString();
                Logger.info("[FACEBOOK DELEGATE] App Link Target URL: " + targetUrl);

                nativeRegisterExternLaunchNetworkFb();
            }

            if (targetUri == null)
            {
                Logger.info("[FACEBOOK DELEGATE] targetUri is null");

                // Plain deep links carry the URI in the intent data instead of an App Link.
                targetUri = country.getIntent().getData();
            }

            if (targetUri != null) {

                Logger.info("[FACEBOOK DELEGATE] targetUri: " + targetUri);
                String str = targetUri.toString();
                // Substring match anywhere in the URI, scheme and host included.
                boolean isFacebook = str.contains("facebook");
                if (isFacebook) {
                    Logger.info("[FACEBOOK DELEGATE] targetUri contains identity string facebook");
                    targetUrl = str;
                    // The fragment, or else the query, only gates parsing and is logged. The
                    // parameters below are always read from the real query string.
                    String query = targetUri.getFragment();
                    if (query == null) {
                        query = targetUri.getQuery();
                    }
                    if (query != null) {
                        // Log the query.
                        Logger.info("[FACEBOOK DELEGATE] targetUri query: " + query.toString());
                        String targetString = targetUri.toString();
                        Logger.info("[FACEBOOK DELEGATE] targetUri query params: " + targetString);
                        String fbSource = targetUri.getQueryParameter("fb_source");
                        if (targetUri.getQueryParameter("request_ids") != null || (fbSource != null && fbSource.contains("notification"))) {
                            // Cleared so values from an earlier launch don't mix with this one.
                            landingRequest.clear();
                            Logger.info("[FACEBOOK DELEGATE] targetUri request_ids is presents");
                            landingRequest.put("action", "show_personal");
                        } else {
                            String action = targetUri.getQueryParameter("action");
                            String sender = targetUri.getQueryParameter("sender");
                            if (action != null && sender != null) {
                                landingRequest.clear();
                                landingRequest.put("action", action);
                                landingRequest.put("sender", sender);

                                String request = targetUri.getQueryParameter("request");

                                if (request != null) {
                                    landingRequest.put("request", request);
                                }
                                String itemId = targetUri.getQueryParameter("item_id");
                                if (itemId != null) {
                                    landingRequest.put("item_id", itemId);
                                }
                            } else {
                                String reward = targetUri.getQueryParameter("reward");
                                String signature = targetUri.getQueryParameter("rsig");
                                if (reward != null && signature != null) {
                                    // Values go in verbatim, in single quotes: reward=r1 and
                                    // rsig=s1 produce { 'reward': 'r1', 'rsig': 's1' }.
                                    str = "{ 'reward': '" + reward + "', 'rsig': '" + signature + "' }";
                                    Logger.info("[FACEBOOK DELEGATE] found reward: " + str);

                                    Preferences prefs = country.getSharedPrefs();
                                    if (prefs != null) {
                                        prefs.setString(PREF_KEY_LINKS, PREF_KEY_COMMAND, str);
                                    }
                                }
                            }
                        }
                    }

                    Logger.info("[FACEBOOK DELEGATE] landingRequest size: " + landingRequest.size());
                }
            }

            // An intent action with this prefix also marks a Facebook launch, even without any
            // URI.
            if (country.getIntent().getAction() != null && country.getIntent().getAction().startsWith("com.facebook.application"))
            {
                nativeRegisterExternLaunchNetworkFb();
            }
        }
        catch (Exception e) {
            Logger.error("[FACEBOOK DELEGATE] onStart exception: " +e.getMessage());
        }
    }

    public void onStop() {
        Logger.info("[FACEBOOK DELEGATE] onStop");
    }

    /**
     * callbackManager hands the result to the callback registered in setUpCallbacks. fbres is true
     * when the SDK handled the request code.
     */
    public void onActivityResult(ACountryBase activity, int requestCode, int resultCode, final Intent data) {
        checkAndInit();
        Logger.info("[FACEBOOK DELEGATE] onActivityResult...");
        boolean fbres = callbackManager.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            Logger.info("[FACEBOOK DELEGATE] onActivityResult fbres:" + fbres + " resultCode: " + resultCode + " data: " + data.toString());
        }
        else {
            Logger.info("[FACEBOOK DELEGATE] onActivityResult fbres:" + fbres + " resultCode: " + resultCode + " data: null");
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        Logger.info("[FACEBOOK DELEGATE] onSaveInstanceState");
    }

    public void login(LoginListener listener, boolean needLocation) {
        checkAndInit();
        Logger.info("[FACEBOOK DELEGATE] login...");
        updateReadPermissions(needLocation);

        // Replaces any pending listener, which will then never be notified.
        loginListener = listener;
        if (getNeedWaitLogin()) {
            Logger.info("[FACEBOOK DELEGATE] wait login...");
            new LoginImplAsyncTask().execute();
        } else {
            loginImpl();
        }
    }

    public void logout() {
        Logger.info("[FACEBOOK DELEGATE] logout...");
        LoginManager manager = LoginManager.getInstance();
        manager.logOut();
    }

    /**
     * Order matters. Expired data access triggers a reauthorization and keeps the listener for the
     * callback. A valid token completes at once. A stored ERROR or CANCEL is replayed without
     * opening the SDK login, so after one cancel every login returns onCancel until
     * resetLastLoginState. Only otherwise does a real SDK login start.
     */
    private void loginImpl() {
        if (loginListener == null) {
            Logger.info("[FACEBOOK DELEGATE] loginImpl... invalid listener");
            return;
        }

        AccessToken token = AccessToken.getCurrentAccessToken();
        LoginManager manager = LoginManager.getInstance();

        if (token != null && token.isDataAccessExpired()) {
            manager.reauthorizeDataAccess(country);
        } else if (isAccessTokenValid()) {
            Logger.info("[FACEBOOK DELEGATE] login... session is opened, use it");
            loginListener.onComplete();
            loginListener = null;
        } else if (lastLoginState == LoginState.ERROR) {
            loginListener.onError(NetworkAdapter.sqc_network_error_socnet_error);
            loginListener = null;
        } else if (lastLoginState == LoginState.CANCEL) {
            loginListener.onCancel();
            loginListener = null;
        } else {
            // The native hook is queued on the game thread before the SDK login screen is opened.
            country.runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    nativeFBinPrefs();
                }
            });

            if (needPublishPermissionsAtLogin) {
                manager.logInWithPublishPermissions(country, listPublishPermissions);
            } else {
                manager.logInWithReadPermissions(country, listPermissionsRead);
            }
        }
    }

    /**
     * True for any token, even an expired one, unlike isAccessTokenValid.
     */
    public boolean isLogged() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null;
    }

    /**
     * Returns a shallow copy so callers can't change the shared map. resetAfter consumes the
     * request so it is handled once.
     */
    public HashMap<String, String> getSocialRequest(boolean resetAfter) {
        HashMap<String, String> copy = (HashMap<String, String>) landingRequest.clone();

        if (resetAfter)
            landingRequest.clear();

        return copy;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    /**
     * Encodes only String values as UTF-8 key=value pairs joined by '&'. Other values are skipped
     * without adding a separator. A Bundle {a:"x y", n:5} gives "a=x+y". A null Bundle gives "",
     * and pair order follows the Bundle's key set.
     */
    public static String encodeUrl(Bundle parameters) {
        if (parameters == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String key : parameters.keySet()) {
            if (parameters.get(key) instanceof String) {
                if (first)
                    first = false;
                else
                    sb.append("&");
                try {
                    sb.append(URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(parameters.getString(key), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    Logger.error("[FACEBOOK DELEGATE] UnsupportedEncodingException: " + e.toString());
                }
            }
        }
        return sb.toString();
    }

    public static void trackInstall(ACountryBase country, final String index) {
        if (index == null || index.length() == 0)
            return;

        Logger.info("[FACEBOOK DELEGATE] trackInstall with appId: " + index + " does not implemented ");
    }

    /**
     * UNDEFINED is both the starting state and the value resetLastLoginState restores.
     */
    static enum LoginState {SUCCESS, CANCEL, ERROR, UNDEFINED}

    /**
     * Static, so landing data and the target URL are shared by all instances and outlive any
     * single delegate.
     */
    private static final HashMap<String, String> landingRequest = new HashMap<>();
    private static String targetUrl = "";

    static LoginState lastLoginState = LoginState.UNDEFINED;

    private ACountryBase country = null;

    private CallbackManager callbackManager;
    /**
     * A single slot: each path that notifies the listener also clears it.
     */
    private LoginListener loginListener = null;

    native void nativeFBinPrefs();

    native void nativeResetLastNetwork();

    native void nativeRegisterExternLaunchNetworkFb();
}
