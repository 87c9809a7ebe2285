package com.miui.mimo.plugin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.xiaomi.ad.api.IPluginBitmapCreator;
import com.xiaomi.ad.api.IPluginMimoNativeAd;
import com.xiaomi.ad.api.IPluginMimoNativeAdListener;

/**
 * Stand-in for the ad plugin (the ad service, which is not rebuilt here): the joiner for
 * IPluginMimoNativeAd. Each load computes its ads from the request JSON ({@link AdBatch}) and
 * reports the result to the listener given to init after load has returned, on the main looper:
 * onAdLoadSucceeded(n, uuid), or onAdLoadFailed for a request it cannot serve. getView gives a new
 * plain view per call; the views report impression, clicks and close as AdBatch describes.
 */
public class PluginNativeAd implements IPluginMimoNativeAd {
    private static final String TAG = "PluginNativeAd";

    /**
     * How many more ads a rotating banner may swap in for an upId.
     */
    private static final int MAX_CIRCULATION = 3;

    /**
     * Milliseconds between two swaps of a rotating banner.
     */
    private static final long GLOBAL_REFRESH_INTERVAL = 5 * 1000L;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private volatile String mTagId;
    private volatile String mConfigKey;
    private volatile IPluginMimoNativeAdListener mListener;
    private volatile AdBatch mBatch;
    private volatile boolean mDestroyed;

    public PluginNativeAd() {
    }

    /**
     * The SDK passes its tag id (the upId) as appId and its config key as posId.
     *
     * @return the tag id this ad serves
     */
    @Override
    public String init(String appId, String posId, IPluginMimoNativeAdListener listener) {
        mTagId = appId;
        mConfigKey = posId;
        mListener = listener;
        return mTagId;
    }

    @Override
    public void load(String request) {
        final IPluginMimoNativeAdListener listener = mListener;
        final AdBatch batch = AdBatch.serve(request, listener);
        AdBatch previous = mBatch;
        mBatch = batch;
        if (previous != null) {
            previous.release();
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed) {
                    return;
                }
                if (batch != null) {
                    batch.notifyLoaded();
                } else {
                    notifyLoadFailed(listener);
                }
            }
        });
    }

    /**
     * A new parentless view for the ad at index, or null when there is no such ad. The view to
     * convert and the bitmap creator are not used: the views hold no images and the SDK hands its
     * own container as the view to convert.
     */
    @Override
    public View getView(View view, int index, IPluginBitmapCreator bitmapCreator) {
        final AdBatch batch = mBatch;
        Context context = PluginLauncher.getContext();
        if (batch == null || context == null || index < 0 || index >= batch.getCount()) {
            return null;
        }
        return batch.newView(context, index, new Runnable() {
            @Override
            public void run() {
                batch.notifyClosed();
            }
        }, true);
    }

    @Override
    public int getCirculationMaxTime(String upId) {
        return TextUtils.isEmpty(upId) ? 0 : MAX_CIRCULATION;
    }

    @Override
    public long getGlobalRefreshInterval() {
        return GLOBAL_REFRESH_INTERVAL;
    }

    @Override
    public void recycleResourceForSliderAd(int adIndex) {
        AdBatch batch = mBatch;
        if (batch != null) {
            batch.recycleViews(adIndex);
        }
    }

    /**
     * Releases the loaded ads; nothing more is reported to the listener, not even a result still
     * on its way.
     */
    @Override
    public void destroy() {
        mDestroyed = true;
        mListener = null;
        AdBatch batch = mBatch;
        mBatch = null;
        if (batch != null) {
            batch.release();
        }
    }

    /**
     * The config key the SDK passed to init.
     */
    public String getConfigKey() {
        return mConfigKey;
    }

    private static void notifyLoadFailed(IPluginMimoNativeAdListener listener) {
        if (listener == null) {
            return;
        }
        try {
            listener.onAdLoadFailed();
        } catch (Exception e) {
            Log.w(TAG, "onAdLoadFailed exception", e);
        }
    }
}
