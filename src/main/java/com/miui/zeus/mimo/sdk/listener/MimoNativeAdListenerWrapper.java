/*
 * Forwards the plugin side's native ad callbacks to the host's IMimoNativeAdListener, passing each
 * call through ThreadUtils.runOnMainThread and attaching the stored ad so the listener knows which
 * ad the event concerns. The ad and listener are fixed in the constructor, and each forwarding
 * method wraps exactly one listener call in a Runnable. Both deprecated load-success overloads are
 * empty, so only the size-and-uuid variant reaches the listener.
 */
package com.miui.zeus.mimo.sdk.listener;

import com.miui.zeus.mimo.sdk.api.IMimoNativeAd;
import com.miui.zeus.mimo.sdk.api.IMimoNativeAdListener;
import com.miui.zeus.utils.ThreadUtils;
import com.xiaomi.ad.api.IPluginMimoNativeAdListener;

public final class MimoNativeAdListenerWrapper implements IPluginMimoNativeAdListener {
    /**
     * The ad passed back as the first argument of the forwarded calls; onOtherEvent is the only
     * forwarded callback that leaves it out.
     */
    private IMimoNativeAd mAd;
    private IMimoNativeAdListener mListener;

    public MimoNativeAdListenerWrapper(IMimoNativeAdListener nativeAdListener, IMimoNativeAd ad) {
        mAd = ad;
        mListener = nativeAdListener;
    }

    @Override
    public void onAdLoadFailed() throws Exception {
        ensureRunOnMainThread(new Runnable() {
            @Override
            public void run() {
                mListener.onAdLoadFailed(mAd);
            }
        });
    }

    /**
     * Empty, so a success reported through this overload is dropped; the overload that takes size
     * and uuid is the one that forwards.
     */
    @Override
    @Deprecated
    public void onAdLoadSucceeded() throws Exception {
    }

    @Override
    public void onAdImpressed() throws Exception {
        ensureRunOnMainThread(new Runnable() {
            @Override
            public void run() {
                mListener.onAdImpressed(mAd);
            }
        });
    }

    @Override
    public void onAdClicked() throws Exception {
        ensureRunOnMainThread(new Runnable() {
            @Override
            public void run() {
                mListener.onAdClicked(mAd);
            }
        });
    }

    @Override
    public void onAdClosed() throws Exception {
        ensureRunOnMainThread(new Runnable() {
            @Override
            public void run() {
                mListener.onAdClosed(mAd);
            }
        });
    }

    @Override
    public void onOtherEvent(final int eventType) throws Exception {
        ensureRunOnMainThread(new Runnable() {
            @Override
            public void run() {
                mListener.onOtherEvent(eventType);
            }
        });
    }

    @Override
    @Deprecated
    public void onAdLoadSucceeded(final int size) throws Exception {
    }

    /**
     * For example, size 3 with some uuid becomes onAdLoadSucceeded(mAd, 3, uuid) on the listener.
     */
    @Override
    public void onAdLoadSucceeded(final int size, final String uuid) throws Exception {
        ensureRunOnMainThread(new Runnable() {

            @Override
            public void run() {
                mListener.onAdLoadSucceeded(mAd, size, uuid);
            }
        });
    }

    @Override
    public void onnStimulateSuccess() throws Exception {
        ensureRunOnMainThread(new Runnable(){
            @Override
            public void run() {
                mListener.onStimulateSuccess(mAd);
            }
        });
    }

    /**
     * Every forwarded callback passes through here, so the dispatch policy is changed in one
     * place.
     */
    private void ensureRunOnMainThread(Runnable runnable) {
        ThreadUtils.runOnMainThread(runnable);
    }
}
