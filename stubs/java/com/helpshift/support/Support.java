// Stand-in for the Helpshift SDK 7.x (com.helpshift.support): only the members this project calls.
package com.helpshift.support;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.helpshift.Core;
import com.helpshift.HelpshiftUser;
import com.helpshift.delegate.AuthenticationFailureReason;

import java.io.File;

public class Support {
    public interface Delegate {
        void sessionBegan();
        void sessionEnded();
        void newConversationStarted(String message);
        void conversationEnded();
        void userRepliedToConversation(String reply);
        void userCompletedCustomerSatisfactionSurvey(int rating, String feedback);
        void didReceiveNotification(int count);
        void displayAttachmentFile(Uri uri);
        void displayAttachmentFile(File file);
        void authenticationFailed(HelpshiftUser user, AuthenticationFailureReason reason);
    }

    private static final Support INSTANCE = new Support();
    private static volatile Delegate delegate;
    private static volatile HelpshiftUser conversationUser;
    private static volatile int notificationCount;

    public static Support getInstance() {
        return INSTANCE;
    }

    public static void setDelegate(Delegate d) {
        delegate = d;
    }

    /**
     * Only records the language; the SDK switches its screens to it.
     */
    public static void setSDKLanguage(String language) {
        Core.callsForTest().add(new Object[] {"setSDKLanguage", language});
    }

    /** True once showConversation ran for the current user (a login or logout changes the user). */
    public static boolean isConversationActive() {
        HelpshiftUser user = Core.currentUser();
        return user != null && user == conversationUser;
    }

    public static void showFAQs(Activity activity, ApiConfig config) {
        show("showFAQs", activity, config);
    }

    public static void showConversation(Activity activity, ApiConfig config) {
        if (show("showConversation", activity, config)) {
            conversationUser = Core.currentUser();
        }
    }

    /** Test hook: the unread count that getNotificationCount reports (default 0). */
    public static void setNotificationCountForTest(int count) {
        notificationCount = count;
    }

    /** Sends the success handler a Message whose obj is a Bundle {"value": count, "cache": false}. */
    public static void getNotificationCount(Handler success, Handler failure) {
        Handler target = Core.currentUser() != null ? success : failure;
        if (target == null) {
            return;
        }
        Message message = target.obtainMessage();
        if (target == success) {
            Bundle data = new Bundle();
            data.putInt("value", notificationCount);
            data.putBoolean("cache", false);
            message.obj = data;
        }
        target.sendMessage(message);
    }

    /** Nothing is shown before install; a shown screen begins a session for the delegate. */
    private static boolean show(String what, Activity activity, ApiConfig config) {
        // Nothing opens on screen in this stub: the call is only recorded and the delegate hears
        // sessionBegan, with no later sessionEnded, which the SDK sends when its screen closes.
        if (Core.currentUser() == null) {
            return false;
        }
        Metadata metadata = config.metadata;
        Core.callsForTest().add(new Object[] {what, activity, metadata == null ? null : metadata.data,
                metadata == null ? null : metadata.tags, config.showSearchOnNewConversation});
        final Delegate d = delegate;
        if (d != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    d.sessionBegan();
                }
            });
        }
        return true;
    }
}
