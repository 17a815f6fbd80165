/*
 * Adds two optional listeners to EditText, each kept in one field, so calling a setter again
 * replaces the earlier listener. The back report fires before the IME handles the key and passes a
 * copy of the text as a String. The selection report passes the live Editable together with the
 * new bounds.
 */
package com.ralvanex.acountry;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that reports the back key closing the IME and every selection change.
 */
public class EditTextBackEvent extends EditText {
    private EditTextImeBackListener mOnImeBack;
    private EditTextSelectionChangedListener mOnSelectionChanged;

    public EditTextBackEvent(Context context) {
        super(context);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key release is reported, so one back press gives one call rather than one for
        // down and one for up. The event still goes on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (mOnImeBack != null) {
                mOnImeBack.onImeBack(this, getText().toString());
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // EditText's constructor calls this before the listener fields are set.
        if (mOnSelectionChanged != null) {
            mOnSelectionChanged.onSelectionChanged(this, getText(), selStart, selEnd);
        }
    }

    public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
        mOnImeBack = listener;
    }

    public void setOnEditTextSelectionChangedListener(EditTextSelectionChangedListener listener) {
        mOnSelectionChanged = listener;
    }
}
