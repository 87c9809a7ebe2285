package com.miui.zeus.utils;

import com.miui.zeus.utils.device.DeviceInfo;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class ThreadUtils {
    /**
     * Shared pool for background work; threads are made on demand and reused while idle.
     */
    public static final Executor CACHED_POOL = Executors.newCachedThreadPool();

    private ThreadUtils() {
    }

    /**
     * Runs the task at once when called on the main thread, otherwise posts it to the main handler.
     */
    public static void runOnMainThread(Runnable runnable) {
        if (DeviceInfo.isMainThread()) {
            runnable.run();
        } else {
            GlobalHolder.getMainHandler().post(runnable);
        }
    }
}
