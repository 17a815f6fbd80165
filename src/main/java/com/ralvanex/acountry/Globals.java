package com.ralvanex.acountry;

/**
 * Preference sections and keys, intent extra names and result codes shared by the platform layer.
 */
public class Globals
{
    // application settings in Preferences
    public static final String APPLICATION_SETTINGS_KEY = "ApplicationSettings";
    public static final String APPLICATION_SETTINGS_SILENT_PUSH_MODE_KEY = "SilentPushMode";
    // 1 means notifications play their sound
    public static final int APPLICATION_SETTINGS_SILENT_PUSH_MODE_DEFAULT_VALUE = 1;

    // scheduled local notifications in Preferences
    public static final String LOCAL_NOTIFY_PREF = "LocalNotifications";
    public static final String LOCAL_NOTIFY_IDS = "ids";

    // intent extras
    public static final String LOCAL_NOTIFY_TEXT_TAG = "local_notify_text";
    public static final String LOCAL_NOTIFY_TIME_TAG = "local_notify_time";
    public static final String LOCAL_NOTIFY_BADGE_NUM_TAG = "local_notify_badge_num";
    public static final String LOCAL_NOTIFY_SOUND_ON = "local_notify_sound_on";
    public static final String LOCAL_NOTIFY_CUSTOM_DATA = "local_notify_custom_data";
    public static final String REMOTE_NOTIFY_CUSTOM_DATA = "remote_notify_custom_data";
    public static final String APPS_FLYER_NOTIFY_DATA = "af_notify_data";

    // social network results, beside the codes of NetworkAdapter
    public static final int sqc_network_available = 1;
    public static final int sqc_network_error_general_failure = -1;
}
