/*
 * Callbacks for a download's start, progress, success and failure, each identified by its download
 * URL.
 */
package com.miui.zeus.utils.download;

public interface DownloadListener {
    void onDownloadStart(String appDownloadUrl);
    void onDownloadingProgress(String appDownloadUrl, int progress);
    void onDownloadSuccess(String appDownloadUrl);
    void onDownloadFail(String appDownloadUrl, String failReason);
}
