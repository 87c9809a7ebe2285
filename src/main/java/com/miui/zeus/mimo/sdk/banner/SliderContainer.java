/*
 * Fills its parent with an ad view and periodically replaces it with a newly loaded plugin ad,
 * sliding the new view in from the right while the old one slides out to the left. Attaching to a
 * window schedules BackgroundUpdateRunnable on the work handler; each run checks that the frame is
 * on screen and that no ancestor hides it, then requests an ad through a plugin proxy. A
 * successful load keeps the plugin ad as pendingAd and posts UpdateUiRunnable to the main handler,
 * which adds the view, animates the switch and lowers remainingCount; when the animation finishes,
 * pendingAd becomes currentAd. Detaching, pauseRefresh and recycle remove both queued runnables,
 * and plugin events are passed to the given listener together with the given nativeAd.
 */
package com.miui.zeus.mimo.sdk.banner;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.miui.zeus.log.Logger;
import com.miui.zeus.mimo.sdk.api.IMimoNativeAd;
import com.miui.zeus.mimo.sdk.api.IMimoNativeAdListener;
import com.miui.zeus.utils.GlobalHolder;
import com.miui.zeus.utils.device.DeviceInfo;
import com.xiaomi.ad.api.IPluginMimoNativeAd;
import com.xiaomi.ad.api.IPluginMimoNativeAdListener;
import com.xiaomi.ad.common.PluginHelper;
import com.xiaomi.ad.common.api.AdRequest;

public class SliderContainer extends FrameLayout {
    private static final String TAG = "SliderContainer";
    private String upId;
    private String configKey;

    // The currentAd object is the one being shown to user
    private IPluginMimoNativeAd currentAd;
    // The pendingAd object is prepared for next update
    private IPluginMimoNativeAd pendingAd;

    private View adView;
    private IMimoNativeAd nativeAd;
    private IMimoNativeAdListener adListener;

    /**
     * Work-thread handler for the background refresh; view changes are posted to the main handler
     * instead.
     */
    private Handler handler;
    /**
     * Delay in milliseconds for every postDelayed of the refresh runnable.
     */
    private long refreshInterval;
    /**
     * Number of view switches still allowed; UpdateUiRunnable lowers it after each switch, and
     * scheduleRefresh and UpdateUiRunnable stop posting once it reaches zero.
     */
    private int remainingCount;

    private BackgroundUpdateRunnable backgroundUpdateRunnable;
    private UpdateUiRunnable updateUiRunnable;
    /**
     * BackgroundUpdateRunnable reposts itself only while this is true.
     */
    private boolean attached;

    /**
     * Reads the refresh interval and the maximum switch count for this upId from nativeAd;
     * initView is shown first, and no plugin ad is held in currentAd for it.
     */
    public SliderContainer(String upId, String configKey, View initView, IMimoNativeAdListener mimoNativeAdListener, IMimoNativeAd nativeAd) {
        super(GlobalHolder.getContext());
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        handler = GlobalHolder.getWorkHandler();
        backgroundUpdateRunnable = new BackgroundUpdateRunnable();
        updateUiRunnable = new UpdateUiRunnable();
        refreshInterval = nativeAd.getGlobalRefreshInterval();
        remainingCount = nativeAd.getCirculationMaxTime(upId);

        this.upId = upId;
        this.configKey = configKey;
        this.adListener = mimoNativeAdListener;
        this.nativeAd = nativeAd;
        adView = initView;
        addView(adView);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // Each attach restarts the refresh timer.
        scheduleRefresh();
    }

    /**
     * Any error while destroying the ads or removing views is logged, and the remaining steps are
     * skipped.
     */
    public void recycle() {
        try {
            if (currentAd != null) {
                currentAd.destroy();
            }
            if (pendingAd != null) {
                pendingAd.destroy();
            }
            GlobalHolder.getMainHandler().removeCallbacks(updateUiRunnable);
            handler.removeCallbacks(backgroundUpdateRunnable);
            removeAllViews();
        } catch (Exception e) {
            Logger.error(TAG, "recycle exception:", e);
        }
    }

    /**
     * Only cancels queued runs and leaves attached unchanged; the next attach restarts the refresh
     * through scheduleRefresh.
     */
    public void pauseRefresh() {
        handler.removeCallbacks(backgroundUpdateRunnable);
        GlobalHolder.getMainHandler().removeCallbacks(updateUiRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        GlobalHolder.getMainHandler().removeCallbacks(updateUiRunnable);
        handler.removeCallbacks(backgroundUpdateRunnable);
    }

    private void scheduleRefresh() {
        // Removing both runnables first leaves at most one queued refresh. A count of zero or an
        // interval of zero or less turns refresh off; with an interval of 30000, the first run
        // comes 30 seconds after attach.
        handler.removeCallbacks(backgroundUpdateRunnable);
        GlobalHolder.getMainHandler().removeCallbacks(updateUiRunnable);
        if (remainingCount <= 0 || refreshInterval <= 0) {
            return;
        }
        handler.postDelayed(backgroundUpdateRunnable, refreshInterval);
    }

    private void requestAd() {
        try {

            final IPluginMimoNativeAd pluginAd
                    = PluginHelper.getInstance().createPluginMimoNativeAdProxyBlocked();
            Logger.debug(TAG, "proxy build");
            if (pluginAd == null) {
                Logger.error(TAG, "Load plugin failed!");
                adListener.onAdLoadFailed(nativeAd);
                return ;
            }

            pluginAd.init(upId, configKey, new IPluginMimoNativeAdListener() {
                @Override
                public void onAdLoadFailed() throws Exception {
                    // A failed load destroys this plugin ad and posts a retry after
                    // refreshInterval, replacing any run already queued.
                    handler.removeCallbacks(backgroundUpdateRunnable);
                    GlobalHolder.getMainHandler().removeCallbacks(updateUiRunnable);
                    pluginAd.destroy();
                    handler.postDelayed(backgroundUpdateRunnable, refreshInterval);
                }

                @Override
                public void onAdLoadSucceeded() throws Exception {

                }

                @Override
                public void onAdLoadSucceeded(int size) throws Exception {

                }

                @Override
                public void onAdLoadSucceeded(int size, String hint) throws Exception {
                    handler.removeCallbacks(backgroundUpdateRunnable);
                    GlobalHolder.getMainHandler().removeCallbacks(updateUiRunnable);

                    // Asks for the slot 0 view. A null view destroys the ad and schedules a retry;
                    // otherwise the ad waits in pendingAd until the animation promotes it, and the
                    // view is handed to the main thread because it must be added to the layout
                    // there.
                    View view = pluginAd.getView(null, 0, null);
                    if (view == null) {
                        pluginAd.destroy();
                        handler.postDelayed(backgroundUpdateRunnable, refreshInterval);
                    } else {
                        pendingAd = pluginAd;
                        updateUiRunnable.setView(view);
                        GlobalHolder.getMainHandler().post(updateUiRunnable);
                    }
                }

                @Override
                public void onAdImpressed() throws Exception {
                    if (adListener != null) {
                        adListener.onAdImpressed(nativeAd);
                    }
                }

                @Override
                public void onAdClicked() throws Exception {
                    if (adListener != null) {
                        adListener.onAdClicked(nativeAd);
                    }
                }

                @Override
                public void onAdClosed() throws Exception {
                    if (adListener != null) {
                        adListener.onAdClosed(nativeAd);
                    }
                }

                @Override
                public void onOtherEvent(int eventType) throws Exception {
                    if (adListener != null)
                        adListener.onOtherEvent(eventType);
                }

                @Override
                public void onnStimulateSuccess() throws Exception {
                    if (adListener != null)
                        adListener.onStimulateSuccess(nativeAd);
                }
            });
            // The request is passed to the plugin as the string returned by its toString.
            pluginAd.load(buildRequest().toString());
        } catch (Exception e) {
            Logger.error(TAG, "requestBannerAd exception:", e);
        }
    }

    /**
     * With no current view, nextView is taken directly, with no animation and with pendingAd left
     * unchanged. Otherwise both views move together: the old one from its current offset to minus
     * the screen width, and the new one from plus the screen width to 0. On a 1080-pixel screen,
     * the new view starts at offset 1080.
     */
    private void animateSwitch(final View nextView) {
        if (adView == null) {
            adView = nextView;
            return;
        }
        int width = DeviceInfo.getScreenWidth(getContext());
        ObjectAnimator slideOut = ObjectAnimator.ofFloat(adView, "translationX",
                adView.getTranslationX(), -width);
        ObjectAnimator slideIn = ObjectAnimator.ofFloat(nextView, "translationX",
                width, 0);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(slideOut, slideIn);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Both end and cancel run the same steps, so a switch that is cut short still
                // removes the old view and destroys the old plugin ad.
                removeAdView(adView);
                adView = nextView;
                promoteNextAd();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                removeAdView(adView);
                adView = nextView;
                promoteNextAd();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animatorSet.start();
    }

    /**
     * The ad that was shown is destroyed before the pending one replaces it, and pendingAd is then
     * empty until the next successful load.
     */
    private void promoteNextAd() {
        try {
            if (currentAd != null) {
                currentAd.destroy();
            }
            currentAd = pendingAd;
            pendingAd = null;
        } catch (Exception e) {
            Logger.error(TAG, "switchAd exception:", e);
        }
    }

    /**
     * Besides being removed from this frame, a ViewGroup also loses its own children.
     */
    public void removeAdView(View view) {
        removeView(view);
        if (view instanceof ViewGroup) {
            ((ViewGroup)view).removeAllViews();
        }
    }

    /**
     * Returns true when there is no ViewGroup parent, or when any ancestor on the way up is not
     * VISIBLE or not attached. The walk ends with false at the first parent that is not a
     * ViewGroup.
     */
    private boolean isCovered() {
        View view = SliderContainer.this;
        if (view.getParent() == null || !(view.getParent() instanceof ViewGroup)) {
            Logger.debug(TAG, "parent is " + view.getParent() + ", but it supposed to be a view group");
            return true;
        }
        while (view.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent.getVisibility() != VISIBLE) {
                return true;
            } else if (!parent.isAttachedToWindow()) {
                return true;
            }
            view = parent;
        }
        return false;
    }

    private boolean isVisibleOnScreen() {
        try {
            Logger.debug(TAG, "checkVisibility in");
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            // With the screen off, nothing counts as visible.
            if (!pm.isScreenOn()) {
                Logger.debug(TAG, "screen is closed");
                return false;
            }

            int[] location = new int[2];
            getLocationOnScreen(location);
            int width = getWidth();
            int height = getHeight();

            // The empty branch means the check passed. Each offset may be negative by less than
            // the frame's size: with width 300, x = -200 passes and x = -300 fails; x may also be
            // up to and including the screen width.
            if ((location[0] >= 0 || Math.abs(location[0]) < width)
                    && (location[1] >= 0 || Math.abs(location[1]) < height)
                    && location[0] <= DeviceInfo.getScreenWidth(getContext())
                    && location[1] <= DeviceInfo.getScreenHeight(getContext())) {

            } else {
                Logger.info(TAG, String.format("invisible : location:x=%s, y=%s", location[0], location[1]));
                return false;
            }

            if (isCovered()) {
                Logger.info(TAG, "banner is covered by other view");
                return false;
            }
            return true;
        } catch (Exception e) {
            Logger.error(TAG, "checkVisibility e : ", e);
            return false;
        }
    }

    private class BackgroundUpdateRunnable implements Runnable {
        @Override
        public void run() {
            try {
                // An exception from this check or any later step is swallowed by the empty catch,
                // which also skips the repost below.
                DeviceInfo.checkNotMainThread();
                Logger.debug(TAG, "BackgroundUpdateRunnable in");

                if (isVisibleOnScreen()) {
                    requestAd();
                }
                // Clears copies of this runnable that the load callbacks may have queued, then
                // reposts while attached, whether or not a request was made.
                handler.removeCallbacks(this);
                if (attached) {
                    handler.postDelayed(this, refreshInterval);
                } else {
                    Logger.info(TAG, "View is detached, remove callback");
                }
            } catch (Exception e) {}
        }
    }

    private class UpdateUiRunnable implements Runnable {
        /**
         * Set by the load callback on the work thread and read on the main thread.
         */
        private View view;

        public void setView(View view) {
            this.view = view;
        }

        @Override
        public void run() {
            try {
                Logger.debug(TAG, "UpdateUiRunnable in");
                // Off the main thread nothing is added, but the finally block still runs.
                if (!DeviceInfo.isMainThread()) {
                    return ;
                }

                // Starts the view one screen width to the right, so it is added off screen before
                // it slides in.
                view.setTranslationX(DeviceInfo.getScreenWidth(getContext()));
                addView(view);
                Logger.debug(TAG, "Has window focus : " + view.hasWindowFocus());
                animateSwitch(view);
                remainingCount--;
            } catch (Exception e) {
                Logger.error(TAG, "Update ui exception : ", e);
            } finally {
                // Runs even when the switch threw. With remainingCount at 3, three switches bring
                // it to 0, and after that this no longer posts.
                if (remainingCount > 0) {
                    handler.postDelayed(backgroundUpdateRunnable, refreshInterval);
                }
            }
        }
    }

    /**
     * Always asks for a single ad for this upId.
     */
    private AdRequest buildRequest() {
        AdRequest adRequest = new AdRequest();
        adRequest.upId = upId;
        adRequest.adCount = 1;
        return adRequest;
    }
}
