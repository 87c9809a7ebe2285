package com.miui.zeus.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Process-wide state of the SDK: the application context (set by MimoSdk.init), the debug and
 * staging flags, one handler on the main thread, one on a background thread, and a trace id.
 */
public final class GlobalHolder {
    private static final String WORK_THREAD_NAME = "zeus-work";
    /**
     * One id for the whole process, so every event of one run can be told apart from other runs.
     */
    private static final String TRACE_ID = RandomUtils.randomUuid();

    private static volatile Context sContext;
    private static volatile boolean sDebugOn;
    private static volatile boolean sStagingOn;
    private static Handler sMainHandler;
    private static Handler sWorkHandler;

    private GlobalHolder() {
    }

    /**
     * Keeps the application context of the given one, so no Activity is held.
     */
    public static void setContext(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * @throws IllegalStateException before setContext, which callers use to tell whether the SDK
     *                               was initialised.
     */
    public static Context getContext() {
        Context context = sContext;
        if (context == null) {
            throw new IllegalStateException("The context is not set, call MimoSdk.init first");
        }
        return context;
    }

    public static void setDebugOn(boolean debugOn) {
        sDebugOn = debugOn;
    }

    public static boolean isDebugOn() {
        return sDebugOn;
    }

    public static void setStagingOn(boolean stagingOn) {
        sStagingOn = stagingOn;
    }

    public static boolean isStagingOn() {
        return sStagingOn;
    }

    /**
     * Always the same handler, on the main looper.
     */
    public static synchronized Handler getMainHandler() {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }

    /**
     * Always the same handler, on one background HandlerThread started at the first call. Tasks
     * posted to it run one after another, off the main thread.
     */
    public static synchronized Handler getWorkHandler() {
        if (sWorkHandler == null) {
            HandlerThread thread = new HandlerThread(WORK_THREAD_NAME);
            thread.start();
            sWorkHandler = new Handler(thread.getLooper());
        }
        return sWorkHandler;
    }

    public static String getTraceId() {
        return TRACE_ID;
    }

    /**
     * Whether the host app is built debuggable (FLAG_DEBUGGABLE in its ApplicationInfo).
     */
    public static boolean isDebuggable() {
        return (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
