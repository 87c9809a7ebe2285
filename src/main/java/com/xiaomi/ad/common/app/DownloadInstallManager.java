/*
 * Downloads an app's APK through the system DownloadManager and tracks each task from enqueue to
 * install. Each task is stored by download id and by package name. When the download finishes,
 * DOWNLOAD_COMPLETED is broadcast and the APK is installed on a new thread. When the package is
 * added, INSTALL_COMPLETED is broadcast. Both events reach the singleton through the receiver it
 * registers when it is created.
 */
package com.xiaomi.ad.common.app;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.zeus.log.Logger;
import com.miui.zeus.utils.AppInstaller;
import com.miui.zeus.utils.device.DeviceInfo;
import com.xiaomi.ad.tracking.StoragePathHelper;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

public class DownloadInstallManager {
    private static final String TAG = "DownloadInstallManager";
    public static final String ACTION_DOWNLOAD_COMPLETED = "com.xiaomi.ad.intent.action.DOWNLOAD_COMPLETED";
    public static final String ACTION_INSTALL_COMPLETED = "com.xiaomi.ad.intent.action.INSTALL_COMPLETED";
    public static final String EXTRA_PACKAGE_NAME = "extra_package_name";
    private static DownloadInstallManager sInstance;

    private DownloadInstallTaskStore mTaskStore;
    private DownloadManager mDldMgr;
    private Context mContext;

    private String mRoot;

    /**
     * Synchronized so only one instance is created, since each one registers its own receiver.
     */
    public static synchronized DownloadInstallManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DownloadInstallManager(context);
        }
        return sInstance;
    }

    private DownloadInstallManager(Context context) {
        mContext = DeviceInfo.getAppContext(context);
        mRoot = StoragePathHelper.getDownloadDir(mContext);
        mDldMgr = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        // Registered once with the application context, and it stays registered for the life of
        // the singleton.
        new DownloadInstallReceiver().register(mContext);
        mTaskStore = new DownloadInstallTaskStore(mContext);
    }

    public void enqueue(Request request) {
        try {
            // Returns without doing anything if the package name or URL is empty; failures are
            // logged, not thrown.
            if (TextUtils.isEmpty(request.mPkgName) || TextUtils.isEmpty(request.mUrl)) {
                return;
            }
            String fileName = request.mPkgName + ".apk";
            // Skips package names that would take the file outside the download root.
            if (!isInsideRoot(mRoot, fileName)) {
                return;
            }
            DownloadManager.Request dmRequest = new DownloadManager.Request(Uri.parse(request.mUrl));
            dmRequest.setDestinationInExternalPublicDir(mRoot, fileName);
            long id = mDldMgr.enqueue(dmRequest);
            // Storing the task under the returned id is what lets handleDownloadComplete match the
            // download later.
            mTaskStore.addTask(id, request);
        } catch (Exception e) {
            Logger.error(TAG, "enqueue", e);
        }
    }

    public void handleDownloadComplete(final long id) {
        // Unknown ids return early, including -1 from a completion broadcast that had no id extra.
        final Request request = mTaskStore.queryDownloadTask(id);
        if (request == null) {
            return;
        }
        // Only the id entry is removed; the package entry stays so handleInstallComplete can match
        // it when the package is added.
        mTaskStore.removeDownloadTask(id);
        // Broadcast before the status is checked, so a failed download is still reported as
        // completed.
        sendBroadcast(ACTION_DOWNLOAD_COMPLETED, request.mPkgName);
        // couldInstallByDownloadManager returns false, so the install thread is always started.
        if (couldInstallByDownloadManager()) {
            return;
        } else {
            // The DownloadManager query and the install run on a new thread, off the thread that
            // called this method.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Cursor cursor = null;
                    try {
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(new long[]{id});
                        cursor = mDldMgr.query(query);
                        if (cursor.moveToFirst()) {
                            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            // Only a successful download is installed; any other status ends the
                            // thread without an install.
                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                String fileNameUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                                AppInstaller installer = new AppInstaller();
                                installer.installApk(mContext, fileNameUri);
                            }
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "handleDownloadComplete", e);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }).start();
        }
    }

    public void handleInstallComplete(String pkgName) {
        try {
            // Only packages this manager enqueued are matched, so other app installs send no
            // broadcast.
            Request request = mTaskStore.queryInstallTask(pkgName);
            if (request == null) {
                return;
            }
            mTaskStore.removeInstallTask(pkgName);
            sendBroadcast(ACTION_INSTALL_COMPLETED, pkgName);
        } catch (Exception e) {
            Logger.error(TAG, "handleInstallComplete", e);
        }
    }

    /**
     * Delivers an intent with the action and package name, skipping the send if either is empty.
     */
    private void sendBroadcast(String action, String pkgName) {
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(action)) {
            return;
        }
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_PACKAGE_NAME, pkgName);
        mContext.sendBroadcast(intent);
    }

    private boolean couldInstallByDownloadManager() {
        return false;
    }

    /**
     * Canonical paths resolve any ".." in the name before the prefix test. For root /d, "a.apk"
     * gives /d/a.apk and passes, while "../b.apk" gives /b.apk and fails.
     */
    private static boolean isInsideRoot(String root, String fileName) throws IOException {
        File base = new File(root == null ? "" : root).getCanonicalFile();
        File target = new File(base, fileName).getCanonicalFile();
        // Adding the separator stops a sibling such as /dx from matching root /d.
        return target.getPath().startsWith(base.getPath() + File.separator);
    }

    public static class Request {
        public String mUrl;
        public String mPkgName;

        public Request(String packageName, String url) {
            mUrl = url;
            mPkgName = packageName;
        }

        /**
         * A missing key is only printed and leaves that field null, so a request read from bad
         * JSON can have a null url or package.
         */
        public Request(JSONObject json) {
            try {
                mUrl = json.getString("url");
                mPkgName = json.getString("package");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Writes the "url" and "package" keys that the JSON constructor reads back.
         */
        public String serialize() {
            JSONObject json = new JSONObject();
            try {
                json.put("url", mUrl);
                json.put("package", mPkgName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json.toString();
        }
    }
}
