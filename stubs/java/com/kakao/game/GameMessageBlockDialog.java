// Stand-in for the Kakao Game SDK (com.kakao.game): only the members this project calls.
package com.kakao.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.kakao.auth.ApiResponseCallback;
import com.kakao.auth.Session;
import com.kakao.network.ErrorResult;
import com.kakao.network.LocalServer;

/**
 * Lets the local user allow or block game messages. A change answers onSuccess(true); closing
 * the dialog answers nothing. A closed session answers onSessionClosed without a dialog.
 */
public class GameMessageBlockDialog {
    private final Activity activity;
    private final ApiResponseCallback<Boolean> callback;

    public GameMessageBlockDialog(Activity activity, ApiResponseCallback<Boolean> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void show() {
        if (!Session.getCurrentSession().isOpened()) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onSessionClosed(new ErrorResult(-401, "session is closed")));
            return;
        }
        final boolean blocked = LocalServer.messageBlocked();
        new AlertDialog.Builder(activity)
                .setTitle("Game messages")
                .setMessage(blocked ? "Game messages are blocked." : "Game messages are allowed.")
                .setPositiveButton(blocked ? "Allow" : "Block", (dialog, which) -> {
                    LocalServer.setMessageBlocked(!blocked);
                    callback.onSuccess(true);
                })
                .setNegativeButton("Close", null)
                .show();
    }
}
