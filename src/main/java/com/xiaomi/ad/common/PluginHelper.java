/*
 * Loads one plugin through the plugin manager, either on a pool thread from asyncLoadPlugin or
 * inline from any of the Blocked methods, and keeps it once loading succeeds. Every load runs
 * through syncLoadPlugin under a lock on the singleton, so only one load runs at a time. After a
 * success, a config proxy is built from the plugin's class loader and given the debug, staging,
 * key-pair and version settings. A listener set by asyncLoadPlugin is told of success or failure
 * on the thread that called it. The other proxies are built on demand from the same class loader.
 */
package com.xiaomi.ad.common;

import android.os.Handler;

import com.miui.zeus.log.Logger;
import com.miui.zeus.pm.manager.IPlugin;
import com.miui.zeus.pm.manager.PluginFactory;
import com.miui.zeus.utils.GlobalHolder;
import com.miui.zeus.utils.ThreadUtils;
import com.miui.zeus.utils.device.DeviceInfo;
import com.miui.zeus.utils.task.NamedTask;
import com.xiaomi.ad.api.IPluginActivityProxy;
import com.xiaomi.ad.api.IPluginLoadListener;
import com.xiaomi.ad.api.IPluginMimoNativeAd;
import com.xiaomi.ad.api.IPluginMimoPluginConfig;

public final class PluginHelper {
    private static final String TAG = "PluginHelper";
    /**
     * Volatile for the double-checked creation in getInstance, and also the object syncLoadPlugin
     * locks on.
     */
    private static volatile PluginHelper sInstance;

    /**
     * Set to true only after a successful load and never reset, so it stops every later load
     * attempt.
     */
    private volatile boolean mLoadSucceeded;
    private volatile IPlugin mPlugin;

    /**
     * Set only by asyncLoadPlugin; while it is null, load results are not reported.
     */
    private Handler mHandler;
    private IPluginLoadListener mPluginLoadListener;
    /**
     * Null until a successful load builds it, and null again if building fails; each setter below
     * does nothing while it is null.
     */
    private IPluginMimoPluginConfig mPluginConfigProxy;

    private PluginHelper() {
    }

    /**
     * The null check outside the lock skips locking once the instance exists, and the check inside
     * it stops two threads that both saw null from each creating one.
     */
    public static PluginHelper getInstance() {
        if (sInstance == null) {
            synchronized (PluginHelper.class) {
                if (sInstance == null) {
                    sInstance = new PluginHelper();
                }
            }
        }
        return sInstance;
    }

    public void asyncLoadPlugin(IPluginLoadListener listener) {
        // A Handler made this way is bound to the calling thread's Looper, so this must be called
        // on a thread that has one, and the listener callbacks run there.
        mHandler = new Handler();
        mPluginLoadListener = listener;

        ThreadUtils.CACHED_POOL.execute(new NamedTask(TAG, "asyncLoadPlugin exception") {
            @Override
            protected void execute() throws Exception {
                syncLoadPlugin();
            }
        });
    }

    private void syncLoadPlugin() {
        DeviceInfo.checkNotMainThread();

        // sInstance is never null here, because the private constructor is called only from
        // getInstance, which stores the result. The lock is reentrant, which initPlugin depends
        // on.
        synchronized (PluginHelper.sInstance) {
            // After a success this skips the load and sends no callback. After a failure, the next
            // call tries again and reports failure again if it fails.
            if (!mLoadSucceeded) {
                IPlugin plugin = null;
                try {
                    plugin = PluginFactory.getPluginManager().loadPluginBlocked(MimoSdkConfig.getPlugUpdateInfo());
                } catch (Exception e) {
                    Logger.error(TAG, "loadPluginBlocked exception", e);
                }

                if (plugin != null) {
                    Logger.info(TAG, "Load plugin succeeded");
                    // Both fields are set before initPlugin because it goes back into
                    // syncLoadPlugin through getPluginClassLoaderBlocked; with the flag already
                    // true, that nested call returns the stored plugin instead of loading a second
                    // time.
                    mLoadSucceeded = true;
                    mPlugin = plugin;
                    initPlugin();
                    notifyLoadSuccess();
                } else {
                    Logger.error(TAG, "Load plugin failed!");
                    notifyLoadFailed();
                }
            }
        }
    }

    public boolean isLoadSucceeded() {
        return mLoadSucceeded;
    }

    private void notifyLoadSuccess() {
        // A blocking load before asyncLoadPlugin has no listener to tell.
        if (mHandler == null) {
            return;
        }
        // The runnable reads mPluginLoadListener when it runs, so if asyncLoadPlugin is called
        // again first, the newer listener gets the callback.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPluginLoadListener != null) {
                    mPluginLoadListener.onPluginLoadSuccess();
                }
            }
        });
    }

    private void notifyLoadFailed() {
        // A blocking load before asyncLoadPlugin has no listener to tell.
        if (mHandler == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPluginLoadListener != null) {
                    mPluginLoadListener.onPluginLoadFailed();
                }
            }
        });
    }

    /**
     * Loads the plugin if needed and returns it, or null when loading has failed.
     */
    private IPlugin getPluginBlocked() {
        syncLoadPlugin();
        return mPlugin;
    }

    /**
     * Returns null when there is no class loader or when Joiner.join throws, so callers must
     * handle null.
     */
    public IPluginActivityProxy createMimoPluginActivityProxyBlocked() {
        ClassLoader pluginClassLoader = getPluginClassLoaderBlocked();
        if (pluginClassLoader == null) {
            return null;
        }
        try {
            return IPluginActivityProxy.Joiner.join(pluginClassLoader);
        } catch (Exception e) {
            Logger.error(TAG, "createMimoPluginActivityProxyBlocked exception", e);
            return null;
        }
    }

    public IPluginMimoNativeAd createPluginMimoNativeAdProxyBlocked() {
        ClassLoader pluginClassLoader = getPluginClassLoaderBlocked();
        if (pluginClassLoader == null) {
            return null;
        }
        try {
            return IPluginMimoNativeAd.Joiner.join(pluginClassLoader);
        } catch (Exception e) {
            Logger.error(TAG, "createPluginMimoNativeAdProxyBlocked exception", e);
            return null;
        }
    }

    /**
     * Before a successful load this does nothing and the value is not kept; initPlugin later
     * pushes the GlobalHolder values instead.
     */
    public void setPluginDebugOn(boolean debugOn) {
        if (mPluginConfigProxy == null) {
            return;
        }
        try {
            Logger.info(TAG, "Debug " + debugOn);
            mPluginConfigProxy.setDebugOn(debugOn);
        } catch (Exception e) {
            Logger.error(TAG, "setPluginDebugOn exception", e);
        }
    }

    public void setPluginStagingOn(boolean stagingOn) {
        if (mPluginConfigProxy == null) {
            return;
        }
        try {
            Logger.info(TAG, "Staging " + stagingOn);
            mPluginConfigProxy.setStagingOn(stagingOn);
        } catch (Exception e) {
            Logger.error(TAG, "setPluginStagingOn exception", e);
        }
    }

    /**
     * Returns null both when the load fails and when getClassLoader throws.
     */
    public ClassLoader getPluginClassLoaderBlocked() {
        IPlugin plugin = getPluginBlocked();
        try {
            return plugin != null ? plugin.getClassLoader() : null;
        } catch (Exception e) {
            Logger.error(TAG, "getPluginClassLoaderBlocked exception", e);
        }
        return null;
    }

    private IPluginMimoPluginConfig createPluginMimoPluginConfigProxy() {
        final ClassLoader pluginClassLoader = getPluginClassLoaderBlocked();
        if (pluginClassLoader == null) {
            return null;
        }

        try {
            return IPluginMimoPluginConfig.Joiner.join(pluginClassLoader);
        } catch (Exception e) {
            Logger.error(TAG, "createPluginMimoPluginConfigProxy exception", e);
            return null;
        }
    }

    /**
     * The proxy must be built first, since each setter after it returns at once while it is null.
     * A failed build therefore skips every setting here.
     */
    private void initPlugin() {
        mPluginConfigProxy = createPluginMimoPluginConfigProxy();
        setPluginDebugOn(GlobalHolder.isDebugOn());
        setPluginStagingOn(GlobalHolder.isStagingOn());
        setValidatePair();
        setVersion(mPlugin.getVersion().toString());
        setSdkVersion(MimoSdkConfig.getCurrentVersionString());
    }

    private void setValidatePair() {
        if (mPluginConfigProxy == null) {
            return;
        }
        try {
            // The app token is a secret and is kept out of the log.
            Logger.info(TAG, "VP: " + MimoSdkConfig.getAppKey());
            mPluginConfigProxy.setValidatePair(MimoSdkConfig.getAppKey(), MimoSdkConfig.getAppToken());
        } catch (Exception e) {
            Logger.error(TAG, "setValidatePair exception", e);
        }
    }

    private void setVersion(String versionStr) {
        if (mPluginConfigProxy == null) {
            return;
        }
        try {
            Logger.info(TAG, "setVersion:" + versionStr);
            mPluginConfigProxy.setVersion(versionStr);
        } catch (Exception e) {
            Logger.error(TAG, "setVersionCode exception", e);
        }
    }

    private void setSdkVersion(String sdkVersionStr) {
        if (mPluginConfigProxy == null) {
            return;
        }
        try {
            Logger.info(TAG, "setSdkVersion:" + sdkVersionStr);
            mPluginConfigProxy.setSdkVersion(sdkVersionStr);
        } catch (Exception e) {
            Logger.error(TAG, "setSdkVersion exception", e);
        }
    }
}
