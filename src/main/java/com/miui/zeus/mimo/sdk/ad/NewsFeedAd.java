/*
 * Wraps a native ad object for feed placements. load checks that the plugin is ready and that the
 * slot id is not empty. It then creates a MimoNativeAd whose callback forwards load, impression,
 * click and close events to the caller's MimoAdListener. After a load, updateAdView asks that ad
 * for the view at a given index, and recycle destroys the ad and empties the container. show,
 * show(int), loadAndShow and isReady all throw UnsupportedOperationException, so callers use load
 * followed by updateAdView.
 */
package com.miui.zeus.mimo.sdk.ad;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.miui.zeus.log.Logger;
import com.miui.zeus.mimo.sdk.api.IMimoNativeAd;
import com.miui.zeus.mimo.sdk.api.IMimoNativeAdListener;
import com.miui.zeus.mimo.sdk.banner.SliderContainer;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.xiaomi.ad.common.PluginHelper;
import com.xiaomi.ad.common.api.AdRequest;
import com.xiaomi.ad.common.pojo.AdError;

public class NewsFeedAd implements IAdWorker {
    private static final String TAG = "NewsFeedAd";

    private ViewGroup mContainer;
    private IMimoNativeAd mMimoNativeAd;
    private MimoAdListener mListener;
    private View mCurrentView;

    /**
     * The context argument is not stored and only the listener is checked, so a null container is
     * accepted; recycle then simply skips clearing it.
     */
    NewsFeedAd(Context context, ViewGroup container, MimoAdListener listener) throws IllegalArgumentException {
        if (listener == null) {
            throw new IllegalArgumentException("Illegal Argument : listener is null");
        }

        mContainer = container;
        mListener = listener;
    }

    @Override
    public void loadAndShow(String upId) throws Exception {
        throw new UnsupportedOperationException("Don't support loadAndShow() operation");
    }

    @Override
    public void load(String upId, int adCount) throws Exception {
        // Plugin readiness is checked before the id. Calling with an empty id before the plugin
        // has loaded still yields InterruptedException, not IllegalArgumentException.
        if (!PluginHelper.getInstance().isLoadSucceeded()) {
            throw new InterruptedException("Plugin hasn't been ready, please wait");
        }
        if (TextUtils.isEmpty(upId)) {
            throw new IllegalArgumentException("Illegal Argument : upId is empty");
        }
        // Exceptions from creating or starting the native ad are logged and swallowed. The caller
        // sees neither a throw nor onAdFailed for them, because failures reach the listener only
        // through onAdLoadFailed.
        try {
            IMimoNativeAdListener listener = new IMimoNativeAdListener () {
                @Override
                public void onStimulateSuccess(IMimoNativeAd ad) {
                }
                @Override
                public void onAdLoadFailed(IMimoNativeAd ad) {
                    Logger.debug(TAG, "onAdLoadFailed");
                    mListener.onAdFailed(AdError.ERROR_NO_AD.name());
                }
                @Override
                public void onAdLoadSucceeded(IMimoNativeAd ad, int size, String uuid) {
                    Logger.debug(TAG, "onAdLoadSucceeded");
                    // A success reporting zero or a negative size is only logged, so the listener
                    // gets no callback at all in that case.
                    if (size <= 0) {
                        Logger.error(TAG, "Load success with size 0 ??");
                        return;
                    }
                    mListener.onAdLoaded(size);
                }
                @Override
                public void onAdImpressed(IMimoNativeAd ad) {
                    mListener.onAdPresent();
                }
                @Override
                public void onAdClicked(IMimoNativeAd ad) {
                    mListener.onAdClick();
                }

                @Override
                public void onAdClosed(IMimoNativeAd ad) {
                    mListener.onAdDismissed();
                    if (mCurrentView != null) {
                        ((SliderContainer)mCurrentView).pauseRefresh();
                    }
                }
                @Override
                public void onOtherEvent(int eventCode) {
                }
            };

            // The ad created here is the one that updateAdView and recycle act on from now on.
            mMimoNativeAd = new MimoNativeAd(upId, "mimosdk_adfeedback", listener);
            mMimoNativeAd.load(buildRequest(upId, adCount));
        } catch (Exception e) {
            Logger.error(TAG, "load exception:", e);
        }
    }

    @Override
    public void show(int index) throws Exception {
        throw new UnsupportedOperationException("Don't support show() operation");
    }

    @Override
    public View updateAdView(View oldView, int index) throws Exception {
        // Returns null until load has created the native ad, and again after recycle. The index
        // picks one of the adCount ads requested, and oldView is handed straight to getView.
        if (mMimoNativeAd != null) {
            return mMimoNativeAd.getView(oldView, index);
        }
        return null;
    }

    @Override
    public void show() throws Exception {
        throw new UnsupportedOperationException("Don't support show() operation");
    }

    @Override
    public void load(String upid) throws Exception {
        // The single-argument form requests exactly one ad.
        load(upid, 1);
    }

    @Override
    public boolean isReady() throws Exception {
        throw new UnsupportedOperationException("Don't support isReady() operation");
    }

    @Override
    public void recycle() throws Exception {
        // Nulling the field after destroy makes a second recycle a no-op and makes updateAdView
        // return null.
        if (mMimoNativeAd != null) {
            mMimoNativeAd.destroy();
            mMimoNativeAd = null;
        }
        if (mContainer != null) {
            mContainer.removeAllViews();
        }
    }

    /**
     * Only the slot id and count are set; every other AdRequest field keeps its default.
     */
    private AdRequest buildRequest(String upId, int adCount) {
        AdRequest request = new AdRequest();
        request.upId = upId;
        request.adCount = adCount;
        return request;
    }

}
