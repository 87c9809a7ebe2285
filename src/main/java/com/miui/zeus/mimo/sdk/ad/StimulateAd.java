/*
 * Loads a batch of ten native ads for a slot and hands out their views by index. load checks
 * plugin readiness and the slot id, recycles any earlier ad, then creates a MimoNativeAd. Its
 * callback forwards load, impression, click, close and stimulate events to the caller's
 * MimoAdListener. updateAdView delegates to the loaded ad. Apart from load(String), updateAdView
 * and recycle, every IAdWorker entry point throws UnsupportedOperationException.
 */
package com.miui.zeus.mimo.sdk.ad;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.miui.zeus.log.Logger;
import com.miui.zeus.mimo.sdk.api.IMimoNativeAd;
import com.miui.zeus.mimo.sdk.api.IMimoNativeAdListener;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.xiaomi.ad.common.PluginHelper;
import com.xiaomi.ad.common.api.AdRequest;
import com.xiaomi.ad.common.pojo.AdError;

public class StimulateAd implements IAdWorker {
    private static final String TAG = "StimulateAd";
    private IMimoNativeAd mMimoNativeAd;
    private MimoAdListener mListener;

    /**
     * The context is not kept; the only requirement is a non-null listener.
     */
    StimulateAd(Context context, MimoAdListener listener) throws IllegalArgumentException {
        if (listener == null) {
            throw new IllegalArgumentException("Illegal Argument : listener is null");
        }
        mListener = listener;
    }

    @Override
    public void loadAndShow(String upid) throws Exception {
        throw new UnsupportedOperationException("Don't support loadAndShow() operation");
    }
    @Override
    public void load(String upId) throws Exception{
        if (!PluginHelper.getInstance().isLoadSucceeded()) {
            throw new InterruptedException("Plugin hasn't been ready, please wait");
        }

        if (TextUtils.isEmpty(upId)) {
            throw new IllegalArgumentException("Illegal Argument : upId is empty");
        }

        // Each load destroys the previous native ad before creating a new one, so only one is
        // alive at a time.
        recycle();

        // Exceptions during creation or loading are only logged. The listener receives onAdFailed
        // only through onAdLoadFailed.
        try {
            IMimoNativeAdListener listener = new IMimoNativeAdListener () {
                @Override
                public void onStimulateSuccess(IMimoNativeAd ad) {
                    // Of the ad types here, only this one passes onStimulateSuccess on to its
                    // listener; the others leave it empty.
                    mListener.onStimulateSuccess();
                }
                @Override
                public void onAdLoadFailed(IMimoNativeAd ad) {
                    Logger.debug(TAG, "onAdLoadFailed");
                    mListener.onAdFailed(AdError.ERROR_NO_AD.name());
                }
                @Override
                public void onAdLoadSucceeded(IMimoNativeAd ad, int size, String uuid) {
                    Logger.debug(TAG, "onAdLoadSucceeded");
                    // A zero or negative size is logged and returns without any listener callback.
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
                }
                @Override
                public void onOtherEvent(int eventCode) {
                }
            };

            mMimoNativeAd = new MimoNativeAd(upId, "mimosdk_adfeedback", listener);
            // The count is fixed at 10, and updateAdView indices refer to ads within this batch.
            mMimoNativeAd.load(buildRequest(upId, 10));
        } catch (Exception e) {
            Logger.error(TAG, "load exception:", e);
        }
    }
    @Override
    public void show() throws Exception {
        throw new UnsupportedOperationException("Don't support show() operation");
    }
    @Override
    public View updateAdView(View oldView, int index) throws Exception {
        // Valid only after load has created the native ad and before recycle clears it.
        return mMimoNativeAd.getView(oldView, index);
    }

    @Override
    public void show(int index) throws Exception {
        throw new UnsupportedOperationException("Don't support show(index) operation");
    }

    /**
     * The two-argument load is rejected; only the single-argument form, with its fixed count, is
     * supported.
     */
    @Override
    public void load(String upid, int adCount) throws Exception {
        throw new UnsupportedOperationException("Don't support loadAndShow() operation");
    }

    @Override
    public boolean isReady() throws Exception {
        throw new UnsupportedOperationException("Don't support isReady() operation");
    }

    @Override
    public void recycle() throws Exception {
        // Nulling the field makes repeated recycle calls a no-op.
        if (mMimoNativeAd != null) {
            mMimoNativeAd.destroy();
            mMimoNativeAd = null;
        }
    }

    private AdRequest buildRequest(String upId, int size) {
        AdRequest request = new AdRequest();
        request.upId = upId;
        request.adCount = size;

        return request;
    }
}
