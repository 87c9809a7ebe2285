/*
 * Copies one asset to a file path, reading it fully into memory first and skipping the write when
 * the target already holds identical bytes, judged by comparing MD5 hex strings from DigestUtils.
 */
package com.xiaomi.analytics.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class AssetUtils {
    private static final String TAG = "AssetUtils";

    public static void extractAssetFile(Context context, String assetsPath, String destFilePath) {
        InputStream is = null;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            is = context.getAssets().open(assetsPath);
            byte[] bytes = IoUtils.readBytes(is);
            File dexFile = new File(destFilePath);
            if (dexFile.exists()) {
                fis = new FileInputStream(dexFile);
                String oldMd5 = DigestUtils.md5Hex(IoUtils.readBytes(fis));
                String newMd5 = DigestUtils.md5Hex(bytes);
                // Skip writing when the existing file already has the same content
                if (!TextUtils.isEmpty(oldMd5)) {
                    // An empty old digest only comes from a failed hash, in which case this
                    // comparison is skipped and the file is overwritten.
                    if (oldMd5.equals(newMd5)) {
                        return;
                    }
                }
            }
            // Opening without append truncates any existing file, so a changed asset fully
            // replaces the old content.
            fos = new FileOutputStream(dexFile);
            fos.write(bytes);
            fos.flush();
        } catch (Exception e) {
            // Failures are logged, not rethrown, so callers cannot tell whether the file was
            // written.
            Log.e(AnalyticsLog.buildTag(TAG), "extractAssetFile e", e);
        } finally {
            IoUtils.closeSafely(is);
            IoUtils.closeSafely(fis);
            IoUtils.closeSafely(fos);
        }
    }
}
