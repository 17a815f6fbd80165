package com.ralvanex.acountry;

import android.os.Bundle;
import android.widget.RemoteViews;

import com.ralvanex.acityint.R;

/**
 * Settings of this build: the Google Play build of com.ralvanex.acityint. Keys that the project
 * does not hold stay placeholders.
 */
public class GameConfig
{
    public static boolean isBuildKakao()   { return false; }

    public static boolean isBuildAmazon()  { return false; }

    public static boolean isBuildSamsung() { return false; }

    /**
     * Must equal the manifest package: file provider authority, SharedPreferences names.
     */
    public static String getPackageName()
    {
        return "com.ralvanex.acityint";
    }

    public static String getPreferencesName()
    {
        return getPackageName() + ".settings";
    }

    /**
     * Store address that an application id is appended to.
     */
    public static String getAndroidProtocol()
    {
        return "market://details?id=";
    }

    public static Class<?> getAppClass()
    {
        return ACountry.class;
    }

    public static int getSmallNotificationIcon()
    {
        return R.drawable.notification_icon;
    }

    public static int getNotificationIcon()
    {
        return R.drawable.icon;
    }

    public static boolean useLargeNotifyIcon()
    {
        return true;
    }

    /**
     * This build keeps the standard notification layout for every kind and type.
     */
    public static RemoteViews getRemoteViews(int kind, int type, String title, String body)
    {
        return null;
    }

    public static String getHelpshiftAppKey()     { return "YOUR_HELPSHIFT_API_KEY"; }

    public static String getHelpshiftDomainName() { return "YOUR_DOMAIN.helpshift.com"; }

    public static String getHelpshiftAppId()      { return "YOUR_HELPSHIFT_APP_ID"; }

    public static String getTapjoyApiKey()        { return "YOUR_TAPJOY_SDK_KEY"; }

    /**
     * Settings of a social network adapter, for the production or the development server.
     */
    public static Bundle getSocNetAdapterPreferences(String network, boolean dev)
    {
        Bundle prefs = new Bundle();
        if ("fb".equals(network))
        {
            prefs.putString("app_id", dev ? "YOUR_FACEBOOK_DEV_APP_ID" : "YOUR_FACEBOOK_APP_ID");
            prefs.putBoolean("facebook_return_token_as_auth", false);
        }
        return prefs;
    }
}
