/*
 * Wraps a plugin-provided native ad for one tag id and config key. load() takes effect once per
 * instance: it hands a task to the cached thread pool, which blocks until the plugin proxy exists,
 * initialises it with a listener wrapper around the caller's listener, and issues the request,
 * reporting any failure through onAdLoadFailed. After that setup, getView() and getViewAsync()
 * turn the proxy's view into a SliderContainer and record it, so that destroy() can recycle each
 * one along with the proxy. getCirculationMaxTime() and getGlobalRefreshInterval() fall back to 0
 * and 30 seconds when there is no proxy or it throws.
 */
package com.miui.zeus.mimo.sdk.ad;

import android.text.TextUtils;
import android.view.View;

import com.miui.zeus.log.Logger;
import com.miui.zeus.mimo.sdk.api.IAdViewGenerateListener;
import com.miui.zeus.mimo.sdk.api.IMimoNativeAd;
import com.miui.zeus.mimo.sdk.api.IMimoNativeAdListener;
import com.miui.zeus.mimo.sdk.banner.SliderContainer;
import com.miui.zeus.mimo.sdk.listener.MimoNativeAdListenerWrapper;
import com.miui.zeus.utils.ThreadUtils;
import com.miui.zeus.utils.TimeUtils;
import com.miui.zeus.utils.task.NamedTask;
import com.xiaomi.ad.api.IPluginMimoNativeAd;
import com.xiaomi.ad.common.PluginHelper;
import com.xiaomi.ad.common.api.AdRequest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class MimoNativeAd implements IMimoNativeAd {

    private static final String TAG = "MimoNativeAd";

    private IMimoNativeAdListener mAdListener;

    /**
     * Null until the pool task builds it, and null again after destroy(). The two refresh getters
     * check it before use.
     */
    private IPluginMimoNativeAd mPluginMimoNativeAdProxy;

    /**
     * Set by the first load() that finds the plugin ready and never cleared, so later load() calls
     * on this instance do nothing. ensureLoaded() reads it.
     */
    private boolean mStartLoading;

    private String mTagId;

    private String mConfigKey;

    private List<SliderContainer> sliderContainers;

    /**
     * Set on the pool thread only after the proxy's init() and load() both return without
     * throwing. The view methods require it.
     */
    private boolean mLoadedPluginSucceeded;

    /**
     * Rejects an empty tag id or config key and a null listener. No plugin work happens until
     * load().
     */
    MimoNativeAd(String tagId, String configKey, IMimoNativeAdListener adListener) throws Exception {
        super();

        if (TextUtils.isEmpty(tagId)) {
            throw new IllegalArgumentException("TagId can't be null!");
        }

        if (TextUtils.isEmpty(configKey)) {
            throw new IllegalArgumentException("ConfigKey can't be null!");
        }

        if (adListener == null) {
            throw new IllegalArgumentException("ChameleonNativeAdListener can't be null!");
        }
        // Pool threads add to it while destroy() may walk it.
        sliderContainers = new CopyOnWriteArrayList<>();
        this.mTagId = tagId;
        this.mConfigKey = configKey;
        this.mAdListener = adListener;
    }

    private IPluginMimoNativeAd createPluginChameleonNativeAdProxyBlocked() {
        return PluginHelper.getInstance()
                .createPluginMimoNativeAdProxyBlocked();
    }

    @Override
    public synchronized void load(final AdRequest request) {
        try {
            if (!PluginHelper.getInstance().isLoadSucceeded()) {
                Logger.d(TAG, "Plugin hasn't been ready, please wait");
                return;
            }
            if (!mStartLoading) {
                mStartLoading = true;

                Logger.d(TAG, "MimoNativeAd load in");
                ThreadUtils.CACHED_POOL.execute(new NamedTask(TAG,
                        "Load exception") {

                    @Override
                    protected void execute() throws Exception {
                        try {
                            Logger.d(TAG, "execute in");
                            // The blocking creation ties up the pool thread, not the caller. A
                            // null proxy is reported as a failed load.
                            mPluginMimoNativeAdProxy = createPluginChameleonNativeAdProxyBlocked();
                            Logger.d(TAG, "proxy build");
                            if (mPluginMimoNativeAdProxy == null) {
                                Logger.e(TAG, "Load plugin failed!");
                                mAdListener.onAdLoadFailed(MimoNativeAd.this);
                                return;
                            }

                            Logger.d(TAG, "Load");
                            mPluginMimoNativeAdProxy.init(mTagId, mConfigKey,
                                    new MimoNativeAdListenerWrapper(mAdListener, MimoNativeAd.this));
                            Logger.d(TAG, "init");
                            mPluginMimoNativeAdProxy.load(request.toString());
                            // Marks only that the request was issued; whether an ad actually
                            // arrives is reported through the listener.
                            mLoadedPluginSucceeded = true;
                        } catch (Exception e) {
                            Logger.e(TAG, "Load exception", e);
                            // An exception from creation, init() or load() is reported as a load
                            // failure, and mLoadedPluginSucceeded stays false.
                            mAdListener.onAdLoadFailed(MimoNativeAd.this);
                        }
                    }
                });
            }

        } catch (Exception e) {
            Logger.e(TAG, "Load ad exception", e);
        }
    }

    @Override
    public View getView(View view, int index) {
        ensureLoaded("getView");

        try {
            View sliderView = mPluginMimoNativeAdProxy.getView(view, index, null);
            if (sliderView == null) {
                Logger.e(TAG, "Can not create view");
                return null;
            }
            SliderContainer sliderContainer = new SliderContainer(mTagId, mConfigKey, sliderView, mAdListener, this);
            sliderContainers.add(sliderContainer);
            return sliderContainer;
        } catch (Exception e) {
            Logger.e(TAG, "Get view exception", e);
            return null;
        }
    }

    @Override
    public void getViewAsync(final View view, final int index,
            final IAdViewGenerateListener adViewGenerateListener) {
        if (adViewGenerateListener == null) {
            throw new IllegalArgumentException("AdViewGenerateListener can't be null!");
        }

        ensureLoaded("getViewAsync");

        ThreadUtils.CACHED_POOL.execute(new NamedTask(TAG, "Generate ad view async exception") {

            @Override
            protected void execute() throws Exception {
                final View adView = getView(view, index);
                ensureRunOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        if (adViewGenerateListener != null) {
                            adViewGenerateListener.onViewGenerated(MimoNativeAd.this, adView);
                        }
                    }
                });
            }
        });
    }

    @Override
    public String getTagId() {
        return mTagId;
    }

    @Override
    public void destroy() {
        try {
            mTagId = null;
            Logger.d(TAG, "some one called destroy");
            if (mPluginMimoNativeAdProxy != null) {
                mPluginMimoNativeAdProxy.destroy();
                mPluginMimoNativeAdProxy = null;
            }
            for (SliderContainer sliderContainer : sliderContainers) {
                sliderContainer.recycle();
            }
        } catch (Exception e) {
            Logger.e(TAG, "Destroy exception", e);
        }
    }

    @Override
    public int getCirculationMaxTime(String tagId) {
        try {
            if (mPluginMimoNativeAdProxy == null) {
                return 0;
            }
            return mPluginMimoNativeAdProxy.getCirculationMaxTime(tagId);
        } catch (Exception e) {
            Logger.e(TAG, "getCirculationMaxTime exception:", e);
        }
        return 0;
    }

    @Override
    public long getGlobalRefreshInterval() {
        try {
            if (mPluginMimoNativeAdProxy == null) {
                return 30L * TimeUtils.MILLIS_PER_SECOND;
            }
            return mPluginMimoNativeAdProxy.getGlobalRefreshInterval();
        } catch (Exception e) {
            Logger.e(TAG, "getGlobalRefreshInterval exception:", e);
        }
        return 30L * TimeUtils.MILLIS_PER_SECOND;
    }

    /**
     * The two checks give different messages. The first is for a call before load(). The second is
     * for a call after load() began but before the pool task finished plugin setup, or after that
     * setup failed; for example, getView() called right after load() can hit it, because setup
     * runs on another thread.
     */
    private void ensureLoaded(String operation) {
        if (!mStartLoading) {
            throw new IllegalStateException("Invoke load before " + operation);
        }
        if (!mLoadedPluginSucceeded) {
            throw new IllegalStateException("Don't invoke " + operation + " before load plugin succeeded");
        }
    }

    /**
     * Used by getViewAsync() so that the listener callback runs on the main thread and not on the
     * pool.
     */
    private void ensureRunOnMainThread(Runnable runnable) {
        ThreadUtils.runOnMainThread(runnable);
    }
}
