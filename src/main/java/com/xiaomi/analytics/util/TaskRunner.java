/*
 * Provides two shared static executors: a pool sized to the CPU count for parallel work, and a
 * single-thread executor that runs its tasks one at a time in submission order.
 */
package com.xiaomi.analytics.util;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskRunner {
    private static final String TAG = "TaskRunner";
    private static int cpuCount = Runtime.getRuntime().availableProcessors();

    /**
     * Core and maximum size are equal and the queue is unbounded, so at most cpuCount threads run
     * and extra tasks wait in the queue.
     */
    private static ThreadPoolExecutor threadPool = new ThreadPoolExecutor(cpuCount, cpuCount, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    public final static ExecutorService singleExecutor = Executors.newSingleThreadExecutor();

    static {
        // Idle core threads end after the 1-second keep-alive.
        threadPool.allowCoreThreadTimeOut(true);
    }

    public static void execute(Runnable task) {
        try {
            // Exceptions thrown by execute itself, such as a rejection, are logged rather than
            // passed to the caller.
            threadPool.execute(task);
        } catch (Exception e) {
            Log.e(AnalyticsLog.buildTag(TAG), "execute e", e);
        }
    }

}
