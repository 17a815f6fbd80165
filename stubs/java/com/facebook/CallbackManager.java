// Stand-in for the Facebook SDK (com.facebook): only the members this project calls.
package com.facebook;

import android.content.Intent;

/**
 * The stand-in's login answers the registered callback directly on the main thread, so no
 * activity result is ever pending here.
 */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
