/*
 * Shows a splash ad in a container that is filled, faded in and later faded out on the main
 * thread. loadAndShow resets the per-request flags, makes the container visible, posts creation
 * and loading of the native ad to the main handler, and arms a 2-second request timeout. If the ad
 * arrives before the timeout, showSplash adds its view, cancels that timeout and arms a 5-second
 * display limit. A failure, a click, a close, the timeout or the display limit each end in
 * dismissSplash, which cancels both guards and fades the container out. The two guard runnables
 * and the mIsTimeout and mIsClicked flags are the state that links these paths.
 */
package com.miui.zeus.mimo.sdk.ad;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.miui.zeus.log.Logger;
import com.miui.zeus.mimo.sdk.api.IMimoNativeAd;
import com.miui.zeus.mimo.sdk.api.IMimoNativeAdListener;
import com.miui.zeus.mimo.sdk.banner.SliderContainer;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.miui.zeus.utils.GlobalHolder;
import com.miui.zeus.utils.TimeUtils;
import com.miui.zeus.utils.task.NamedTask;
import com.xiaomi.ad.common.PluginHelper;
import com.xiaomi.ad.common.api.AdRequest;
import com.xiaomi.ad.common.pojo.AdError;

class SplashAd implements IAdWorker {
    private static final String TAG = "SplashAd";
    /**
     * 2 * 1000 = 2000 ms is the time allowed for the ad to load before the request guard fires.
     * The 5000 ms below is how long a shown splash stays before the splash guard dismisses it.
     */
    private static final int DEFAULT_SPLASH_REQUEST_TIME_OUT = 2 * TimeUtils.MILLIS_PER_SECOND;
    private static final int DEFAULT_SPLASH_DISMISS_TIME_OUT = 5 * TimeUtils.MILLIS_PER_SECOND;
    /**
     * 1000 / 4 = 250 ms for both fade-in and fade-out.
     */
    private static final int DEFAULT_SPLASH_TRANSFORM_TIME = TimeUtils.MILLIS_PER_SECOND / 4;

    private IMimoNativeAd mMimoNativeAd;
    private ViewGroup mContainer;
    private MimoAdListener mSplashAdListener;
    private Context mContext;
    /**
     * Only the request time guard sets this. Once it is true, a late onAdLoadSucceeded no longer
     * shows a view.
     */
    private boolean mIsTimeout;
    /**
     * Ensures that only the first click reports onAdClick and starts a dismiss.
     */
    private boolean mIsClicked;
    /**
     * Holds the view most recently built from the loaded ad; dismissSplash uses it to pause that
     * view's refresh.
     */
    private View mCurrentView;

    SplashAd(Context context, ViewGroup container, MimoAdListener listener)
            throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException("Illegal Argument : context is null");
        }
        if (container == null) {
            throw new IllegalArgumentException("Illegal Argument : container is null");
        }

        if (listener == null) {
            throw new IllegalArgumentException("Illegal Argument : listener is null");
        }

        this.mContext = context;
        this.mContainer = container;
        this.mSplashAdListener = listener;
    }

    @Override
    public void loadAndShow(final String upId) throws Exception {
        if (!PluginHelper.getInstance().isLoadSucceeded()) {
            throw new InterruptedException("Plugin hasn't been ready, please wait");
        }

        if (TextUtils.isEmpty(upId)) {
            throw new IllegalArgumentException("Illegal Argument : upId is empty");
        }
        // Calling loadAndShow again discards the earlier ad instead of keeping two alive.
        if(mMimoNativeAd!=null){
            mMimoNativeAd.destroy();
            mMimoNativeAd=null;
        }
        // A new request starts clear of the last one's timeout, click and hidden container.
        mIsTimeout = false;
        mIsClicked = false;
        mContainer.setVisibility(View.VISIBLE);
        // The container is made visible with a white background before any ad view exists, so it
        // stays visible and white while the request runs.
        mContainer.setBackgroundColor(Color.WHITE);
        final IMimoNativeAdListener listener = new IMimoNativeAdListener() {
            @Override
            public void onStimulateSuccess(IMimoNativeAd ad) {
            }
            @Override
            public void onAdLoadFailed(IMimoNativeAd ad) {
                Logger.debug(TAG, "onAdLoadFailed in");
                mSplashAdListener.onAdFailed(AdError.ERROR_NO_AD.name());
                // A delay of 0 starts the fade-out on the next pass of the main-thread queue.
                dismissSplash(0);
            }

            @Override
            public void onAdLoadSucceeded(IMimoNativeAd ad, int size, String uuid) {
                Logger.debug(TAG, "Ad load success at upId:" + ad.getTagId());
                if (size <= 0) {
                    Logger.error(TAG, "Load success with size 0 ??");
                    return;
                }

                // After a timeout the result is dropped. The listener has already received the
                // timeout failure, and the container is already fading out.
                if (!mIsTimeout) {
                    long startTimeGetView = System.currentTimeMillis();
                    // Index 0 with no old view builds a fresh view for the single requested ad.
                    mCurrentView = ad.getView(null, 0);
                    Logger.debug(TAG, "creating view spends " + (System.currentTimeMillis()
                            - startTimeGetView) + " ms. tagId is " + ad.getTagId());
                    if (mCurrentView != null) {
                        showSplash(mCurrentView);
                    } else {
                        // A null view is reported as a view-creation failure, and the splash is
                        // dismissed right away.
                        mSplashAdListener.onAdFailed(AdError.ERROR_CREATE_VIEW.name());
                        dismissSplash(0);
                    }
                }
            }
            @Override
            public void onAdImpressed(IMimoNativeAd ad) {
                mSplashAdListener.onAdPresent();
            }
            @Override
            public void onAdClicked(IMimoNativeAd ad) {
                if (mIsClicked) {
                    return;
                }
                mIsClicked = true;
                mSplashAdListener.onAdClick();
                // dismissSplash cancels both guards immediately, so no timeout or display-limit
                // dismissal follows the click; only the fade waits 100 ms.
                dismissSplash(100);
            }

            @Override
            public void onAdClosed(IMimoNativeAd ad) {
                // Closing reports the dismissal and starts the fade at once, cancelling any guard
                // still pending.
                mSplashAdListener.onAdDismissed();
                dismissSplash(0);
            }
            @Override
            public void onOtherEvent(int eventCode) {
            }
        };

        // Creating and loading the native ad is posted to the main handler, so it runs after
        // loadAndShow returns. The request timeout is armed straight away, so it counts from this
        // call, not from when the load starts.
        GlobalHolder.getMainHandler().post(new NamedTask("", "") {
            @Override
            protected void execute() throws Exception {
                Logger.debug(TAG, "SplashAd execute in");
                mMimoNativeAd = new MimoNativeAd(upId, "mimosdk_adfeedback", listener);
                mMimoNativeAd.load(buildRequest(upId, 1));
            }
        });

        postRequestTimeGuard();
    }

    @Override
    public void load(String upId, int adCount) throws Exception {
        throw new UnsupportedOperationException("Don't support load() operation");
    }

    @Override
    public void show(int index) throws Exception {
        throw new UnsupportedOperationException("Don't support show() operation");
    }

    @Override
    public View updateAdView(View oldView, int index) throws Exception {
        throw new UnsupportedOperationException("Don't support updateAdView() operation");
    }

    @Override
    public void load(String upid) throws Exception {
        throw new UnsupportedOperationException("Don't support load() operation");
    }

    @Override
    public void show() throws Exception {
        throw new UnsupportedOperationException("Don't support show() operation");
    }

    @Override
    public boolean isReady() throws Exception {
        throw new UnsupportedOperationException("Don't support isReady() operation");
    }

    @Override
    public void recycle() throws Exception {
        // After recycle, mContainer is null. A dismiss task still queued checks for this and
        // returns, and both guards are removed so neither fires against the cleared state.
        Logger.debug(TAG, "recycle in");
        if (mMimoNativeAd != null) {
            mMimoNativeAd.destroy();
            mMimoNativeAd = null;
        }
        if (mContainer != null) {
            mContainer.removeAllViews();
            mContainer.setVisibility(View.GONE);
            mContainer = null;
        }
        removeSplashTimeGuard();
        removeRequestTimeGuard();
    }

    private void removeRequestTimeGuard() {
        GlobalHolder.getMainHandler().removeCallbacks(mRequestTimeoutGuard);
    }

    private void postRequestTimeGuard() {
        GlobalHolder.getMainHandler().postDelayed(mRequestTimeoutGuard, DEFAULT_SPLASH_REQUEST_TIME_OUT);
    }

    private void removeSplashTimeGuard() {
        GlobalHolder.getMainHandler().removeCallbacks(mSplashTimeGuard);
    }

    private void postSplashTimeGuard() {
        GlobalHolder.getMainHandler().postDelayed(mSplashTimeGuard, DEFAULT_SPLASH_DISMISS_TIME_OUT);
    }

    /**
     * Cancelling the request guard first stops a timeout from firing after the view is shown. The
     * display limit then counts from the moment the view is added.
     */
    private void showSplash(View view) {
        removeRequestTimeGuard();
        postSplashTimeGuard();

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Clearing first keeps at most one ad view in the container.
        mContainer.removeAllViews();
        mContainer.addView(view, params);

        // Fades from fully transparent to opaque over 250 ms.
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(DEFAULT_SPLASH_TRANSFORM_TIME);
        view.startAnimation(animation);
    }

    /**
     * delayMillis only postpones the fade. Guard removal and pausing the view happen immediately,
     * so no guard can fire during the delay.
     */
    private void dismissSplash(long delayMillis) {
        removeRequestTimeGuard();
        removeSplashTimeGuard();
        if (mCurrentView != null) {
            ((SliderContainer)mCurrentView).pauseRefresh();
        }
        GlobalHolder.getMainHandler().postDelayed(new NamedTask(TAG, "dismissSplash exception:") {
            @Override
            protected void execute() throws Exception {
                // recycle() has already cleared and hidden the container.
                if (mContainer == null) {
                    return;
                }
                AlphaAnimation animation = new AlphaAnimation(1f, 0f);
                animation.setDuration(DEFAULT_SPLASH_TRANSFORM_TIME);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The container may be recycled while the fade runs, which is why it is
                        // checked for null a second time.
                        if (mContainer != null) {
                            mContainer.removeAllViews();
                            // GONE also removes the container from layout, not just from view.
                            mContainer.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                mContainer.startAnimation(animation);
            }
        }, delayMillis);
    }

    /**
     * postRequestTimeGuard posts this, and showSplash, dismissSplash and recycle remove it.
     */
    private Runnable mRequestTimeoutGuard = new NamedTask(TAG, "Request time guard exception:") {
        @Override
        protected void execute() throws Exception {
            // Reports the timeout, then sets mIsTimeout so a later onAdLoadSucceeded of this
            // request is ignored.
            mSplashAdListener.onAdFailed(AdError.valueOf(AdError.ERROR_TIMEOUT.value()).toString());
            mIsTimeout = true;

            dismissSplash(0);
        }
    };

    /**
     * Fires 5 s after showSplash unless a click, close, failure or recycle removes it first.
     */
    private Runnable mSplashTimeGuard = new NamedTask(TAG, "Splash time guard exception:") {
        @Override
        protected void execute() throws Exception {
            mSplashAdListener.onAdDismissed();
            dismissSplash(0);
        }
    };

    /**
     * Sets only the slot id and the count, which is always 1 in this class.
     */
    private AdRequest buildRequest(String upId, int adCount) {
        AdRequest request = new AdRequest();
        request.upId = upId;
        request.adCount = adCount;

        return request;
    }
}
