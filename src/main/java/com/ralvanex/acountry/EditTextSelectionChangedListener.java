package com.ralvanex.acountry;

import android.text.Editable;

// Told of every cursor or selection move in an EditTextBackEvent.
public interface EditTextSelectionChangedListener {
    void onSelectionChanged(EditTextBackEvent ctrl, Editable text, int selStart, int selEnd);
}
