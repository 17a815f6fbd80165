// Stand-in for the Facebook SDK (com.facebook): only the members this project calls.
package com.facebook;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.EnumSet;
import java.util.Set;

public final class FacebookSdk {
    private static final Set<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);
    private static volatile String applicationId;
    private static volatile boolean autoLogAppEvents;
    private static volatile boolean advertiserIdCollection;
    private static volatile boolean limitEventAndDataUsage;

    /** Without an id set in code, the id comes from the manifest meta-data, as in the SDK. */
    public static void sdkInitialize(Context context) {
        // Only the application id is loaded here; the SDK's sdkInitialize also starts its other
        // setup.
        if (applicationId != null) {
            return;
        }
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (meta != null) {
                applicationId = meta.getString("com.facebook.sdk.ApplicationId");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // no meta-data: the id stays unset
        }
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    static String applicationId() {
        return applicationId;
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        synchronized (loggingBehaviors) {
            loggingBehaviors.add(behavior);
        }
    }

    public static void clearLoggingBehaviors() {
        synchronized (loggingBehaviors) {
            loggingBehaviors.clear();
        }
    }

    /**
     * Only membership is checked here; the SDK also requires debug mode to be on.
     */
    static boolean isLoggingBehaviorEnabled(LoggingBehavior behavior) {
        synchronized (loggingBehaviors) {
            return loggingBehaviors.contains(behavior);
        }
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        autoLogAppEvents = enabled;
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        advertiserIdCollection = enabled;
    }

    public static void setLimitEventAndDataUsage(Context context, boolean limited) {
        limitEventAndDataUsage = limited;
    }
}
