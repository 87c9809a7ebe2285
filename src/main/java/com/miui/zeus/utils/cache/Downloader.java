package com.miui.zeus.utils.cache;

/**
 * Fetches a URL into a local file and reports the result to the callback.
 */
public abstract class Downloader {
    private DownloadCallback callback;

    /**
     * Starts downloading url into destPath.
     *
     * @param downloadOnWifiOnly when true, the download only starts on Wi-Fi
     */
    public abstract void download(String url, String destPath, boolean downloadOnWifiOnly);

    public void setCallback(DownloadCallback callback) {
        this.callback = callback;
    }

    protected void notifySuccess(String url) {
        if (callback != null) {
            callback.onSuccess(url);
        }
    }

    protected void notifyFailure(String url, int status) {
        if (callback != null) {
            callback.onFailure(url, status);
        }
    }
}
