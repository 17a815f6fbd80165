package com.ralvanex.acountry;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Gives one device id for the install. Built the first time from ANDROID_ID (or at random when it
 * is missing or the known broken value) and kept in prefs, so later instances read it back.
 */
public class DeviceUuidFactory {
    private static final String PREFS_SECTION = "device";
    private static final String PREFS_KEY = "device_uuid";
    // ANDROID_ID shared by many devices of one old Android release.
    private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";

    private String uuid;

    public DeviceUuidFactory(Context context, Preferences prefs) {
        String stored = (prefs != null) ? prefs.getString(PREFS_SECTION, PREFS_KEY, null) : null;
        if (stored != null && stored.length() != 0) {
            uuid = stored;
            return;
        }

        String androidId = null;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Logger.error("[DeviceUuidFactory] ANDROID_ID failed: " + e.getMessage());
        }

        if (androidId == null || androidId.length() == 0 || BROKEN_ANDROID_ID.equals(androidId)) {
            uuid = UUID.randomUUID().toString();
        } else {
            uuid = UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();
        }

        if (prefs != null) {
            prefs.setString(PREFS_SECTION, PREFS_KEY, uuid);
        }
    }

    public String getDeviceUuid() {
        return uuid;
    }
}
