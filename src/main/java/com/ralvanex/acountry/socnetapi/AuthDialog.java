package com.ralvanex.acountry.socnetapi;

import android.content.DialogInterface;
import android.view.View;

/**
 * Login and password dialog, shown either as an Android dialog or by the engine.
 */
public interface AuthDialog {
    String getLogin();

    void setLogin(String login);

    String getPassword();

    void setPassword(String password);

    boolean isSavePassChecked();

    void setSavePass(boolean checked);

    void setOnCancel(View.OnClickListener onCancel);

    void setOnLogin(View.OnClickListener onLogin);

    /**
     * Called when the dialog itself is cancelled (back press), apart from the cancel button.
     */
    void setOnCancelDialog(DialogInterface.OnCancelListener onCancelDialog);

    void show();

    void cancel();

    void dismiss();
}
