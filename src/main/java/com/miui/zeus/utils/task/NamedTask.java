package com.miui.zeus.utils.task;

import com.miui.zeus.log.Logger;

/**
 * A Runnable whose work may throw. run() calls execute() and logs any exception under the tag,
 * with the error message, instead of passing it on to the thread or handler running it.
 */
public abstract class NamedTask implements Runnable {
    private final String mTag;
    private final String mErrorMessage;

    public NamedTask(String tag, String errorMessage) {
        mTag = tag;
        mErrorMessage = errorMessage;
    }

    @Override
    public void run() {
        try {
            execute();
        } catch (Exception e) {
            Logger.error(mTag, mErrorMessage, e);
        }
    }

    protected abstract void execute() throws Exception;
}
