/*
 * Accepts download requests and runs each one on a worker thread, writing the HTTP response body
 * to a local file. download() drops a request whose URL is already pending, is refused by the
 * Wi-Fi-only check, or has no destination path. Otherwise it marks the URL pending and queues a
 * DownloadTask. The task fetches the URL, copies the body to destPath and reports through the
 * inherited notifySuccess or notifyFailure, always with code -1 on failure. pendingUrls is shared
 * between the calling thread and the pool threads, and every task path that returns normally
 * removes its URL before notifying.
 */
package com.miui.zeus.utils.cache;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.miui.zeus.log.Logger;
import com.miui.zeus.utils.TimeUtils;
import com.miui.zeus.utils.file.IoUtils;
import com.miui.zeus.utils.http.HttpRequest;
import com.miui.zeus.utils.http.HttpResponse;
import com.miui.zeus.utils.http.HttpUrlClient;
import com.miui.zeus.utils.network.NetworkUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUrlConnectionDownloader extends Downloader {
    private static final String TAG = "HttpURLConnectionDownloader";
    /**
     * Thirty times TimeUtils.MILLIS_PER_SECOND, passed to executeWithTimeout for every request.
     */
    protected static final int TIMEOUT_MILLIS = 30 * TimeUtils.MILLIS_PER_SECOND;
    private Context context;
    /**
     * At most four downloads run at once, and further tasks wait in the pool's queue.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Synchronized because download() adds URLs on the caller's thread while tasks remove them on
     * pool threads.
     */
    private Set<String> pendingUrls = Collections.synchronizedSet(new HashSet<String>());

    public HttpUrlConnectionDownloader(Context context) {
        // Keeping the application context means this long-lived object does not retain a
        // short-lived caller context.
        this.context = context.getApplicationContext();
    }

    @Override
    public void download(String urlStr, String destPath, boolean downloadOnWifiOnly) {
        // A URL already in pendingUrls is ignored until its task reports, so repeated calls do not
        // queue another task.
        if (pendingUrls.contains(urlStr)) {
            return;
        }

        // The Wi-Fi check runs only here, at call time. The task does not check again. A refused
        // download reports -1 at once.
        if (downloadOnWifiOnly && !NetworkUtils.isWifiConnected(context)) {
            notifyFailure(urlStr, -1);
            return;
        }

        // A null or empty destination is refused with -1 and no task is queued.
        if (TextUtils.isEmpty(destPath)) {
            notifyFailure(urlStr, -1);
            return;
        }

        // The URL is marked before the task is queued, so a repeat call made while the task still
        // waits in the queue is dropped.
        pendingUrls.add(urlStr);
        executor.execute(new DownloadTask(urlStr, destPath));
    }

    /**
     * Inner class so that it can use the outer pendingUrls set and the notify methods.
     */
    private class DownloadTask implements Runnable {
        private String url;
        private String path;

        public DownloadTask(String url, String path) {
            this.url = url;
            this.path = path;
        }

        @Override
        public void run() {
            HttpResponse resp = new HttpUrlClient()
                    .executeWithTimeout(HttpRequest.create(url), TIMEOUT_MILLIS);
            // A null response (the request failed) reports -1 too.
            if (resp == null) {
                pendingUrls.remove(url);
                notifyFailure(url, -1);
                return;
            }

            if (resp.isOk()) {
                InputStream is = resp.getContent();
                FileOutputStream fos = null;
                if (is != null) {
                    try {
                        // java.nio.file is available only from API 26 (O), so older devices copy
                        // through a manual stream loop.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // REPLACE_EXISTING overwrites a file left at the path, where
                            // Files.copy would otherwise throw FileAlreadyExistsException.
                            Files.copy(is, Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
                        } else {
                            byte[] buffer = new byte[8192];
                            // FileOutputStream truncates any existing file, which matches the
                            // overwrite behaviour of the API 26 path.
                            fos = new FileOutputStream(path);
                            int n;
                            while ((n = is.read(buffer, 0, 1024)) != -1) {
                                fos.write(buffer, 0, n);
                            }
                        }
                    } catch (IOException e) {
                        Logger.error(TAG, "Failed to download and save file", e);
                        pendingUrls.remove(url);
                        // The finally block still closes both streams after this early return.
                        notifyFailure(url, -1);
                        return;
                    } finally {
                        IoUtils.closeQuietly(fos);
                        IoUtils.closeQuietly(is);
                    }
                }

                // The URL is cleared before notifying, so a download() call for the same URL made
                // during the notification is not treated as a duplicate.
                pendingUrls.remove(url);
                notifySuccess(url);
            } else {
                // Any non-OK response is reported as the same -1 failure, and the status is not
                // passed on.
                pendingUrls.remove(url);
                notifyFailure(url, -1);
            }
        }
    }
}
