/*
 * Persists per-plugin metadata (APK last-modified time, version string, launcher value) and the
 * host app's version code in one shared-preferences store, and derives the file names of
 * asset-bundled and downloaded plugin APKs. Per-plugin keys are the plugin name joined to a fixed
 * suffix with an underscore, so plugins share the store without sharing keys. The parsers read an
 * APK archive through the platform package manager to get its version name or its "Launcher"
 * meta-data entry, and callers can write those back through the setters. Comparing the cached host
 * version code with the live one shows whether the host app changed.
 */
package com.miui.zeus.pm.manager;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.miui.zeus.log.Logger;
import com.miui.zeus.utils.GlobalHolder;
import com.miui.zeus.utils.SharedPrefs;
import com.miui.zeus.utils.Version;
import com.miui.zeus.utils.device.DeviceInfo;
import com.miui.zeus.utils.file.FileUtils;

class PluginManagerUtils {
    private static final String TAG = "PluginManagerUtils";

    private static final String KEY_SUFFIX_LAST_MODIFIED_TIME = "last_modified_time";
    private static final String KEY_SUFFIX_VERSION = "plugin_version";
    private static final String KEY_SUFFIX_LAUNCHER = "plugin_launcher";
    private static final String KEY_HOST_APP_VERSION = "host_app_version";
    private static final String SUFFIX_ASSET_APK = "_asset.apk";
    private static final String SUFFIX_DOWNLOAD_APK = "_download.apk";
    /**
     * Single store behind every getter and setter here; writes for one plugin cannot overwrite
     * another's values because each key carries the plugin name as prefix.
     */
    private static final SharedPrefs APK_INFO_PREF = new SharedPrefs("zeus_pms");
    public static final String ASSET_LIB_DIR = "/asset_lib/";
    public static final String DOWNLOAD_LIB_DIR = "/download_lib/";

    /**
     * For pluginName "video" and baseKey "plugin_version" this yields "video_plugin_version".
     */
    private static String getCachedKey(String pluginName, String baseKey) {
        return new StringBuffer().append(pluginName).append("_").append(baseKey).toString();
    }

    /**
     * For "ads" this yields "ads_asset.apk", while the download variant below yields
     * "ads_download.apk", keeping the two copies apart.
     */
    public static String getAssetApkName(String pluginName) {
        return new StringBuffer().append(pluginName).append(SUFFIX_ASSET_APK).toString();
    }

    public static String getDownloadApkName(String pluginName) {
        return new StringBuffer().append(pluginName).append(SUFFIX_DOWNLOAD_APK).toString();
    }

    /**
     * -1 is the "unknown" value both for an empty name and for a plugin with no stored time.
     */
    public static long getLastModifiedTimeInCache(String pluginName) {
        if (TextUtils.isEmpty(pluginName)) {
            return -1L;
        }

        return APK_INFO_PREF.getLong(getCachedKey(pluginName, KEY_SUFFIX_LAST_MODIFIED_TIME), -1L);
    }

    /**
     * Empty names are ignored, so no key beginning with a bare underscore is ever written.
     */
    public static void setLastModifiedTimeInCache(String pluginName, long lastModifiedTime) {
        if (TextUtils.isEmpty(pluginName)) {
            return;
        }

        APK_INFO_PREF.putLong(getCachedKey(pluginName, KEY_SUFFIX_LAST_MODIFIED_TIME), lastModifiedTime);
    }

    /**
     * An empty string stands for both an empty name and a version never stored.
     */
    public static String getVersionInCache(String pluginName) {
        if (TextUtils.isEmpty(pluginName)) {
            return "";
        }

        return APK_INFO_PREF.getString(getCachedKey(pluginName, KEY_SUFFIX_VERSION), "");
    }

    public static void setLauncherInCache(String pluginName, String launcher) {
        if (TextUtils.isEmpty(pluginName)) {
            return;
        }
        APK_INFO_PREF.putString(getCachedKey(pluginName, KEY_SUFFIX_LAUNCHER), launcher);
    }

    /**
     * Unlike the version getter, a missing launcher gives null rather than an empty string.
     */
    public static String getLauncherInCache(String pluginName) {
        if (TextUtils.isEmpty(pluginName)) {
            return null;
        }

        return APK_INFO_PREF.getString(getCachedKey(pluginName, KEY_SUFFIX_LAUNCHER), null);
    }

    /**
     * Returns null when the file is absent. Any failure while reading the archive, including a
     * null package info or meta-data bundle that raises a NullPointerException, is logged and also
     * gives null.
     */
    public static String parseLauncher(String apkPath) {
        String launcher = null;
        if (!FileUtils.isPathExists(apkPath)) {
            return launcher;
        }

        try {
            // GET_META_DATA is what fills applicationInfo.metaData; without that flag the bundle
            // read below would be absent.
            PackageInfo packageInfo = GlobalHolder.getContext().getPackageManager()
                    .getPackageArchiveInfo(apkPath, PackageManager.GET_CONFIGURATIONS | PackageManager.GET_META_DATA);
            launcher = packageInfo.applicationInfo.metaData.getString("Launcher");
        } catch (Exception e) {
            Logger.error(TAG, "Parse Launcher of Plugin[" + apkPath + "] exception", e);
        }
        return launcher;
    }

    /**
     * Wraps the archive's version name in a Version, so handling of a null or unreadable name
     * falls to the Version constructor.
     */
    public static Version parseVersion(String apkPath) {
        String version = DeviceInfo.getApkVersionName(GlobalHolder.getContext(), apkPath);
        return new Version(version);
    }

    public static void setVersionInCache(String pluginName, String version) {
        if (TextUtils.isEmpty(pluginName)) {
            return;
        }

        APK_INFO_PREF.putString(getCachedKey(pluginName, KEY_SUFFIX_VERSION), version);
    }

    /**
     * Stored under a global key with no plugin prefix, since it describes the host rather than any
     * plugin.
     */
    public static void setHostAppVersionCodeInCache(int versionCode) {
        APK_INFO_PREF.putInt(KEY_HOST_APP_VERSION, versionCode);
    }

    public static int getHostAppVersionCodeInCache() {
        return APK_INFO_PREF.getInt(KEY_HOST_APP_VERSION, -1);
    }

    /**
     * Also true on first run: an unset cache returns -1, and installed apps have positive version
     * codes.
     */
    public static boolean isHostAppVersionModified() {
        return getHostAppVersionCodeInCache() != DeviceInfo.getAppVersionCode(GlobalHolder.getContext());
    }
}
