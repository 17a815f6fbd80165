/*
 * Implements AuthDialog for a login form that native code shows: show starts the activity timer
 * and calls the native method. The entered login, password and save-password choice are held in
 * plain fields through the setters. OnLoginPressed or OnCancelPressed fire the stored click
 * listeners. cancel, dismiss and setOnCancelDialog do nothing.
 */
package com.ralvanex.acountry.socnetapi;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.ralvanex.acountry.ACountry;

public class NativeAuthDialog implements AuthDialog {

    private ACountry activity = null;
    private View.OnClickListener OnCancel = null;
    private View.OnClickListener OnLogin = null;

    private String Login;
    private String Pass;
    /**
     * The save-password choice starts checked.
     */
    private boolean IsSavePassChecked = true;

    public NativeAuthDialog(Activity activity){
        super();
        // The activity must be an ACountry, or this cast throws ClassCastException.
        this.activity = (ACountry)activity;
    }

    @Override
    public void setOnCancel(View.OnClickListener onCancel) {
        OnCancel = onCancel;
    }

    @Override
    public void setOnLogin(View.OnClickListener onLogin) {
        OnLogin = onLogin;
    }

    @Override
    public void show() {
        activity.startTimer();
        nativeShowAuthDialog();
    }

    @Override
    public void cancel() {

    }

    @Override
    public void dismiss() {

    }

    @Override
    public void setOnCancelDialog(DialogInterface.OnCancelListener onCancelDialog) {

    }

    @Override
    public String getLogin() {
        return this.Login;
    }

    @Override
    public void setLogin(String login) {
        this.Login = login;
    }

    @Override
    public String getPassword() {
        return this.Pass;
    }

    @Override
    public void setPassword(String password) {
        this.Pass = password;
    }

    @Override
    public boolean isSavePassChecked() {
        return this.IsSavePassChecked;
    }

    @Override
    public void setSavePass(boolean checked) {
        this.IsSavePassChecked = checked;
    }

    public void OnLoginPressed() {
        // setOnLogin, or setOnCancel for the cancel path, must have run first; the listener
        // receives a null View, so it cannot rely on its argument.
        this.OnLogin.onClick(null);
    }

    public void OnCancelPressed() {
        this.OnCancel.onClick(null);
    }

    private native void nativeShowAuthDialog();
}
