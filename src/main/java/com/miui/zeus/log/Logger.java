package com.miui.zeus.log;

import android.util.Log;

/**
 * The SDK's log. Every tag gets the prefix set by setTagPrefix. Debug and info lines are written
 * only while debug is on; warnings and errors always are. d/i/w/e are short names of
 * debug/info/warn/error.
 */
public final class Logger {
    private static volatile String sTagPrefix = "";
    private static volatile boolean sDebugOn = false;

    private Logger() {
    }

    public static void setTagPrefix(String tagPrefix) {
        sTagPrefix = tagPrefix;
    }

    public static void setDebugOn(boolean debugOn) {
        sDebugOn = debugOn;
    }

    /**
     * Example: with the prefix "mimo-sdk-", buildTag("PluginManager") returns
     * "mimo-sdk-PluginManager". Callers also pass it straight to Log, which bypasses the debug
     * flag.
     */
    public static String buildTag(String tag) {
        return sTagPrefix + tag;
    }

    public static void debug(String tag, String msg) {
        if (sDebugOn) {
            Log.d(buildTag(tag), msg);
        }
    }

    public static void info(String tag, String msg) {
        if (sDebugOn) {
            Log.i(buildTag(tag), msg);
        }
    }

    public static void warn(String tag, String msg) {
        Log.w(buildTag(tag), msg);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        Log.w(buildTag(tag), msg, tr);
    }

    public static void error(String tag, String msg) {
        Log.e(buildTag(tag), msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(buildTag(tag), msg, tr);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void w(String tag, String msg) {
        warn(tag, msg);
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        error(tag, msg, tr);
    }
}
