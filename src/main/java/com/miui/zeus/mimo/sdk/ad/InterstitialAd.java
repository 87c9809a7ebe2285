/*
 * Loads one native ad and later shows it as a full-screen popup centred on the caller's anchor
 * view. load() starts a transaction that sets mIsRunning and clears mIsLoaded, then creates a
 * MimoNativeAd whose listener ends the transaction: a success sets mIsLoaded and reports
 * onAdLoaded, and a failure reports onAdFailed. show() works only while isReady() holds and wraps
 * the ad's first view in a PopupContainer. Clicks, closes and recycle() all run dismissPopup(),
 * which ends the transaction as not loaded so that load() can run again; recycle() also destroys
 * the native ad.
 */
package com.miui.zeus.mimo.sdk.ad;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.miui.zeus.log.Logger;
import com.miui.zeus.mimo.sdk.api.IMimoNativeAd;
import com.miui.zeus.mimo.sdk.api.IMimoNativeAdListener;
import com.miui.zeus.mimo.sdk.popup.PopupContainer;
import com.miui.zeus.mimo.sdk.banner.SliderContainer;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.xiaomi.ad.common.PluginHelper;
import com.xiaomi.ad.common.api.AdRequest;
import com.xiaomi.ad.common.pojo.AdError;

class InterstitialAd implements IAdWorker {
    private static final String TAG = "InterstitialAd";
    private Context mContext;
    private View mCurrentView;
    private PopupContainer mViewContainer;
    private MimoAdListener mListener;
    /**
     * stopTransaction() writes these flags from the native ad's callbacks, and isReady() reads
     * them; volatile makes each write visible to other threads.
     */
    private volatile boolean mIsLoaded;
    private volatile boolean mIsRunning;
    private IMimoNativeAd mMimoNativeAd;
    /**
     * Checked as non-null by the constructor and used as the parent view for showAtLocation().
     */
    private View mAnchor;
    /**
     * Set when the ad closes itself, which already reports onAdDismissed, so the popup's own
     * dismissal is not reported again. Each new load clears it.
     */
    private boolean mSkipped;

    /**
     * Validation happens in init(): the context, anchor and listener must all be non-null,
     * otherwise IllegalArgumentException is thrown.
     */
    InterstitialAd(Context context, View anchor, MimoAdListener listener)
            throws IllegalArgumentException {
        init(context, anchor, listener);
    }

    @Override
    public void load(String upId, int adCount) throws Exception {
        throw new UnsupportedOperationException(
                "Don't support load() operation");
    }

    @Override
    public void show(int pageIndex) throws Exception {
        throw new UnsupportedOperationException(
                "Don't support show() operation");
    }

    @Override
    public View updateAdView(View reuseView, int pageIndex) throws Exception {
        throw new UnsupportedOperationException(
                "Don't support updateAdView() operation");
    }

    @Override
    public boolean isReady() {
        // Each flag is logged separately so the log shows why readiness failed. Ready means a load
        // succeeded and no load is in flight. For example, after onAdLoadSucceeded mIsRunning is
        // false and mIsLoaded is true, so this returns true.
        if (mIsRunning) {
            Logger.d(TAG, "There is already a interstitial task running, please wait");
        }
        if (!mIsLoaded) {
            Logger.d(TAG, "There are no ad loaded");
        }
        return !mIsRunning && mIsLoaded;
    }

    @Override
    public void show() throws Exception {
        if (!PluginHelper.getInstance().isLoadSucceeded()) {
            throw new InterruptedException("Plugin hasn't been ready, please wait");
        }
        if (mAnchor == null) {
            throw new Exception("InterstitialAd don't have an anchor!");
        }
        if (!isReady()) {
            throw new Exception("Ad is not ready!");
        }
        try {
            // Index 0 is the single ad requested. MimoNativeAd returns it wrapped in a
            // SliderContainer, and dismissPopup() and recycle() depend on that when they cast
            // mCurrentView.
            mCurrentView = mMimoNativeAd.getView(null, 0);
            // A null view is reported as a view-creation failure and no popup is shown. mIsLoaded
            // stays true.
            if (mCurrentView == null) {
                mListener.onAdFailed(AdError.ERROR_CREATE_VIEW.name());
                return;
            }
            mViewContainer = new PopupContainer(mContext);
            mViewContainer.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            mViewContainer.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            mViewContainer.setOutsideDismiss(false);
            mViewContainer.setContentView(mCurrentView);
            mViewContainer.showAtLocation(mAnchor, Gravity.CENTER, 0, 0);
            mViewContainer.setOnWindowListener(new PopupContainer.OnWindowListener() {

                @Override
                public void onShow(PopupContainer popup) {
                }

                @Override
                public void onDismiss(PopupContainer popup) {
                    if (!mSkipped) {
                        mListener.onAdDismissed();
                    }
                }
            });

        } catch (Exception e) {
            // Any exception after the readiness check is only logged, and the caller gets no
            // onAdFailed for it.
            Logger.e(TAG, "show exception:", e);
        }
    }

    @Override
    public void load(String upId) throws Exception {
        // If a load is in flight or an ad is already loaded, the call is logged and does nothing,
        // so a second load() never replaces the current ad. A dismissal or recycle() clears
        // mIsLoaded first.
        if (mIsRunning) {
            Logger.d(TAG, "There is already a interstitial task running, please wait");
            return;
        }
        if (mIsLoaded) {
            Logger.d(TAG, "There is an ad loaded, skip");
            return;
        }
        if (TextUtils.isEmpty(upId)) {
            throw new IllegalArgumentException("Illegal Argument : upId is empty");
        }

        // Marks the load as running before the native ad exists. From this point isReady() is
        // false and another load() is ignored.
        startTransaction(mListener);

        mMimoNativeAd = new MimoNativeAd(upId, "mimosdk_adfeedback", new IMimoNativeAdListener() {
            @Override
            public void onAdLoadFailed(IMimoNativeAd ad) {
                stopTransaction(false);
                mListener.onAdFailed(AdError.ERROR_NO_AD.name());
            }

            @Override
            public void onAdLoadSucceeded(IMimoNativeAd ad, int size, String message) {
                if (size <= 0) {
                    // This invoking should never happen
                    Logger.e(TAG, "Load success with size 0 ??");
                    return;
                }
                stopTransaction(true);
                mListener.onAdLoaded(size);
            }

            @Override
            public void onStimulateSuccess(IMimoNativeAd ad) {
            }

            @Override
            public void onOtherEvent(int type) {
            }

            @Override
            public void onAdImpressed(IMimoNativeAd ad) {
                mListener.onAdPresent();
            }

            @Override
            public void onAdClicked(IMimoNativeAd ad) {
                // The click is reported before the popup is closed. Errors from dismissPopup() are
                // swallowed, so they can't reach the ad callback.
                mListener.onAdClick();
                try {
                    dismissPopup();
                } catch (Exception e) {
                    // do nothing
                }
            }

            @Override
            public void onAdClosed(IMimoNativeAd ad) {
                // Set before dismissPopup() so that the popup's onDismiss sees it while the popup
                // is being cancelled.
                mSkipped = true;
                try {
                    dismissPopup();
                } catch (Exception e) {
                    // do nothing
                }
                mListener.onAdDismissed();
            }
        });

        // Requests one ad, which matches show() only ever using index 0.
        mMimoNativeAd.load(buildRequest(upId,1));
    }

    /**
     * Recycles the ad view, cancels the popup if it is still showing, and always ends the
     * transaction as not loaded. After a click, a close or recycle(), isReady() is therefore false
     * and load() may run again.
     */
    private void dismissPopup() {
        Logger.d(TAG, "dismissPopup in");
        if (mCurrentView != null) {
            ((SliderContainer) mCurrentView).recycle();
        }
        // The isShowing() check skips a popup that is already gone, and nulling the field makes
        // later calls skip the cancel.
        if (mViewContainer != null && mViewContainer.isShowing()) {
            Logger.d(TAG, "dismissPopup in");
            mViewContainer.cancel();
            mViewContainer = null;
        }
        stopTransaction(false);

    }

    @Override
    public void recycle() throws Exception {
        if (mCurrentView != null) {
            ((SliderContainer) mCurrentView).pauseRefresh();
        }
        dismissPopup();
        if (mMimoNativeAd != null) {
            mMimoNativeAd.destroy();
            mMimoNativeAd = null;
        }
    }

    @Override
    public void loadAndShow(String upId) throws Exception {
        throw new UnsupportedOperationException(
                "Don't support loadAndShow() operation");
    }

    /**
     * Stores the listener again, marks a load as in progress with nothing loaded, clears the skip
     * flag, and destroys any earlier native ad before load() creates a new one.
     */
    private void startTransaction(MimoAdListener listener) {
        this.mListener = listener;
        mIsRunning = true;
        mIsLoaded = false;
        mSkipped = false;
        if (mMimoNativeAd != null) {
            mMimoNativeAd.destroy();
            mMimoNativeAd = null;
        }
    }

    /**
     * Ends the in-flight state, and isSuccess decides whether isReady() can later return true.
     * Only a successful load passes true; a load failure and dismissPopup() pass false.
     */
    private void stopTransaction(boolean isSuccess) {
        mIsRunning = false;
        mIsLoaded = isSuccess;
    }

    private void init(Context context, View anchor, MimoAdListener listener)
            throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException("Illegal Argument : context is null");
        }
        if (anchor == null) {
            throw new IllegalArgumentException("Illegal Argument : anchor is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("Illegal Argument : listener is null");
        }

        this.mContext = context;
        this.mAnchor = anchor;
        this.mListener = listener;
    }

    /**
     * Sets adCount to 1 whatever the argument is, so each request asks for exactly one ad.
     */
    private AdRequest buildRequest(String upId,int adCount) {
        AdRequest request = new AdRequest();
        request.upId = upId;
        request.adCount = 1;
        return request;
    }
}
