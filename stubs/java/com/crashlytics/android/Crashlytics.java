// Stand-in for Crashlytics (com.crashlytics.android): only the members this project calls.
package com.crashlytics.android;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    /** Recorded only once Fabric.with installed the Crashlytics kit. */
    public static void setUserIdentifier(String identifier) {
        if (Fabric.getKit(Crashlytics.class) != null) {
            Fabric.callsForTest().add(new Object[] {"setUserIdentifier", identifier});
        }
    }
}
