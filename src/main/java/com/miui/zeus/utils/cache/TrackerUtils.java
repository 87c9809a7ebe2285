package com.miui.zeus.utils.cache;

import java.util.Map;

public final class TrackerUtils {
    /**
     * Ignores every call.
     */
    private static final DownloadTracker EMPTY_TRACKER = new DownloadTracker() {
        @Override
        public void start() {
        }

        @Override
        public void addParams(Map<String, String> params) {
        }

        @Override
        public void onCacheHit() {
        }

        @Override
        public void onSuccess() {
        }

        @Override
        public void onFailure(String msg) {
        }

        @Override
        public void endSession() {
        }
    };

    private TrackerUtils() {
    }

    /**
     * Returns the tracker itself, or one that ignores every call when it is null.
     */
    public static DownloadTracker nullSafe(DownloadTracker tracker) {
        return tracker != null ? tracker : EMPTY_TRACKER;
    }
}
