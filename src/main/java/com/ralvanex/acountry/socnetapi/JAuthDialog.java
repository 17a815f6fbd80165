/*
 * Full-screen login dialog that implements AuthDialog with a layout and views looked up by
 * resource name under the application name from ACountry. The constructor resolves every id and
 * sets the layout. Each accessor then finds its view again and reads or writes the login, the
 * password, the save checkbox or the button listeners.
 */
package com.ralvanex.acountry.socnetapi;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ralvanex.acountry.ACountry;

public class JAuthDialog extends Dialog implements AuthDialog {
	private int layout_id;
	private int button_cancel_id;
	private int button_connect_id;
	private int edit_login_id;
	private int edit_password_id;
	private int check_save_id;
	

	public JAuthDialog(Activity activity) {
		// Translucent theme without a title. setCancelable(true) lets back-press cancel the
		// dialog.
		super(activity, android.R.style.Theme_Translucent_NoTitleBar);
		setCancelable(true);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Resources resources =  activity.getResources();
		// The activity must be an ACountry, or this cast throws.
		String applicationName = ((ACountry)activity).getApplicationName();
		
		// getIdentifier returns 0 when a name is not found in that package.
		layout_id = resources.getIdentifier("auth_dialog_layout", "layout", applicationName);
		button_cancel_id = resources.getIdentifier("dialog_connection_cancel_btn", "id", applicationName);
		button_connect_id = resources.getIdentifier("dialog_connection_connect_btn", "id", applicationName);
		edit_login_id = resources.getIdentifier("dialog_connection_username_edit", "id", applicationName);
		edit_password_id = resources.getIdentifier("dialog_connection_password_edit", "id", applicationName);
		check_save_id = resources.getIdentifier("dialog_connection_save_check", "id", applicationName);
		
		// Must come after the ids are resolved. The getters below only find views once this layout
		// is set.
		setContentView(layout_id);
	}

	@Override
	public String getLogin() {
		return getLoginEditText().getText().toString();
	}

	/**
	 * Views are looked up on every call rather than cached.
	 */
	private Button getCancelButton() {
		return (Button) findViewById(button_cancel_id);
	}

	private Button getConnectButton() {
		return (Button) findViewById(button_connect_id);
	}

	private EditText getLoginEditText() {
		return (EditText) findViewById(edit_login_id);
	}

	private EditText getPasswordEditText() {
		return (EditText) findViewById(edit_password_id);
	}

	private CheckBox getSavePrefsCheckBox() {
		return (CheckBox) findViewById(check_save_id);
	}

	@Override
	public void setOnCancel(View.OnClickListener cancel_listener) {
		getCancelButton().setOnClickListener(cancel_listener);
	}

	@Override
	public void setOnLogin(View.OnClickListener login_listener) {
		getConnectButton().setOnClickListener(login_listener);
	}

	/**
	 * Fires when the dialog itself is cancelled (back-press, for example), separately from the
	 * cancel button listener.
	 */
	@Override
	public void setOnCancelDialog(DialogInterface.OnCancelListener listener) {
		super.setOnCancelListener(listener);
	}

	@Override
	public void setLogin(String login) {
		getLoginEditText().setText(login);
	}

	@Override
	public String getPassword() {
		return getPasswordEditText().getText().toString();
	}

	@Override
	public void setPassword(String password) {
		getPasswordEditText().setText(password);
	}

	@Override
	public boolean isSavePassChecked() {
		return getSavePrefsCheckBox().isChecked();
	}

	@Override
	public void setSavePass(boolean isChecked) {
		getSavePrefsCheckBox().setChecked(isChecked);
	}

}
