// Stand-in for the Facebook SDK (com.facebook): only the members this project calls.
package com.facebook.internal;

import android.os.Bundle;

import com.facebook.FacebookException;

public class WebDialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }
}
