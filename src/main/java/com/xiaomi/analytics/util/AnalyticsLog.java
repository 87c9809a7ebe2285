/*
 * Wraps android.util.Log so that each message gets a shared tag prefix and is dropped unless the
 * static enabled flag is set. buildTag is public and is also used by classes that call Log
 * directly, and their output ignores the flag.
 */
package com.xiaomi.analytics.util;

import android.util.Log;

public class AnalyticsLog {
    private static final String TAG_PREFIX = "Analytics-Api-";

    /**
     * Off by default, so every logging method below does nothing until a caller sets this to true.
     */
    public static boolean enabled = false;

    public static void debug(String tag, String message) {
        if (enabled) {
            Log.d(buildTag(tag), message);
        }
    }

    public static void debug(String tag, String message, Throwable tr) {
        if (enabled) {
            Log.d(buildTag(tag), message, tr);
        }
    }

    public static void error(String tag, String message) {
        if (enabled) {
            Log.e(buildTag(tag), message);
        }
    }

    public static void error(String tag, String message, Throwable tr) {
        if (enabled) {
            Log.e(buildTag(tag), message, tr);
        }
    }

    public static void warn(String tag, String message) {
        if (enabled) {
            Log.w(buildTag(tag), message);
        }
    }

    public static void warn(String tag, String message, Throwable tr) {
        if (enabled) {
            Log.w(buildTag(tag), message, tr);
        }
    }

    public static void info(String tag, String message) {
        if (enabled) {
            Log.i(buildTag(tag), message);
        }
    }

    public static void info(String tag, String message, Throwable tr) {
        if (enabled) {
            Log.i(buildTag(tag), message, tr);
        }
    }

    /**
     * Example: tag "TaskRunner" becomes "Analytics-Api-TaskRunner".
     */
    public static String buildTag(String tag) {
        return TAG_PREFIX + tag;
    }
}
