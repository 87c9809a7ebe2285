/*
 * Starts downloads through the Android DownloadManager and reports their progress and outcome.
 * tryDownload enqueues one request per URL, records its id in downloadIds and registers a
 * DownloadObserver on the downloads provider. Each change notification makes the observer query
 * its own id on TaskExecutor. Running states feed progress to every registered DownloadListener. A
 * successful or failed state is reported to the per-call DownloadTracker and to the listeners,
 * after which the URL is dropped from downloadIds and the observer is unregistered. The listeners
 * and the URL-to-id map are static, so they are shared across the process, while the
 * DownloadManager and context belong to the single instance.
 */
package com.miui.zeus.utils.download;

import android.app.DownloadManager;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.miui.zeus.log.Logger;
import com.miui.zeus.utils.cache.DownloadTracker;
import com.miui.zeus.utils.cache.TrackerUtils;
import com.miui.zeus.utils.task.NamedTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ResourceDownloadHelper {
    private static final String LOG_TAG = "ResourceDownloadHelper";

    private static volatile ResourceDownloadHelper instance = null;
    private Context context;
    private DownloadManager downloadManager;

    /**
     * Maps each download URL to its DownloadManager id while the download is in flight. An entry
     * exists from enqueue until success or failure, and its presence is what makes tryDownload
     * skip a repeat request for the same URL.
     */
    private static Map<String, Long> downloadIds = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so the notify methods iterate a snapshot, and a listener added or removed
     * during a callback does not disturb the loop in progress.
     */
    private static List<DownloadListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Turns the decimal text of a DownloadManager reason code into a readable message. It is
     * filled by initErrorReasons when the instance is built and is only read afterwards.
     */
    private static Map<String, String> errorReasons = new HashMap<>();

    private ResourceDownloadHelper(Context context) {
        this.context = context;
        initErrorReasons();
        this.downloadManager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Only the first call creates the instance, so the context passed then is the one used for the
     * system service and the content resolver; contexts passed later are ignored.
     */
    public static synchronized ResourceDownloadHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ResourceDownloadHelper(context);
        }

        return instance;
    }

    /**
     * The lock makes the contains check and the add one step, so two threads adding the same
     * listener cannot both insert it.
     */
    public static void addListener(DownloadListener downloadListener) {
        synchronized (listeners) {
            if (!listeners.contains(downloadListener)) {
                listeners.add(downloadListener);
            }
        }
    }

    public static void removeListener(DownloadListener downloadListener) {
        synchronized (listeners) {
            if (listeners.contains(downloadListener)) {
                listeners.remove(downloadListener);
            }
        }
    }

    public boolean tryDownload(String appDownloadUrl, int networkType, Uri destinationUri) {
        return tryDownload(appDownloadUrl,networkType, destinationUri, null);
    }

    /**
     * Returns true both when a new request is enqueued and when the URL is already being
     * downloaded; in the second case nothing new is enqueued and this call's callback is never
     * invoked. False means an empty URL or an exception while building or enqueuing, and the
     * callback gets "url_empty" or the exception's simple class name.
     */
    public synchronized boolean tryDownload(String appDownloadUrl, int networkType, Uri destinationUri, DownloadTracker callback) {
        callback = TrackerUtils.nullSafe(callback);
        if (TextUtils.isEmpty(appDownloadUrl)) {
            Logger.warn(LOG_TAG, "tryDownloadBySystemDownloadManager appDownloadUrl is empty, skip");
            callback.onFailure("url_empty");
            return false;
        }

        Logger.debug(LOG_TAG, "tryDownloadBySystemDownloadManager," +
                "appDownloadUrl:" + appDownloadUrl);

        if (!downloadIds.containsKey(appDownloadUrl)) {
            try {
                Uri apkUri = Uri.parse(appDownloadUrl);
                DownloadManager.Request request = new DownloadManager.Request(apkUri);
                request.setTitle(appDownloadUrl);
                request.setAllowedNetworkTypes(networkType);
                // VISIBILITY_HIDDEN requires the DOWNLOAD_WITHOUT_NOTIFICATION permission on the
                // platform; without it, enqueue throws and the failure path below reports
                // SecurityException.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                request.setDestinationUri(destinationUri);

                long downloadId = downloadManager.enqueue(request);
                // Recorded only after enqueue returns, so a failed enqueue leaves no entry and the
                // same URL can be tried again.
                downloadIds.put(appDownloadUrl, downloadId);

                // 监听下载进度
                Uri downloadsUri = Uri.parse("content://downloads/my_downloads");
                // The observer is notified for every download under this URI and its descendants,
                // and it filters by downloadId when it queries. It stays registered until its own
                // download succeeds or fails.
                DownloadObserver observer = new DownloadObserver(appDownloadUrl, downloadId, callback);
                context.getContentResolver().registerContentObserver(downloadsUri, true, observer);
                return true;
            } catch (Exception e) {
                Log.e(Logger.buildTag(LOG_TAG), "tryDownloadBySystemDownloadManager exception");
                e.printStackTrace();
                callback.onFailure(e.getClass().getSimpleName());
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Follows one download. Each change notification schedules a status query, and the query turns
     * the row's status into listener calls and finally into a single report to the callback.
     */
    private class DownloadObserver extends ContentObserver {
        private String key;
        private long downloadId;
        /**
         * Keeps onDownloadStart to one call per download, made on the first running update with
         * nonzero progress.
         */
        private boolean started = false;
        /**
         * Set once the outcome is reported. Queries run one at a time on TaskExecutor, so those
         * still queued by earlier changes then report nothing.
         */
        private boolean finished = false;
        private DownloadTracker callback;

        public DownloadObserver(String key, long downloadId) {
            this(key, downloadId, null);
        }

        public DownloadObserver(String key, long downloadId, DownloadTracker callback) {
            // No Handler is passed, so onChange is not posted to a looper; it hands the query to
            // TaskExecutor right away.
            super(null);
            this.key = key;
            this.downloadId = downloadId;
            this.callback = callback;
            Logger.debug(LOG_TAG, String.format("DownloadObserver key:%s, downloadId:%d", this.key, this.downloadId));
        }

        @Override
        public void onChange(boolean selfChange, final Uri uri) {
            Logger.debug(LOG_TAG, "DownloadObserver " + this.downloadId + " Download " + uri + " updated");
            TaskExecutor.EXECUTOR.execute(new NamedTask(LOG_TAG, "onChange exception") {
                @Override
                protected void execute() {
                    queryDownloadStatus(callback);
                }
            });
        }

        /**
         * Reads this download's row by id. A null or empty cursor reports nothing. Exceptions are
         * logged and swallowed so the executor task never fails, and the cursor is closed in every
         * case.
         */
        private void queryDownloadStatus(DownloadTracker callback) {
            if (finished) {
                return;
            }
            Cursor cursor = null;
            try {
                callback = TrackerUtils.nullSafe(callback);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(new long[]{downloadId});
                cursor = downloadManager.query(query);
                if (cursor != null && cursor.moveToFirst()) {
                    int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                    int columnTitle = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE);
                    int columnTotalSize = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                    int columnBytesSoFar = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);

                    String reason = String.valueOf(cursor.getInt(columnReason));
                    String title = cursor.getString(columnTitle);
                    int totalSize = cursor.getInt(columnTotalSize);
                    int bytesSoFar = cursor.getInt(columnBytesSoFar);
                    // Truncated percentage of bytes received: 2500 of 10000 bytes gives 2500 *
                    // 100.0 / 10000 = 25.0, cast to 25. The 100.0 forces floating-point division,
                    // so the fraction is not lost before scaling.
                    int progress = (int) ((bytesSoFar * 100.0 / totalSize));
                    Logger.debug(LOG_TAG, String.format("Downloading key:%s, downloadId:%d, progress:%d, totalSize:%d, downloadedSize:%d",
                            key, downloadId, progress, totalSize, bytesSoFar));

                    // Codes not in the table become "UNKNOWN ERROR"; the text is used for logging
                    // and for the failure report.
                    if (!errorReasons.containsKey(reason)) {
                        reason = "UNKNOWN ERROR";
                    } else {
                        reason = errorReasons.get(reason);
                    }

                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    switch (status) {
                        case DownloadManager.STATUS_PAUSED:
                            Logger.debug(LOG_TAG, "Downloading STATUS_PAUSED, reason:" + reason);
                            break;
                        case DownloadManager.STATUS_PENDING:
                            Logger.debug(LOG_TAG, "Downloading STATUS_PENDING");
                            break;
                        case DownloadManager.STATUS_RUNNING:
                            Logger.debug(LOG_TAG, "Downloading STATUS_RUNNING");
                            // Start fires once and not until bytes have arrived; a running update
                            // at 0 percent only reports progress.
                            if (!started && progress > 0){
                                onDownloadStart(key);
                                started = true;
                            }
                            onDownloadingProgress(key, progress);
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            finished = true;
                            callback.onSuccess();
                            // Also frees the URL in downloadIds and unregisters this observer, so
                            // a later tryDownload for the same URL enqueues a fresh request.
                            onDownloadSuccess(key, this);
                            break;
                        case DownloadManager.STATUS_FAILED:
                            Logger.warn(LOG_TAG, "Downloading STATUS_FAILED, reason:" + reason);
                            finished = true;
                            // The mapped text is what the callback and listeners receive; for
                            // example, ERROR_INSUFFICIENT_SPACE arrives as "Not enough storage
                            // space".
                            callback.onFailure(reason);
                            onDownloadFail(key, reason, this);
                            break;
                        default:
                            Logger.debug(LOG_TAG, "download status " + status + ", " + progress +  ", " + reason);
                    }
                }
            } catch (Exception e) {
                Log.e(Logger.buildTag(LOG_TAG), "queryDownloadStatus ", e);
            } finally {
                try {
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Only the map entry is dropped; no DownloadManager call is made here, so the system's
     * download record is left as it is.
     */
    private void removeDownload(String key) {
        Logger.debug(LOG_TAG, "clean the download of key:" + key);

        // Delete the download task
        downloadIds.remove(key);
    }

    private void onDownloadingProgress(String key, int progress) {
        Logger.debug(LOG_TAG, String.format("onDownloadingProgress, key:%s, progress:%d", key, progress));
        // Each listener runs in its own try block so one throwing listener does not stop the rest;
        // the other notify methods follow the same pattern.
        for (DownloadListener listener : listeners) {
            try {
                listener.onDownloadingProgress(key, progress);
            } catch (Exception e) {
                Log.e(Logger.buildTag(LOG_TAG),"onDownloadingProgress exception", e);
            }
        }
    }

    private void onDownloadStart(String key) {
        Logger.debug(LOG_TAG, String.format("onDownloadStart, key:%s", key));
        for (DownloadListener listener : listeners) {
            try {
                listener.onDownloadStart(key);
            } catch (Exception e) {
                Log.e(Logger.buildTag(LOG_TAG), "onDownloadStart exception");
            }
        }
    }

    /**
     * Cleanup comes before listener dispatch, so a listener that calls tryDownload for the same
     * URL from inside this callback starts a new download.
     */
    private void onDownloadSuccess(String key, ContentObserver observer) {
        removeDownload(key);
        context.getContentResolver().unregisterContentObserver(observer);
        Logger.debug(LOG_TAG, String.format("onDownloadSuccess, key:%s", key));
        for (DownloadListener listener : listeners) {
            try {
                listener.onDownloadSuccess(key);
            } catch (Exception e) {
                Log.e(Logger.buildTag(LOG_TAG), "onDownloadSuccess exception");
            }
        }
    }

    private void onDownloadFail(String key, String reason, ContentObserver observer) {
        removeDownload(key);
        context.getContentResolver().unregisterContentObserver(observer);
        Logger.debug(LOG_TAG, String.format("onDownloadFail, key:%s", key));
        for (DownloadListener listener : listeners) {
            try {
                listener.onDownloadFail(key, reason);
            } catch (Exception e) {
                Log.e(Logger.buildTag(LOG_TAG), "onDownloadFail exception");
            }
        }
    }

    /**
     * ERROR_* codes explain failed downloads and PAUSED_* codes explain paused ones, all in one
     * map. Each is keyed by the code's decimal string to match the String.valueOf lookup in
     * queryDownloadStatus.
     */
    private void initErrorReasons() {
        // File error
        errorReasons.put(String.valueOf(DownloadManager.ERROR_FILE_ERROR), "File error");
        // Receives an unhandled HTTP code.
        errorReasons.put(String.valueOf(DownloadManager.ERROR_UNHANDLED_HTTP_CODE), "HTTP code error");
        // Error receiving or processing data at the HTTP level.
        errorReasons.put(String.valueOf(DownloadManager.ERROR_HTTP_DATA_ERROR), "HTTP data error");
        // There were too many redirects.
        errorReasons.put(String.valueOf(DownloadManager.ERROR_TOO_MANY_REDIRECTS), "Too many redirections");
        // There is insufficient space.
        errorReasons.put(String.valueOf(DownloadManager.ERROR_INSUFFICIENT_SPACE), "Not enough storage space");
        // No external storage device was found. Typically, this is because the SD card is not mounted.
        errorReasons.put(String.valueOf(DownloadManager.ERROR_DEVICE_NOT_FOUND), "Could not find device");
        // Some possibly transient error occurred but we can't resume the download.
        errorReasons.put(String.valueOf(DownloadManager.ERROR_CANNOT_RESUME), "Can not resume");
        // The requested destination file already exists.
        errorReasons.put(String.valueOf(DownloadManager.ERROR_FILE_ALREADY_EXISTS), "File already exists");


        // This download is waiting to retry after an error.
        errorReasons.put(String.valueOf(DownloadManager.PAUSED_WAITING_TO_RETRY), "Interrupted, try again");
        // This download is waiting for network connectivity.
        errorReasons.put(String.valueOf(DownloadManager.PAUSED_WAITING_FOR_NETWORK), "Could not connect to the network");
        // This download is waiting for a Wi-Fi connection.
        errorReasons.put(String.valueOf(DownloadManager.PAUSED_QUEUED_FOR_WIFI), "Could not connect to Wi-Fi");
        // This download is paused for some other reason.
        errorReasons.put(String.valueOf(DownloadManager.PAUSED_UNKNOWN), "An unknown error occurred");
    }
}
