// Stand-in for the AppsFlyer SDK (com.appsflyer): only the members this project calls.
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    private static final List<Object[]> CALLS = new CopyOnWriteArrayList<Object[]>();

    /** Test accessor: every call that reached the SDK, as {method, args...}. */
    public static List<Object[]> callsForTest() {
        return CALLS;
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void startTracking(Application application, final String devKey, final AppsFlyerTrackingRequestListener listener) {
        CALLS.add(new Object[] {"startTracking", devKey});
        if (listener == null) {
            return;
        }
        // Success or failure here depends only on whether devKey is empty; the SDK answers after
        // its server request.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (devKey == null || devKey.isEmpty()) {
                    listener.onTrackingRequestFailure("No dev key");
                } else {
                    listener.onTrackingRequestSuccess();
                }
            }
        });
    }

    public void setCustomerUserId(String id) {
        CALLS.add(new Object[] {"setCustomerUserId", id});
    }

    /**
     * Events are only recorded in CALLS and never sent, unlike the SDK.
     */
    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        CALLS.add(new Object[] {"trackEvent", eventName, eventValues});
    }

    public void sendPushNotificationData(Activity activity) {
        CALLS.add(new Object[] {"sendPushNotificationData", activity.getIntent() == null ? null : activity.getIntent().getExtras()});
    }

    /** Generated once per install and kept in the app's preferences. */
    public synchronized String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Math.abs(UUID.randomUUID().getMostSignificantBits());
            prefs.edit().putString("uid", uid).commit();
        }
        return uid;
    }
}
