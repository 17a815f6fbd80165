// Stand-in for the Helpshift SDK 7.x (com.helpshift): only the members this project calls.
package com.helpshift;

import android.app.Application;
import android.content.Context;

import com.helpshift.exceptions.InstallException;
import com.helpshift.support.Support;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Core {
    private static final List<Object[]> CALLS = new CopyOnWriteArrayList<Object[]>();
    private static volatile HelpshiftUser user;

    /**
     * Test accessor: every Helpshift call, as {method, args...}: {"init"}, {"install", apiKey, domain,
     * appId, inAppNotification, icon, largeIcon}, {"login", id, name, email}, {"logout"},
     * {"registerDeviceToken", token}, {"setSDKLanguage", lang}, {"showFAQs"|"showConversation",
     * activity, metadata map, tags, showSearchOnNewConversation}.
     */
    public static List<Object[]> callsForTest() {
        return CALLS;
    }

    /** The logged-in user, an anonymous one (null identifier) after logout, null before install. */
    public static HelpshiftUser currentUser() {
        return user;
    }

    public static void init(Support provider) {
        CALLS.add(new Object[] {"init"});
    }

    public static void install(Application application, String apiKey, String domainName, String appId, InstallConfig config) throws InstallException {
        if (apiKey == null || apiKey.isEmpty() || domainName == null || domainName.isEmpty() || appId == null || appId.isEmpty()) {
            throw new InstallException("Install called with invalid api key, domain name or app id");
        }
        CALLS.add(new Object[] {"install", apiKey, domainName, appId, config.enableInAppNotification, config.notificationIcon, config.largeNotificationIcon});
        if (user == null) {
            user = new HelpshiftUser(null, null);
        }
    }

    public static void login(String identifier, String name, String email) {
        CALLS.add(new Object[] {"login", identifier, name, email});
        if (user != null) {
            user = new HelpshiftUser(identifier, email);
        }
    }

    public static void logout() {
        CALLS.add(new Object[] {"logout"});
        if (user != null) {
            user = new HelpshiftUser(null, null);
        }
    }

    public static void registerDeviceToken(Context context, String token) {
        CALLS.add(new Object[] {"registerDeviceToken", token});
    }
}
