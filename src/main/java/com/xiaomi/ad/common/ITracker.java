/*
 * Contract for reporting a tagged message or a throwable with context.
 */
package com.xiaomi.ad.common;

import android.content.Context;

public interface ITracker {
    void trackMessage(Context context, String tag, String message);

    void trackException(Context context, String tag, String message, Throwable t);
}
