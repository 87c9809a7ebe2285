/*
 * Resolves and creates working directories and log files, mostly under the app's internal files
 * directory. Each getter creates a missing directory before returning and ignores whether mkdirs
 * succeeded. The shared and log directories also go through FileUtils.makeReadExecutable and are
 * returned through FileUtils.addTrailingSlash. The other directory getters return the plain path.
 */
package com.miui.zeus.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;

import com.miui.zeus.utils.file.FileUtils;

import java.io.File;
import java.io.IOException;

public final class PathUtils {
    private PathUtils() {
    }

    public static String getCacheDir(Context context) {
        return getNamedDir(context, "cache");
    }

    public static String getSharedDir(Context context) {
        File file = new File(context.getFilesDir(), "shared");
        if (!file.exists()) {
            file.mkdirs();
        }
        FileUtils.makeReadExecutable(file);
        return FileUtils.addTrailingSlash(file.getPath());
    }

    public static String getNamedDir(Context context, String name) {
        File file = new File(context.getFilesDir(), name);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    /**
     * getSharedDir first creates the shared root and makes it read-executable; the named child
     * then gets the same treatment.
     */
    public static String getSharedNamedDir(Context context, String name) {
        File file = new File(getSharedDir(context), name);
        if (!file.exists()) {
            file.mkdirs();
        }
        FileUtils.makeReadExecutable(file);
        return FileUtils.addTrailingSlash(file.getPath());
    }

    public static String getDownloadDir(Context context) {
        File file = new File(getStorageDir(context), "mimoDownload");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    /**
     * Uses the public external storage root only when storage is emulated and
     * WRITE_EXTERNAL_STORAGE is granted. Otherwise it uses the app's external files directory,
     * falling back to the internal files directory when getExternalFilesDir returns null.
     */
    public static String getStorageDir(Context context) {
        String dir;
        if (Environment.isExternalStorageEmulated() && hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            dir = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            File externalDir = context.getExternalFilesDir(null);
            if (externalDir == null) {
                externalDir = context.getFilesDir();
            }
            dir = externalDir.getPath();
        }
        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        return dir;
    }

    private static boolean hasPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    public static String getLogDir(Context context) {
        File file = new File(context.getFilesDir(), "log");
        if (!file.exists()) {
            file.mkdirs();
        }
        FileUtils.makeReadExecutable(file);
        return FileUtils.addTrailingSlash(file.getPath());
    }

    /**
     * A failed createNewFile is ignored, so the returned File may not exist; makeReadable is still
     * applied to it.
     */
    public static File getLogFile(Context context, String name) {
        File file = new File(getLogDir(context), name);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
            }
        }
        FileUtils.makeReadable(file);
        return file;
    }
}
