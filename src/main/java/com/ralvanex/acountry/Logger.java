package com.ralvanex.acountry;

import android.util.Log;

/**
 * Writes the project's log lines to android.util.Log under one tag; each message carries its own
 * "[TAG]". While native logging is on, every line also goes to the engine. Safe from any thread.
 */
public class Logger
{
    static final String TAG = "ACountry";

    private static volatile boolean nativeLogEnabled = false;

    /**
     * GameMain turns this on before nativeCreate and off again in destroy.
     */
    public static void SetEnableNativeLog(boolean enable)
    {
        nativeLogEnabled = enable;
    }

    public static void verbose(String message) { write(Log.VERBOSE, message); }

    public static void debug(String message)   { write(Log.DEBUG, message); }

    public static void info(String message)    { write(Log.INFO, message); }

    public static void error(String message)   { write(Log.ERROR, message); }

    public static void fatal(String message)   { write(Log.ASSERT, message); }

    private static void write(int priority, String message)
    {
        Log.println(priority, TAG, String.valueOf(message));

        if (nativeLogEnabled)
        {
            nativeLog(String.valueOf(message));
        }
    }

    private static native void nativeLog(String message);
}
