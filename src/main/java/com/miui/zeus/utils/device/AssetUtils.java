/*
 * Copies or reads files bundled in the app's assets. extractAsset buffers a whole asset, compares
 * it by MD5 with any file already at the target path, and rewrites the file only when the contents
 * differ; readAsset decodes an asset as UTF-8 text. Both log and return false or null instead of
 * throwing, and close their streams in finally.
 */
package com.miui.zeus.utils.device;

import android.content.Context;
import android.text.TextUtils;

import com.miui.zeus.log.Logger;
import com.miui.zeus.utils.HashUtils;
import com.miui.zeus.utils.file.IoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class AssetUtils {
    private static final String TAG = "AssetUtils";

    private AssetUtils() {}

    /**
     * Returns true only when the file was written, so false covers both an unchanged copy and a
     * caught exception. A missing parent directory makes the output stream fail, which also ends
     * in false.
     */
    public static boolean extractAsset(Context context, String assetName, String filePath) {
        InputStream is = null;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            is = context.getAssets().open(assetName);
            // The asset is read fully before the target is touched, so a failed read leaves an
            // existing file as it was.
            final byte[] newAssetData = IoUtils.toByteArray(is);

            final File assetFile = new File(filePath);
            if (assetFile.exists()) {
                fis = new FileInputStream(assetFile);
                final byte[] assetData = IoUtils.toByteArray(fis);
                final String assetDataMd5 = HashUtils.md5Hex(assetData);
                final String newAssetDataMd5 = HashUtils.md5Hex(newAssetData);
                // If the existing file's hash comes back empty, the check falls through and the
                // file is rewritten.
                if (!TextUtils.isEmpty(assetDataMd5) && assetDataMd5.equals(newAssetDataMd5)){
                    return false;
                }
            }
            // Opening this stream truncates any existing file before the new bytes go in.
            fos = new FileOutputStream(assetFile);
            fos.write(newAssetData);
            fos.flush();
            return true;
        } catch (Exception e) {
            Logger.warn(TAG, "Extract asset file exception", e);
            return false;
        } finally {
            IoUtils.closeQuietly(is);
            IoUtils.closeQuietly(fis);
            IoUtils.closeQuietly(fos);
        }
    }

    /**
     * Lines are joined without separators, so an asset holding "a\nb" returns "ab".
     */
    public static String readAsset(Context context, String assetName) {
        InputStream is = null;
        BufferedReader br = null;
        try {
            is = context.getResources().getAssets().open(assetName);
            StringBuilder result = new StringBuilder();
            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line = br.readLine();
            while (line != null) {
                result.append(line);
                line = br.readLine();
            }
            return result.toString();
        } catch (IOException e) {
            Logger.warn(TAG, "Read asset file exception", e);
            return null;
        } finally {
            IoUtils.closeQuietly(br);
            IoUtils.closeQuietly(is);
        }
    }
}
