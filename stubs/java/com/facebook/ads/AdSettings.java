// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): only the members this project calls.
package com.facebook.ads;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the debug, test-mode and test-device settings in static fields; turnOnSDKDebugger here
 * only sets the debug flag and ignores its context.
 */
public class AdSettings {
    static boolean sDebugBuild = false;
    static boolean sTestMode = false;
    static final Set<String> sTestDevices = new HashSet<>();

    public static void setDebugBuild(boolean debugBuild) {
        sDebugBuild = debugBuild;
    }

    public static void setTestMode(boolean testMode) {
        sTestMode = testMode;
    }

    public static void turnOnSDKDebugger(Context context) {
        sDebugBuild = true;
    }

    public static void clearTestDevices() {
        sTestDevices.clear();
    }

    public static void addTestDevice(String hashedId) {
        sTestDevices.add(hashedId);
    }
}
