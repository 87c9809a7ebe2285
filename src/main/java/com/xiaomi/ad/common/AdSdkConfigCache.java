/*
 * Provides one shared instance, created lazily on first request.
 */
package com.xiaomi.ad.common;

public class AdSdkConfigCache {

    private static final String TAG = "AdSdkConfigCache";

    private static volatile AdSdkConfigCache sInstance;

    public static AdSdkConfigCache getInstance() {
        // Double-checked locking: the volatile field makes a fully constructed instance visible,
        // and the second check stops two threads both creating one.
        if (sInstance == null) {
            synchronized (AdSdkConfigCache.class) {
                if (sInstance == null) {
                    sInstance = new AdSdkConfigCache();
                }
            }
        }

        return sInstance;
    }
}
