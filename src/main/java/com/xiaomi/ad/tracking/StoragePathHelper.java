package com.xiaomi.ad.tracking;

import android.content.Context;
import android.os.Environment;

/**
 * Where downloaded apps are stored.
 */
public class StoragePathHelper {

    /**
     * @return the public directory type (not a path) that DownloadManager requests pass to
     *         setDestinationInExternalPublicDir
     */
    public static String getDownloadDir(Context context) {
        return Environment.DIRECTORY_DOWNLOADS;
    }
}
