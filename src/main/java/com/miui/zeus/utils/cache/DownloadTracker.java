/*
 * Callbacks for timing one download, tagging it with params, recording its outcome and closing the
 * session.
 */
package com.miui.zeus.utils.cache;

import java.util.Map;

public interface DownloadTracker {
    void start();
    void addParams(Map<String, String> params);
    void onCacheHit();
    void onSuccess();
    void onFailure(String msg);
    void endSession();
}
