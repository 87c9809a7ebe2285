/*
 * Shows a single banner ad inside a caller-supplied container. loadAndShow clears any previous ad,
 * then creates a native ad whose listener adds the loaded view to the container and relays load,
 * impression, click and close events to the MimoAdListener, and requests one ad. Only loadAndShow
 * and recycle work; the other IAdWorker methods throw UnsupportedOperationException. recycle
 * pauses the current banner view, destroys the native ad and empties the container, and it also
 * runs when the ad is closed.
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

class BannerAd implements IAdWorker {
    private static final String TAG = "BannerAd";

    /**
     * Replaced on every loadAndShow. The load callbacks read this field, so it must be assigned
     * before load is called.
     */
    private IMimoNativeAd mMimoNativeAd;

    private ViewGroup mContainer;

    private MimoAdListener mListener;

    /**
     * The last view placed in the container; recycle pauses it.
     */
    private View mCurrentView;

    /**
     * The context argument is not stored. Only container and listener are kept, and both are
     * required.
     */
    BannerAd(Context activity, ViewGroup container, MimoAdListener listener) throws IllegalArgumentException {
        if (container == null) {
            throw new IllegalArgumentException("Illegal Argument : container is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("Illegal Argument : listener is null");
        }
        mContainer = container;
        mListener = listener;
    }

    @Override
    public void load(String upId) throws Exception {
        throw new UnsupportedOperationException("Don't support load() operation");
    }

    @Override
    public void load(String upId, int cnt) throws Exception {
        throw new UnsupportedOperationException("Don't support load() operation");
    }

    @Override
    public void loadAndShow(String upId) throws Exception {
        // Both checks throw to the caller, whereas failures after them are only logged.
        if (!PluginHelper.getInstance().isLoadSucceeded()) {
            throw new InterruptedException("Plugin hasn't been ready, please wait");
        }
        if (TextUtils.isEmpty(upId)) {
            throw new IllegalArgumentException("Illegal Argument : upId is empty");
        }
        try {
            // Clearing first means a second loadAndShow replaces the banner instead of stacking a
            // second view in the container.
            recycle();

            IMimoNativeAdListener nativeListener = new IMimoNativeAdListener() {
                @Override
                public void onAdLoadFailed(IMimoNativeAd ad) {
                    Logger.debug(TAG, "onAdLoadFailed");
                    mListener.onAdFailed("Ad load failed");
                }

                @Override
                public void onAdLoadSucceeded(IMimoNativeAd ad, int cnt, String uuid) {
                    Logger.debug(TAG, "onAdLoadSucceeded");
                    // A success with no ads is logged but not reported, so the listener gets
                    // neither onAdLoaded nor onAdFailed.
                    if (cnt <= 0) {
                        Logger.error(TAG, "Load success with size 0 ??");
                        return;
                    }
                    // Index 0 is the single ad requested below. A null view still reports the load
                    // to the listener.
                    mCurrentView = mMimoNativeAd.getView(null, 0);
                    if (mCurrentView != null){
                        mContainer.addView(mCurrentView);
                    }
                    mListener.onAdLoaded(cnt);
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
                    // Closing also tears the banner down. Any error there is dropped because the
                    // listener has already been told.
                    try {
                        recycle();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onStimulateSuccess(IMimoNativeAd ad) {

                }

                @Override
                public void onOtherEvent(int event) {
                }
            };
            mMimoNativeAd = new MimoNativeAd(upId, "mimosdk_adfeedback", nativeListener);

            // The request asks for exactly one ad under this upId.
            mMimoNativeAd.load(buildRequest(upId, 1));
        } catch (Exception e) {
            // Exceptions while creating or loading are logged only, and the listener is not told
            // of the failure.
            Logger.error(TAG, "show exception:", e);
        }
    }

    @Override
    public boolean isReady() throws Exception {
        throw new UnsupportedOperationException("Don't support isReady() operation");
    }

    @Override
    public void show(int index) throws Exception {
        throw new UnsupportedOperationException("Don't support show() operation");
    }

    @Override
    public void show() throws Exception {
        throw new UnsupportedOperationException("Don't support show() operation");
    }

    @Override
    public void recycle() throws Exception {
        // The current view is treated as a SliderContainer, and its refresh is paused before the
        // ad is destroyed and the container is cleared.
        if (mCurrentView != null){
            ((SliderContainer) mCurrentView).pauseRefresh();
        }
        if (mMimoNativeAd != null) {
            mMimoNativeAd.destroy();
            mMimoNativeAd = null;
        }
        if (mContainer != null) {
            mContainer.removeAllViews();
        }
    }

    /**
     * 具体广告类型对外提供方法，设置广告相关action。本类中无对外提供方法。
     */
    @Override
    public View updateAdView(View view, int index) throws Exception {
        throw new UnsupportedOperationException("Don't support updateAdView() operation");
    }

    private AdRequest buildRequest(String upId, int cnt) {
        AdRequest request = new AdRequest();
        request.upId = upId;
        request.adCount = cnt;
        return request;
    }
}
