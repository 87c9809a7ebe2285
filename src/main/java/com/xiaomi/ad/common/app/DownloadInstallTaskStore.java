/*
 * Keeps download tasks in two maps, one by DownloadManager id and one by package name, and saves
 * each id-to-request pair to private SharedPreferences. When the store is created, a background
 * task reads the saved pairs back, clears them, and adds back only those whose downloads are still
 * neither successful nor failed. Package entries are kept in memory only.
 */
package com.xiaomi.ad.common.app;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.miui.zeus.log.Logger;
import com.miui.zeus.utils.device.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class DownloadInstallTaskStore {
    private static final String TAG = "DownloadInstallTaskStore";
    private SharedPreferences mPrefs;
    private DownloadManager mDldMgr;
    private Context mContext;
    /**
     * Concurrent maps, because the restore thread and the caller's thread both write to them.
     */
    private Map<Long, DownloadInstallManager.Request> mIdMappings = new ConcurrentHashMap<Long, DownloadInstallManager.Request>();
    private Map<String, DownloadInstallManager.Request> mPackageMappings = new ConcurrentHashMap<String, DownloadInstallManager.Request>();

    public DownloadInstallTaskStore(Context context) {
        mContext = DeviceInfo.getAppContext(context);
        mPrefs = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        mDldMgr = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        init();
    }

    public void init() {
        // Field initializers run before the constructor body, so mRestoreTask is already set when
        // this thread starts.
        new Thread(mRestoreTask).start();
    }

    public void addTask(long id, DownloadInstallManager.Request request) {
        if (request == null || TextUtils.isEmpty(request.mUrl) || TextUtils.isEmpty(request.mPkgName)) {
            return;
        }
        // Saved under the id as a string key, which the restore step turns back into a long.
        mPrefs.edit().putString(id + "", request.serialize()).apply();
        mIdMappings.put(id, request);
        mPackageMappings.put(request.mPkgName, request);
    }

    /**
     * Removes the saved entry as well, so a finished download is not restored later.
     */
    public void removeDownloadTask(long id) {
        if (mIdMappings.containsKey(id)) {
            mIdMappings.remove(id);
            mPrefs.edit().remove(id + "").apply();
        }
    }

    /**
     * Changes only the in-memory map, since package entries are never saved.
     */
    public void removeInstallTask(String packageName) {
        if (!TextUtils.isEmpty(packageName) && mPackageMappings.containsKey(packageName)) {
            mPackageMappings.remove(packageName);
        }
    }

    public DownloadInstallManager.Request queryDownloadTask(long id) {
        return mIdMappings.get(id);
    }

    public DownloadInstallManager.Request queryInstallTask(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            return mPackageMappings.get(packageName);
        }
        return null;
    }

    // Re-registers the saved tasks whose downloads have neither succeeded nor failed yet.
    private Runnable mRestoreTask = new Runnable() {
        @Override
        public void run() {
            try {
                // A snapshot of every saved task.
                Map<String, ?> prefs = mPrefs.getAll();
                if (prefs == null) {
                    return;
                }

                List<String> idList = new ArrayList<String>();
                Map<String, DownloadInstallManager.Request> idMappings = new HashMap<String, DownloadInstallManager.Request>();
                for (Map.Entry<String, ?> entry : prefs.entrySet()) {
                    String id = entry.getKey();
                    // A value that is not valid JSON throws into the outer catch and ends the
                    // whole restore.
                    DownloadInstallManager.Request dldRequest = new DownloadInstallManager.Request(new JSONObject((String) entry.getValue()));
                    if (!TextUtils.isEmpty(id) && dldRequest != null) {
                        idList.add(id);
                        idMappings.put(id, dldRequest);
                    }
                }
                // Every key in the snapshot is removed; the pending ones are saved again by
                // addTask below.
                SharedPreferences.Editor editor = mPrefs.edit();
                for (String key : prefs.keySet()) {
                    editor.remove(key);
                }
                editor.apply();

                if (idList.size() > 0) {
                    long[] idSet = new long[idList.size()];
                    for (int i = 0; i < idList.size(); i++) {
                        try {
                            idSet[i] = Long.valueOf(idList.get(i));
                        } catch (Exception e) {
                            // A key that cannot be parsed as a long becomes 0 in the filter.
                            idSet[i] = 0;
                        }
                    }

                    Cursor cursor = null;
                    try {
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(idSet);
                        cursor = mDldMgr.query(query);
                        if (cursor.moveToFirst()) {
                            do {
                                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                // Downloads that succeeded or failed are dropped, along with ids
                                // the DownloadManager no longer returns.
                                if (status != DownloadManager.STATUS_SUCCESSFUL
                                    && status != DownloadManager.STATUS_FAILED) {
                                    Long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                                    if (id != null) {
                                        DownloadInstallManager.Request dldRequest = idMappings.get(String.valueOf(id));
                                        if (dldRequest != null && !TextUtils.isEmpty(dldRequest.mPkgName)) {
                                            // Adds back the saved entry and both map entries, so
                                            // handleDownloadComplete and handleInstallComplete can
                                            // match this task again.
                                            addTask(id, dldRequest);
                                        }
                                    }
                                }
                            }
                            while (cursor.moveToNext());
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "Query Download Manager exception:", e);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, "Restore Download Manager exception:", e);
            }
        }
    };
}
