package com.miui.zeus.utils.cache;

/**
 * Result of one Downloader download.
 */
public interface DownloadCallback {
    void onSuccess(String url);

    void onFailure(String url, int status);
}
