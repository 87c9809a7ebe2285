package com.miui.zeus.utils.device;

import android.content.Context;
import android.os.Build;

import com.miui.zeus.log.Logger;
import com.miui.zeus.utils.file.FileUtils;
import com.miui.zeus.utils.file.IoUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Copies the native libraries of an APK out of the archive so they can be loaded from a plain
 * directory.
 */
public final class SoLibExtractor {
    private static final String TAG = "SoLibExtractor";

    private SoLibExtractor() {
    }

    /**
     * Copies every lib/&lt;ABI&gt;/*.so of the APK into destDir, for the first of the device's
     * supported ABIs (in preference order) that the APK holds. Existing files are replaced.
     *
     * @return true when the files were copied or the APK holds none for these ABIs, false when
     * the APK can't be read or a file can't be written
     */
    public static boolean extractSoFiles(Context context, String apkPath, String destDir) {
        ZipFile apk = null;
        try {
            apk = new ZipFile(apkPath);
            for (String abi : getSupportedAbis()) {
                List<ZipEntry> soEntries = findSoEntries(apk, "lib/" + abi + "/");
                if (soEntries.isEmpty()) {
                    continue;
                }
                File dir = new File(destDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                for (ZipEntry entry : soEntries) {
                    String fileName = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);
                    InputStream is = apk.getInputStream(entry);
                    try {
                        if (!FileUtils.copyStream(is, new File(dir, fileName))) {
                            return false;
                        }
                    } finally {
                        IoUtils.closeQuietly(is);
                    }
                }
                Logger.debug(TAG, "Extracted " + soEntries.size() + " so files of " + abi + " to " + destDir);
                return true;
            }
            Logger.debug(TAG, "No so files for the supported abis in " + apkPath);
            return true;
        } catch (Exception e) {
            Logger.error(TAG, "Extract so files from " + apkPath + " exception", e);
            return false;
        } finally {
            IoUtils.closeQuietly(apk);
        }
    }

    /**
     * The .so files directly inside the given folder of the archive.
     */
    private static List<ZipEntry> findSoEntries(ZipFile apk, String folder) {
        List<ZipEntry> result = new ArrayList<ZipEntry>();
        Enumeration<? extends ZipEntry> entries = apk.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String name = entry.getName();
            if (!entry.isDirectory() && name.startsWith(folder) && name.endsWith(".so")
                    && name.indexOf('/', folder.length()) < 0) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Build.SUPPORTED_ABIS exists from API 21; older devices name at most two ABIs.
     */
    private static String[] getSupportedAbis() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return Build.SUPPORTED_ABIS;
        }
        return new String[]{Build.CPU_ABI, Build.CPU_ABI2};
    }
}
