/*
 * Shows one template ad inside a container supplied by the caller, and passes the ad's lifecycle
 * events on to a MimoAdListener. loadAndShow first clears any earlier ad through recycle, then
 * creates a MimoNativeAd with an inner listener and requests one ad. When the load succeeds, that
 * listener takes the first slot's view and adds it to the container. The container, the native ad
 * and the caller's listener are state shared by loadAndShow, the inner callbacks and recycle,
 * which destroys the ad and empties the container. The remaining IAdWorker methods have empty
 * bodies or return fixed values.
 */
package com.miui.zeus.mimo.sdk.ad;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.miui.zeus.log.Logger;
import com.miui.zeus.mimo.sdk.api.IMimoNativeAd;
import com.miui.zeus.mimo.sdk.api.IMimoNativeAdListener;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.xiaomi.ad.common.PluginHelper;
import com.xiaomi.ad.common.api.AdRequest;

public class TemplateAd implements IAdWorker {
    private static final String TAG = "TemplateAd";

    private IMimoNativeAd mMimoNativeAd;
    private ViewGroup mViewGroup;
    private View mAdView;

    private MimoAdListener mMimoAdListener;

    /**
     * Both arguments are checked here, so the later callbacks can use mViewGroup and
     * mMimoAdListener without null checks.
     */
    TemplateAd(ViewGroup container, MimoAdListener listener) throws IllegalArgumentException {
        if (container == null) {
            throw new IllegalArgumentException("Illegal Argument : container is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("Illegal Argument : listener is null");
        }
        mViewGroup = container;
        mMimoAdListener = listener;
    }

    @Override
    public void load(String upId) throws Exception {
    }

    @Override
    public void loadAndShow(String upId) throws Exception {
        // A plugin that has not loaded and an empty upId are thrown to the caller, while failures
        // after this point are only logged by the catch below.
        if (!PluginHelper.getInstance().isLoadSucceeded()) {
            throw new InterruptedException("Plugin hasn't been ready, please wait");
        }
        if (TextUtils.isEmpty(upId)) {
            throw new IllegalArgumentException("Illegal Argument : upId is empty");
        }
        try {
            // Destroys the ad from any earlier call and removes its views before the new ad is
            // created, so the container only holds views added for this request.
            recycle();
            IMimoNativeAdListener adlistener = new IMimoNativeAdListener() {
                @Override
                public void onAdLoadFailed(IMimoNativeAd nativeAd) {
                    Logger.debug(TAG, "onAdLoadFailed");
                    mMimoAdListener.onAdFailed("Ad load failed");
                }

                @Override
                public void onAdLoadSucceeded(IMimoNativeAd nativeAd, int size, String extra) {
                    Logger.debug(TAG, "onAdLoadSucceeded");
                    // A reported size of zero or less is logged and ignored, so no view is added
                    // and onAdLoaded is not called.
                    if (size <= 0) {
                        Logger.error(TAG, "Load success with size 0 ??");
                        return;
                    }
                    // Reads slot 0 of the stored ad without a view to reuse; a null view is
                    // skipped, but onAdLoaded(size) is still reported.
                    mAdView = mMimoNativeAd.getView(null, 0);
                    if (mAdView != null) {
                        mViewGroup.addView(mAdView);
                    }
                    mMimoAdListener.onAdLoaded(size);
                }

                @Override
                public void onAdImpressed(IMimoNativeAd nativeAd) {
                    mMimoAdListener.onAdPresent();
                }

                @Override
                public void onAdClicked(IMimoNativeAd nativeAd) {
                    mMimoAdListener.onAdClick();
                }

                @Override
                public void onAdClosed(IMimoNativeAd nativeAd) {
                    mMimoAdListener.onAdDismissed();
                    try {
                        // The caller hears of the dismissal before the ad and the container are
                        // cleared; any error from recycle is dropped.
                        recycle();
                    } catch (Exception e) {
                        // nothing to do
                    }
                }

                @Override
                public void onOtherEvent(int eventType) {
                }

                @Override
                public void onStimulateSuccess(IMimoNativeAd ad) {

                }
            };
            mMimoNativeAd = new MimoNativeAd(upId, "mimosdk_adfeedback", adlistener);
            // Asks for exactly one ad for this upId.
            mMimoNativeAd.load(buildRequest(upId, 1));
        } catch (Exception e) {
            Logger.error(TAG, "show exception:", e);
        }
    }

    @Override
    public void show() throws Exception {

    }

    @Override
    public boolean isReady() throws Exception {
        return false;
    }

    @Override
    public void recycle() throws Exception {
        // Setting the field to null makes a second call skip destroy, while the container is
        // emptied on every call.
        if (mMimoNativeAd != null) {
            mMimoNativeAd.destroy();
            mMimoNativeAd = null;
        }
        if (mViewGroup != null) {
            mViewGroup.removeAllViews();
        }
    }

    @Override
    public void load(String upId, int adCount) throws Exception {

    }

    @Override
    public void show(int index) throws Exception {

    }

    @Override
    public View updateAdView(View view, int index) throws Exception {
        return null;
    }

    /**
     * Only upId and adCount are set on the request.
     */
    private AdRequest buildRequest(String upId, int adCount) {
        AdRequest adRequest = new AdRequest();
        adRequest.upId = upId;
        adRequest.adCount = adCount;
        return adRequest;
    }
}
