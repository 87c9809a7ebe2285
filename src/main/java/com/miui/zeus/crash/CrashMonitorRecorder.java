/*
 * Stores crash reports as files under the app's files directory and uploads them later through an
 * analytics tracker. saveCrash runs in the crashing process: it prunes the directory and writes
 * one file named by the current time in milliseconds. reportCrash later works on a pool thread. It
 * reads each file, uploads its content with version, package, time, APK SHA-1, system name, module
 * and debug flag, and then deletes the file. The debug flag and the cached APK hash are the only
 * instance state.
 */
package com.miui.zeus.crash;

import android.content.Context;
import android.text.TextUtils;

import com.miui.zeus.log.Logger;
import com.miui.zeus.utils.ThreadUtils;
import com.miui.zeus.utils.task.NamedTask;
import com.miui.zeus.utils.device.DeviceInfo;
import com.miui.zeus.utils.file.FileUtils;
import com.miui.zeus.utils.file.IoUtils;
import com.xiaomi.analytics.Actions;
import com.xiaomi.analytics.Analytics;
import com.xiaomi.analytics.CustomAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

public class CrashMonitorRecorder {

    private static final String TAG = "CrashMonitorRecorder";
    /**
     * volatile so that the double-checked getInstance never hands out a partly built object.
     */
    private static volatile CrashMonitorRecorder instance;
    private static final String CRASH_DIR = "crash/recorder/";
    /**
     * The limit pruneOldFiles enforces on files already present, before a new one is written.
     */
    private static final int MAX_FILES = 30;

    private static final String TRACKER_NAME = "systemadsolution_crash";
    private static final String PACKAGE_NAME = "com.miui.systemAdSolution";
    /**
     * Parameter keys attached to every uploaded action.
     */
    private static final String PARAM_EXCEPTION = "exception";
    private static final String PARAM_VERSION = "version";
    private static final String PARAM_PACKAGE_NAME = "package_name";
    private static final String PARAM_TIME = "time";
    private static final String PARAM_SHA1 = "sha1";
    private static final String PARAM_MIUI_NAME = "miui_name";
    private static final String PARAM_MODULE_NAME = "module_name";
    private static final String PARAM_DEBUG = "debug";

    private String apkSha1;
    private boolean debug;

    public static CrashMonitorRecorder getInstance() {
        if (instance == null) {
            synchronized (CrashMonitorRecorder.class) {
                if (instance == null) {
                    instance = new CrashMonitorRecorder();
                }
            }
        }
        return instance;
    }

    private CrashMonitorRecorder() {
    }

    /**
     * Returns immediately. Any exception escaping the file handling is logged and swallowed on the
     * pool thread.
     */
    public void reportCrash(final String moduleName, final Context context) {
        ThreadUtils.CACHED_POOL.execute(
                new NamedTask(TAG, "reportCrash") {

                    @Override
                    public void execute() {
                        try {
                            handleCrashFiles(moduleName, context);
                        } catch (Exception e) {
                            Logger.error(TAG, "reportCrash");
                        }
                    }
                }
        );
    }

    /**
     * An empty trace or time, or a null context, skips the upload silently, and handleCrashFiles
     * still deletes that file afterwards.
     */
    private void uploadCrash(String trace, String time, String moduleName, Context context) {
        if (TextUtils.isEmpty(trace) || context == null || TextUtils.isEmpty(time)) {
            return;
        }
        CustomAction action = Actions.newCustomAction();
        action.addParam(PARAM_EXCEPTION, trace);
        action.addParam(PARAM_VERSION, DeviceInfo.getVersion(context));
        action.addParam(PARAM_PACKAGE_NAME, PACKAGE_NAME);
        action.addParam(PARAM_TIME, time);
        action.addParam(PARAM_SHA1, getApkSha1(context));
        action.addParam(PARAM_MIUI_NAME, DeviceInfo.getMiuiName());
        action.addParam(PARAM_MODULE_NAME, moduleName);
        // Reflects the flag given to setDebug, which stays false until setDebug is called.
        action.addParam(PARAM_DEBUG, String.valueOf(debug));

        Analytics.getInstance(context).getTracker(TRACKER_NAME).track(PACKAGE_NAME, action);
    }

    private void deleteCrashFile(String fileName, Context context) {
        if (context == null) {
            return;
        }
        File file = new File(context.getFilesDir(), CRASH_DIR + fileName);
        FileUtils.deleteRecursive(file);
    }

    /**
     * Handles one file at a time. If reading or uploading a file fails, the failure is logged,
     * that file is kept for the next run and the loop moves on. Subdirectories are skipped.
     */
    private void handleCrashFiles(String moduleName, Context context) {
        if (context == null) {
            return;
        }
        File exDir = new File(context.getFilesDir(), CRASH_DIR);
        if (!exDir.exists()) {
            return;
        }
        File[] crashFiles = exDir.listFiles();
        if (crashFiles == null) {
            return;
        }
        for (File crashFile : crashFiles) {
            if (!crashFile.isFile()) {
                continue;
            }
            String name = crashFile.getName();
            try {
                String content = FileUtils.readFileToString(crashFile);
                // The file name, which is the save time in milliseconds, is sent as the crash
                // time.
                uploadCrash(content, name, moduleName, context);
                // The file is deleted only after the upload returns, so an upload that throws
                // leaves it in place.
                deleteCrashFile(name, context);
            } catch (Exception e) {
                Logger.error(TAG, "handleExceptionFiles");
            }
        }
    }

    public void saveCrash(String content, Context context) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        File crashDir = getCrashDir(context);
        // This millisecond timestamp becomes the time parameter when the file is uploaded.
        String crashFileName = String.valueOf(System.currentTimeMillis());
        File crashFile = new File(crashDir, crashFileName);
        // Pruning runs before the new file exists, so it counts only earlier files.
        pruneOldFiles(crashDir);

        StringBuilder builder = new StringBuilder(content);
        // Separator appended after each report's content.
        builder.append("----------------------------------------------\n");

        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(crashFile, "rw");
            raf.write(builder.toString().getBytes());
        } catch (Exception e) {
            Logger.error(TAG, "saveCrash", e);
        } finally {
            IoUtils.closeQuietly(raf);
        }
    }

    /**
     * Sorts by last-modified time, newest first, and deletes every file past the first MAX_FILES.
     * With 33 files, indexes 30 to 32, the three oldest, are removed. With 30 or fewer, nothing is
     * touched.
     */
    private void pruneOldFiles(File directory) {
        File[] files = directory.listFiles();
        if (files.length > MAX_FILES) {
            // newest first
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    long d1 = f1.lastModified();
                    long d2 = f2.lastModified();
                    // Comparing d2 against d1 reverses the natural order, which puts the latest
                    // timestamps first.
                    return Long.valueOf(d2).compareTo(d1);
                }

            });

            for (int i = MAX_FILES; i < files.length; i++) {
                files[i].delete();
            }
        }
    }

    private File getCrashDir(Context context) {
        File crashDir = new File(context.getFilesDir(), CRASH_DIR);
        if (!crashDir.exists()) {
            crashDir.mkdirs();
        }
        // Applied on every call, including when the directory already existed.
        FileUtils.makeReadExecutable(crashDir);
        return crashDir;
    }

    /**
     * Hashes the installed APK file in buffer-sized chunks. The hex string is cached after the
     * first success, while a missing file or an error returns null and is retried on the next
     * call.
     */
    private String getApkSha1(Context context) {
        if (!TextUtils.isEmpty(apkSha1)) {
            return apkSha1;
        }
        String filePath = context.getPackageResourcePath();
        File file = new File(filePath);
        FileInputStream fis = null;
        if (!file.exists()) {
            return null;
        }
        char[] digit = { '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        try {
            fis = new FileInputStream(file);
            byte[] buffer = new byte[524288];
            int length;
            MessageDigest messagedigest = MessageDigest.getInstance("SHA-1");
            while ((length = fis.read(buffer)) != -1) {
                messagedigest.update(buffer, 0, length);
            }
            byte[] dig = messagedigest.digest();
            StringBuilder hexString = new StringBuilder(2 * dig.length);
            for (int index = 0; index < dig.length; index++) {
                // Masking with 240 and 15 takes the high and low nibble without sign extension.
                // For example, byte 0xAF (-81) yields "a" then "f", so the 20 SHA-1 bytes give 40
                // lowercase hex characters.
                hexString.append(digit[(dig[index] & 240) >> 4]);
                hexString.append(digit[dig[index] & 15]);
            }
            apkSha1 = hexString.toString();
            return apkSha1;
        } catch (Exception e) {
            Logger.error(TAG, "getApkSHA1", e);
        } finally {
            IoUtils.closeQuietly(fis);
        }
        return null;
    }

    public void setDebug(boolean debug) {
        // Set to true if either the argument or DeviceInfo.isDebug() is true, so passing false
        // cannot clear it while DeviceInfo.isDebug() holds.
        this.debug = debug || DeviceInfo.isDebug();
    }

}
