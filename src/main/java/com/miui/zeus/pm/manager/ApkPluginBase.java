/*
 * Holds the loading and class-loading logic shared by APK plugins, while subclasses decide where
 * the file comes from. loadPluginBlocked runs the subclass's loadPluginBlockedInternal while
 * holding this object's lock, and that method is expected to fill mLauncher and mVersion. After
 * that, getLauncher builds a DexClassLoader over the plugin file on first use, creates the
 * launcher class from it and wraps the object in a proxy that is loaded by the host's class
 * loader. Subclass constructors must set mPluginFile, because the path, file name and cache
 * helpers all read it.
 */
package com.miui.zeus.pm.manager;

import android.content.Context;
import android.text.TextUtils;

import com.miui.zeus.log.Logger;
import com.miui.zeus.pm.interfaces.IPluginLauncher;
import com.miui.zeus.pm.joiner.JoinerFactory;
import com.miui.zeus.utils.GlobalHolder;
import com.miui.zeus.utils.Version;
import com.miui.zeus.utils.device.DeviceInfo;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;

abstract class ApkPluginBase implements IPlugin {

    private static final String TAG = "ApkPluginBase";

    protected final String mPluginName;
    protected final Context mContext;
    protected File mPluginFile;
    protected String mLauncher;
    protected Version mVersion;

    private boolean mLoadSucceeded;
    private ClassLoader mClassLoader;
    private String mPackageName;

    /**
     * This is the way in for callers outside the package, since both concrete plugin classes are
     * package-private.
     */
    public static class Factory {
        public static IPlugin createAssetApkPlugin(String pluginName) {
            return new AssetApkPlugin(pluginName);
        }

        public static IPlugin createDownLoadApkPlugin(String pluginName) {
            return new DownloadApkPlugin(pluginName);
        }
    }

    protected ApkPluginBase(String pluginName) {
        mPluginName = pluginName;
        mContext = GlobalHolder.getContext();
    }

    @Override
    public final void loadPluginBlocked() {
        DeviceInfo.init();
        synchronized (this) {
            try {
                // An exception from the subclass, or from reading the package name, leaves
                // mLoadSucceeded false. mPackageName is only assigned on success, so a failed load
                // leaves it null or at the value from an earlier successful load.
                mLoadSucceeded = loadPluginBlockedInternal();
                if (mLoadSucceeded) {
                    mPackageName = DeviceInfo.getPackageName(mContext, mPluginFile.getAbsolutePath());
                }
            } catch (Exception e) {
                Logger.e(TAG, "Load the plugin by " + getClass().getSimpleName() + " failed.", e);
                mLoadSucceeded = false;
            }
        }
    }

    @Override
    public String getPackageName() {
        return mPackageName;
    }

    @Override
    public final IPluginLauncher getLauncher() {
        try {
            ClassLoader classLoader = getClassLoader();
            if (classLoader == null) {
                Logger.e(getFullTag(), "Can't get ClassLoader");
                return null;
            }
            // mLauncher stays empty until a successful load fills it, so calling this before
            // loadPluginBlocked returns null.
            if (TextUtils.isEmpty(mLauncher)) {
                Logger.e(getFullTag(), "Plugin does not specify Launcher");
                return null;
            }
            Class<?> launcherClazz = classLoader.loadClass(mLauncher);
            // The launcher class needs a no-argument constructor, which may be private because
            // access is forced open below.
            Constructor<?> constructor = launcherClazz.getDeclaredConstructor();
            if (!constructor.isAccessible()) {
                constructor.setAccessible(true);
            }
            Object launcherObject = constructor.newInstance();
            // The launcher object belongs to the plugin's class loader, so it is not cast itself.
            // JoinerFactory loads IPluginLauncher's "$Joiner$Proxy" class through the host's
            // loader and builds it around the object, and the cast is applied to that proxy.
            return (IPluginLauncher) JoinerFactory.newJoinerProxyObject(
                    mContext.getClassLoader(), IPluginLauncher.class, launcherObject);
        } catch (Exception e) {
            Logger.e(getFullTag(), "Get launcher for plugin exception", e);
            return null;
        }
    }

    @Override
    public final Version getVersion() {
        return mVersion;
    }

    @Override
    public final boolean loadSucceeded() {
        return mLoadSucceeded;
    }

    @Override
    public final String getPluginFilePath() {
        return mPluginFile.getAbsolutePath();
    }

    @Override
    public final ClassLoader getClassLoader() {
        // The loader is built once and then reused. Optimized dex goes into the app's private
        // "dex" directory, native libraries are searched in the subclass's so directory, and the
        // parent is the system class loader rather than the host's.
        if (mClassLoader == null) {
            mClassLoader = new DexClassLoader(
                    getPluginFilePath(), mContext.getDir("dex", Context.MODE_PRIVATE).getAbsolutePath(),
                    getPluginSoFileDirFile().getPath(), ClassLoader.getSystemClassLoader());
        }
        return mClassLoader;
    }

    @Override
    public final String toString() {
        return String.format("%s[%s, %s, %s, %s, %s]", getTagPrefix(), mPluginName, mLauncher, mVersion,
                getPluginFilePath(), getPluginSoFileDirFile());
    }

    protected abstract boolean loadPluginBlockedInternal();

    protected abstract String getTagPrefix();

    protected abstract File getPluginSoFileDirFile();

    protected final String getPluginFileName() {
        return mPluginFile.getName();
    }

    /**
     * The private directory is named after mPluginName, and subclasses place both the APK and its
     * so directory inside it.
     */
    protected final File getRootDir() {
        return mContext.getDir(mPluginName, Context.MODE_PRIVATE);
    }

    /**
     * This helper and the cache helpers below key each entry by the plugin file's name.
     */
    protected final void setLauncherInCache(String launcher) {
        PluginManagerUtils.setLauncherInCache(getPluginFileName(), launcher);
    }

    protected final String getLauncherInCache() {
        return PluginManagerUtils.getLauncherInCache(getPluginFileName());
    }

    protected final void setVersionInCache(Version version) {
        PluginManagerUtils.setVersionInCache(getPluginFileName(), version.toString());
    }

    protected final Version getVersionInCache() {
        return new Version(PluginManagerUtils.getVersionInCache(getPluginFileName()));
    }

    protected final void setLastModifiedTimeInCache(long time) {
        PluginManagerUtils.setLastModifiedTimeInCache(getPluginFileName(), time);
    }

    protected final long getLastModifiedTimeInCache() {
        return PluginManagerUtils.getLastModifiedTimeInCache(getPluginFileName());
    }

    /**
     * Unlike the other cache entries, the host version code is stored without a plugin file name.
     */
    protected final void setHostAppVersionCodeInCache() {
        PluginManagerUtils.setHostAppVersionCodeInCache(DeviceInfo.getAppVersionCode(mContext));
    }

    /**
     * For example, the asset subclass gives "AssetPlugin@ApkPluginBase".
     */
    protected final String getFullTag() {
        return getTagPrefix() + "@" + TAG;
    }
}
