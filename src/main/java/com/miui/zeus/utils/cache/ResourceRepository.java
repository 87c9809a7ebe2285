/*
 * Resolves URLs to local file paths through a disk cache, starting a download when a URL has no
 * cached copy and reporting results to an optional listener. A lookup returns the cached path or
 * null. On a miss the URL is marked in flight, an edit is opened on the cache and handed to the
 * downloader, and the downloader's callback later commits that edit, clears the in-flight mark and
 * notifies the listener.
 */
package com.miui.zeus.utils.cache;

import android.text.TextUtils;

import com.miui.zeus.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class ResourceRepository {
    private static final String TAG = "ResourceRepository";

    /**
     * URLs whose download has started but whose callback has not yet run; repeat requests for
     * these URLs are dropped.
     */
    private List<String> downloading;
    private DiskCache cache;
    private Downloader downloader;
    private ResourceListener listener;

    private DownloadCallback callback = new DownloadCallback() {
        @Override
        public void onSuccess(String url) {
            downloading.remove(url);
            // A finished download still counts as failed if the cache cannot commit the edit.
            if (cache.commitEdit(url, true)) {
                onDownloadSuccess(url);
            } else {
                onDownloadFailure(url);
            }
        }

        @Override
        public void onFailure(String url, int status) {
            downloading.remove(url);
            // The commit result is ignored here because the listener hears of a failure either
            // way.
            cache.commitEdit(url, false);
            onDownloadFailure(url);
        }
    };

    public interface ResourceListener {
        void onResourceDownloaded(String url);
        void onResourceFailed(String url);
    }

    public ResourceRepository(DiskCache cache, Downloader downloader) {
        this.cache = cache;
        this.downloader = downloader;
        downloading = new ArrayList<String>();
        // Registered at construction so every download clears its in-flight mark, even one started
        // before setListener.
        this.downloader.setCallback(callback);
    }

    public void setListener(ResourceListener listener) {
        this.listener = listener;
    }

    public String getResource(String url) {
        return fetchResource(url, false);
    }

    public String fetchResource(String url, boolean forceUpdate) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String localPath = getCachedResource(url);
        // On a miss the caller gets null now and learns the outcome through the listener.
        if (localPath == null) {
            downloadResource(url, forceUpdate);
        } else {
            Logger.debug(TAG, "Resource is cached: " + url);
        }
        return localPath;
    }

    public void download(String url) {
        downloadResource(url, false);
    }

    public void downloadResource(String url, boolean forceUpdate) {
        if (TextUtils.isEmpty(url))
            return;

        // Skip URLs that already have a download in progress
        if (downloading.contains(url)) {
            return;
        }
        downloading.add(url);
        Logger.debug(TAG, "Start to download resource: " + url);
        downloader.download(url, cache.startEdit(url), forceUpdate);
    }

    public String getCachedResource(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return cache.readCache(url);
    }

    private void onDownloadSuccess(String url) {
        Logger.debug(TAG, "Download resource successful: " + url);
        if (listener != null) {
            listener.onResourceDownloaded(url);
        }
    }

    private void onDownloadFailure(String url) {
        Logger.debug(TAG, "Download resource failed: " + url);
        if (listener != null) {
            listener.onResourceFailed(url);
        }
    }

}
