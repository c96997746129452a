/*
 * Sends the SDK's log lines to android.util.Log at the debug, info, warning and error levels.
 */
package com.pridalio.android.analytics.common.utils;

import android.util.Log;

/**
 * The SDK's log calls, over android.util.Log.
 */
public class Tracer {

    public static void debug(String tag, String message) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.d(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void notice(String tag, String message) {
        // notice logs at warning level.
        Log.w(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
