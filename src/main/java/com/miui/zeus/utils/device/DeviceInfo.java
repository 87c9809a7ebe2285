package com.miui.zeus.utils.device;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;

import com.miui.zeus.log.Logger;
import com.miui.zeus.utils.HashUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Facts about the device, the host app and APK files. The device facts that never change (MIUI
 * name, debug build) are read once by init(), or at their first use.
 */
public final class DeviceInfo {
    private static final String TAG = "DeviceInfo";
    private static final String PROP_MIUI_NAME = "ro.miui.ui.version.name";

    private static volatile boolean sInitialized;
    private static String sMiuiName;
    private static boolean sDebug;

    private DeviceInfo() {
    }

    /**
     * Reads the fixed device facts. It may be called any number of times.
     */
    public static void init() {
        sMiuiName = getSystemProperty(PROP_MIUI_NAME);
        sDebug = "eng".equals(Build.TYPE) || "userdebug".equals(Build.TYPE);
        sInitialized = true;
    }

    private static void ensureInitialized() {
        if (!sInitialized) {
            init();
        }
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * @throws IllegalStateException on the main thread, for work that blocks.
     */
    public static void checkNotMainThread() {
        if (isMainThread()) {
            throw new IllegalStateException("Must not run on the main thread");
        }
    }

    public static Context getAppContext(Context context) {
        return context.getApplicationContext();
    }

    /**
     * The host app's version code, or -1 when it cannot be read.
     */
    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Logger.error(TAG, "getAppVersionCode exception", e);
            return -1;
        }
    }

    /**
     * The host app's version name, or null when it cannot be read.
     */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Logger.error(TAG, "getVersion exception", e);
            return null;
        }
    }

    /**
     * The package name declared by an APK file, or null when the file cannot be parsed.
     */
    public static String getPackageName(Context context, String apkPath) {
        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        return packageInfo == null ? null : packageInfo.packageName;
    }

    /**
     * The versionName declared by an APK file, or null when it has none or cannot be parsed.
     */
    public static String getApkVersionName(Context context, String apkPath) {
        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        return packageInfo == null ? null : packageInfo.versionName;
    }

    /**
     * The lower-case hex MD5 of the certificate an APK file is signed with, or null when the file
     * is unsigned or cannot be parsed.
     */
    public static String getApkSignatureMd5(Context context, String apkPath) {
        PackageInfo packageInfo = context.getPackageManager()
                .getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (packageInfo == null || packageInfo.signatures == null
                || packageInfo.signatures.length == 0) {
            return null;
        }
        Signature signature = packageInfo.signatures[0];
        return HashUtils.md5Hex(signature.toByteArray());
    }

    /**
     * The length in bytes, 0 for a missing file.
     */
    public static long getFileSize(File file) {
        return file.length();
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    /**
     * The Android API level, e.g. 34.
     */
    public static int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * The MIUI version name, e.g. "V14", or "" on other systems.
     */
    public static String getMiuiName() {
        ensureInitialized();
        return sMiuiName;
    }

    /**
     * Whether the system is a debug build ("eng" or "userdebug").
     */
    public static boolean isDebug() {
        ensureInitialized();
        return sDebug;
    }

    /**
     * The name of the process this code runs in, or null when the system does not list it.
     */
    public static String getProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return null;
        }
        int pid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == pid) {
                return process.processName;
            }
        }
        return null;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * android.os.SystemProperties is hidden from apps, so it is called by reflection. Returns ""
     * when the property is unset or cannot be read.
     */
    private static String getSystemProperty(String key) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, "");
        } catch (Exception e) {
            Logger.error(TAG, "getSystemProperty " + key + " exception", e);
            return "";
        }
    }
}
