package com.miui.zeus.utils.download;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs the download status queries one at a time, in the order they were posted, off the thread
 * that delivers the changes.
 */
public final class TaskExecutor {
    public static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    private TaskExecutor() {
    }
}
