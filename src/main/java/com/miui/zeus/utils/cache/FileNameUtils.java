package com.miui.zeus.utils.cache;

import android.net.Uri;
import android.text.TextUtils;

public final class FileNameUtils {

    private FileNameUtils() {
    }

    /**
     * The last segment of the URL's path, still URL-encoded, e.g. "b.apk" for
     * "http://host/a/b.apk?x=1". Null when the URL is empty or has no path, "" when the path ends
     * with a slash.
     */
    public static String getFileName(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String path = Uri.parse(url).getEncodedPath();
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
