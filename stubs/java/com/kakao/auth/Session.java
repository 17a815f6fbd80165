// Stand-in for the Kakao SDK v1 (com.kakao): only the members this project calls.
package com.kakao.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.kakao.util.exception.KakaoException;

import java.util.ArrayList;
import java.util.List;

/**
 * The login is answered in process by the local user, who accepts: the session opens and the
 * callbacks hear of it on the main thread. No activity result is ever pending.
 */
public class Session {
    private static final Session current = new Session();

    private final List<ISessionCallback> callbacks = new ArrayList<>();
    private volatile boolean opened;

    public static Session getCurrentSession() {
        return current;
    }

    public boolean isOpened() {
        return opened;
    }

    public void addCallback(ISessionCallback callback) {
        synchronized (callbacks) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    public void removeCallback(ISessionCallback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    public void open(AuthType authType, Activity activity) {
        new Handler(Looper.getMainLooper()).post(() -> {
            KakaoException failure = KakaoSDK.getAdapter() == null ? new KakaoException("KakaoSDK is not initialized", false) : null;
            opened = failure == null;
            List<ISessionCallback> copy;
            synchronized (callbacks) {
                copy = new ArrayList<>(callbacks);
            }
            for (ISessionCallback callback : copy) {
                if (failure == null) {
                    callback.onSessionOpened();
                } else {
                    callback.onSessionOpenFailed(failure);
                }
            }
        });
    }

    public void close() {
        opened = false;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
