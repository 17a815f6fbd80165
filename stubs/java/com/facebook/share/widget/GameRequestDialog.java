// Stand-in for the Facebook SDK (com.facebook): only the members this project calls.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.LocalGraph;
import com.facebook.share.model.GameRequestContent;

/**
 * The dialog is answered in process by the local user, who sends the request (to the given ids, or
 * to every friend) into LocalGraph.gameRequestsSent(). The project registers no callback on it.
 */
public class GameRequestDialog {
    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(final GameRequestContent content) {
        new Handler(Looper.getMainLooper()).post(() -> LocalGraph.sendGameRequest(content));
    }
}
