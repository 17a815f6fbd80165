package com.ralvanex.acountry;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.HashMap;

/**
 * Shows a provider's error message in a plain dialog with an OK button.
 */
public class HttpDialog {

    /**
     * Returns true when the dialog is shown (or posted to the UI thread), false for a null or
     * finishing activity or a null message. params are not used.
     */
    static boolean showProviderError(final Activity activity, final String message, HashMap<String, String> params) {
        if (activity == null || activity.isFinishing() || message == null) {
            Logger.error("[HttpDialog] provider error not shown");
            return false;
        }

        Runnable show = new Runnable() {
            public void run() {
                try {
                    new AlertDialog.Builder(activity)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } catch (Exception e) {
                    Logger.error("[HttpDialog] show failed: " + e.getMessage());
                }
            }
        };

        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            activity.runOnUiThread(show);
        }
        return true;
    }
}
