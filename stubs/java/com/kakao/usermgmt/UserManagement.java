// Stand-in for the Kakao SDK v1 (com.kakao): only the members this project calls.
package com.kakao.usermgmt;

import android.os.Handler;
import android.os.Looper;

import com.kakao.auth.Session;
import com.kakao.network.ErrorResult;
import com.kakao.network.LocalServer;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.kakao.usermgmt.callback.MeV2ResponseCallback;
import com.kakao.usermgmt.callback.UnLinkResponseCallback;
import com.kakao.usermgmt.response.MeV2Response;
import com.kakao.usermgmt.response.model.Profile;
import com.kakao.usermgmt.response.model.UserAccount;

import org.json.JSONException;
import org.json.JSONObject;

/** Answers from LocalServer on the main thread; a closed session gets onSessionClosed. */
public class UserManagement {
    private static final UserManagement instance = new UserManagement();

    public static UserManagement getInstance() {
        return instance;
    }

    public void me(final MeV2ResponseCallback callback) {
        post(() -> {
            callback.onDidStart();
            if (!Session.getCurrentSession().isOpened()) {
                callback.onSessionClosed(closed());
            } else {
                callback.onSuccess(localUser());
            }
            callback.onDidEnd();
        });
    }

    /** Closes the session; the callback hears of it whatever happens, as in the SDK. */
    public void requestLogout(final LogoutResponseCallback callback) {
        post(() -> {
            Session.getCurrentSession().close();
            callback.onCompleteLogout();
        });
    }

    /** Disconnects the app from the local user's account and closes the session. */
    public void requestUnlink(final UnLinkResponseCallback callback) {
        post(() -> {
            callback.onDidStart();
            if (!Session.getCurrentSession().isOpened()) {
                callback.onSessionClosed(closed());
            } else {
                Session.getCurrentSession().close();
                callback.onSuccess(LocalServer.USER_ID);
            }
            callback.onDidEnd();
        });
    }

    /**
     * This stub builds the profile from LocalServer's fixed constants on every call, whereas the
     * SDK fetches it from Kakao's servers.
     */
    private static MeV2Response localUser() {
        String thumbnail = LocalServer.thumbnail(LocalServer.USER_ID);
        Profile profile = new Profile(LocalServer.NICKNAME, thumbnail);
        try {
            JSONObject account = new JSONObject().put("service_user_id", Long.toString(LocalServer.SERVICE_USER_ID))
                    .put("profile", new JSONObject().put("nickname", LocalServer.NICKNAME).put("thumbnail_image_url", thumbnail));
            JSONObject partners = new JSONObject().put("uuid", LocalServer.UUID)
                    .put("remaining_invite_count", LocalServer.remainingInvites());
            return new MeV2Response(LocalServer.USER_ID, LocalServer.NICKNAME, thumbnail, new UserAccount(account, profile), partners);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ErrorResult closed() {
        return new ErrorResult(-401, "session is closed");
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
