/*
 * Loads a plugin APK that is already in the plugin's private directory, parsing its launcher and
 * version from the file on every load. There is no cache shortcut here. The cached launcher,
 * version and modification time are only compared with the fresh values and overwritten where they
 * differ, with a warning logged for each change. This load step does no .so extraction.
 */
package com.miui.zeus.pm.manager;

import android.text.TextUtils;

import com.miui.zeus.log.Logger;
import com.miui.zeus.utils.Version;
import com.miui.zeus.utils.file.FileUtils;

import java.io.File;

class DownloadApkPlugin extends ApkPluginBase {

    private static final String TAG = "DownloadPlugin";

    DownloadApkPlugin(String pluginName) {
        super(pluginName);
        mPluginFile = new File(getRootDir(), PluginManagerUtils.getDownloadApkName(mPluginName));
    }

    @Override
    protected String getTagPrefix() {
        return TAG;
    }

    @Override
    protected File getPluginSoFileDirFile() {
        return new File(getRootDir(), PluginManagerUtils.DOWNLOAD_LIB_DIR);
    }

    @Override
    protected boolean loadPluginBlockedInternal() {
        // A missing file fails the load, since nothing here places it.
        if (!FileUtils.isFileExists(mPluginFile)) {
            Logger.e(TAG, "PluginFile[" + mPluginFile + "] NOT exist!");
            return false;
        }
        mLauncher = PluginManagerUtils.parseLauncher(getPluginFilePath());
        if (TextUtils.isEmpty(mLauncher)) {
            Logger.e(TAG, "No Launcher declared in [" + mPluginFile + "]");
            return false;
        }
        mVersion = PluginManagerUtils.parseVersion(getPluginFilePath());
        if (mVersion == null || !mVersion.isValid()) {
            Logger.e(TAG, "Invalid version[" + mVersion + "] declared in [" + mPluginFile + "]");
            return false;
        }
        String originalLauncher = getLauncherInCache();
        // Only entries that differ are rewritten, so loading an unchanged file causes no cache
        // writes.
        if (!TextUtils.equals(mLauncher, originalLauncher)) {
            Logger.w(TAG, "Launcher changed, " + originalLauncher + " -> " + mLauncher);
            setLauncherInCache(mLauncher);
        }
        Version originalVersion = getVersionInCache();
        // The cached version is rebuilt from its stored string, so the comparison goes through
        // Version.equals.
        if (!mVersion.equals(originalVersion)) {
            Logger.w(TAG, "Version changed, " + originalVersion + " -> " + mVersion);
            setVersionInCache(mVersion);
        }
        long originalLastModifiedTime = getLastModifiedTimeInCache();
        long currentLastModifiedTime = mPluginFile.lastModified();
        if (currentLastModifiedTime != originalLastModifiedTime) {
            Logger.w(TAG, "Last modified time changed, " +
                    originalLastModifiedTime + " -> " + currentLastModifiedTime);
            setLastModifiedTimeInCache(currentLastModifiedTime);
        }
        Logger.d(TAG, "Load " + toString() + " success");
        return true;
    }
}
