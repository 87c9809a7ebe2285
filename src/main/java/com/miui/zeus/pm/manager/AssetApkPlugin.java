/*
 * Loads a plugin APK shipped in the host's assets by copying it into the plugin's private
 * directory and then reading its launcher and version. A copy is made when the host app version
 * has changed or when the copied file's bytes differ from the asset. If no copy was made and the
 * cached entries still match the file's modification time, the launcher and version come from the
 * cache, and parsing and .so extraction are skipped. Otherwise both are parsed from the APK,
 * native libraries are extracted and the cache is rewritten.
 */
package com.miui.zeus.pm.manager;

import android.text.TextUtils;

import com.miui.zeus.log.Logger;
import com.miui.zeus.utils.device.SoLibExtractor;
import com.miui.zeus.utils.file.FileUtils;
import com.miui.zeus.utils.file.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

class AssetApkPlugin  extends ApkPluginBase {

    private final static String TAG = "AssetPlugin";

    AssetApkPlugin(String pluginName) {
        super(pluginName);
        mPluginFile = new File(getRootDir(), PluginManagerUtils.getAssetApkName(mPluginName));
    }

    @Override
    protected String getTagPrefix() {
        return TAG;
    }

    @Override
    protected File getPluginSoFileDirFile() {
        return new File(getRootDir(), PluginManagerUtils.ASSET_LIB_DIR);
    }

    @Override
    protected boolean loadPluginBlockedInternal() {
        boolean pluginApkCopied = false;
        // Because || short-circuits, the byte comparison only runs when the host version is
        // unchanged.
        if (PluginManagerUtils.isHostAppVersionModified() || isPluginApkContentModified()) {
            Logger.i(TAG, "Need copy the asset apk file[" + getPluginFilePath() + "].");
            InputStream assetApkStream = null;
            try {
                assetApkStream = openAssetApk();
                if (assetApkStream == null) {
                    Logger.e(TAG, "Could not open asset fd[" + getPluginFileName() + "]");
                    return false;
                }
                if (!FileUtils.copyStream(assetApkStream, mPluginFile)) {
                    Logger.e(TAG, "Copy asset file exception");
                    return false;
                }
            } finally {
                // The asset stream is closed on both failure returns as well as after a successful
                // copy.
                IoUtils.closeQuietly(assetApkStream);
            }
            pluginApkCopied = true;
        }
        if (!FileUtils.isFileExists(mPluginFile)) {
            Logger.e(TAG, "PluginFile[" + mPluginFile + "] NOT exist!");
            return false;
        }
        // A fresh copy always takes the parsing branch, even when the cached entries would
        // otherwise pass isCacheValid.
        if (!pluginApkCopied && isCacheValid()) {
            mLauncher = getLauncherInCache();
            mVersion = getVersionInCache();
        } else {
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
            boolean soExtracted = SoLibExtractor.extractSoFiles(
                    mContext, getPluginFilePath(),
                    getPluginSoFileDirFile().getAbsolutePath()
            );
            if (!soExtracted) {
                Logger.e(TAG, "Extract so files failed for [" + mPluginFile + "]");
                return false;
            }
            // The cache is saved only after every step has succeeded, so a failure leaves the old
            // entries in place. The recorded modification time is the current file's, and later
            // loads compare against it in isCacheValid.
            saveCache();
        }
        Logger.d(TAG, "Load " + toString() + " success");
        return true;
    }

    private boolean isCacheValid() {
        // The cache is valid only when all three hold: the cached launcher is non-empty, the
        // cached version is valid, and the cached time equals the file's current lastModified.
        return !TextUtils.isEmpty(getLauncherInCache())
                && getVersionInCache().isValid()
                && getLastModifiedTimeInCache() == mPluginFile.lastModified();
    }

    private void saveCache() {
        setLauncherInCache(mLauncher);
        setVersionInCache(mVersion);
        setLastModifiedTimeInCache(mPluginFile.lastModified());
        setHostAppVersionCodeInCache();
    }

    /**
     * Returns null instead of throwing, so callers treat an unreadable asset the same as an absent
     * one.
     */
    private InputStream openAssetApk() {
        try {
            return mContext.getResources().getAssets().open(
                    PluginManagerUtils.getAssetApkName(mPluginName));
        } catch (Exception e) {
            Logger.e(TAG, "Open FD of asset apk exception", e);
        }
        return null;
    }

    private boolean isPluginApkContentModified() {
        // Starts as true, so a missing asset, a missing copy or a failed comparison all count as
        // modified and lead to a fresh copy attempt.
        boolean modified = true;
        InputStream assetApk = openAssetApk();
        InputStream pluginApk = null;
        if (assetApk != null && FileUtils.isFileExists(mPluginFile)) {
            try {
                pluginApk = new FileInputStream(mPluginFile);
                modified = !IoUtils.contentEquals(assetApk, pluginApk);
            } catch (Exception e) {
                Logger.e(TAG, "Compare contents between asset file and copied file exception", e);
            } finally {
                IoUtils.closeQuietly(assetApk);
                IoUtils.closeQuietly(pluginApk);
            }
            return modified;
        }
        // Closes the asset stream in the case where the copy was missing and no comparison ran.
        if (assetApk != null) {
            IoUtils.closeQuietly(assetApk);
        }
        return modified;
    }
}
