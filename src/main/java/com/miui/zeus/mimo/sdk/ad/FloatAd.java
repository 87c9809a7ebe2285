/*
 * Shows a single native ad in a small floating window over the app. loadAndShow() checks the
 * plugin and the ad id, then posts a task to the main handler that builds a MimoNativeAd and asks
 * it for one ad. When that load succeeds, the inner listener takes the ad's first view, and
 * createSmallWindow() wraps it in a FloatWindowSmallView and adds it to the WindowManager at the
 * static gravity. Impression, click and close events go to the caller's MimoAdListener, and a
 * close also runs recycle(), which destroys the ad and removes the window so another loadAndShow()
 * can run. The other IAdWorker methods all throw UnsupportedOperationException.
 */
package com.miui.zeus.mimo.sdk.ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.miui.zeus.log.Logger;
import com.miui.zeus.mimo.sdk.floatwindow.FloatWindowSmallView;
import com.miui.zeus.mimo.sdk.api.IMimoNativeAd;
import com.miui.zeus.mimo.sdk.api.IMimoNativeAdListener;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.miui.zeus.utils.GlobalHolder;
import com.miui.zeus.utils.task.NamedTask;
import com.xiaomi.ad.common.PluginHelper;
import com.xiaomi.ad.common.api.AdRequest;
import com.xiaomi.ad.common.pojo.AdError;

public class FloatAd implements IAdWorker {
    private static final String TAG = "FloatAd";
    private Context mContext;
    private FloatWindowSmallView mFloatView;
    private IMimoNativeAd mMimoNativeAd;
    private MimoAdListener mListener;
    private WindowManager mWindowManager;
    /**
     * Static, so setGravity() affects every FloatAd, but only windows created after the call; the
     * default is the top-left corner.
     */
    private static int sGravity = Gravity.TOP | Gravity.LEFT;

    /**
     * Rejects a null context or listener up front, so the later callbacks can use both without
     * checks.
     */
    FloatAd(Context context, MimoAdListener listener) throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException("Illegal Argument : context is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("Illegal Argument : listener is null");
        }

        this.mContext = context;
        this.mListener = listener;
    }

    @Override
    public void load(String upId, int adCount) throws Exception {
        throw new UnsupportedOperationException("Don't support load() operation");
    }

    @Override
    public void load(String upId) throws Exception {
        throw new UnsupportedOperationException("Don't support load() operation");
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
    public View updateAdView(View adView, int index) throws Exception {
        throw new UnsupportedOperationException("Don't support updateAdView() operation");
    }

    @Override
    public boolean isReady() throws Exception {
        throw new UnsupportedOperationException("Don't support isReady() operation");
    }

    @Override
    public void recycle() throws Exception {
        Logger.d(TAG, "recycle in");
        // The ad is destroyed before its window is removed. Each field is nulled, so a repeated
        // recycle() does nothing and loadAndShow() will accept a new ad.
        if (mMimoNativeAd != null) {
            mMimoNativeAd.destroy();
            mMimoNativeAd = null;
        }
        if (mFloatView != null) {
            // mFloatView is only assigned in createSmallWindow(), which first sets mWindowManager
            // through getWindowManager(), so the view is removed from the manager that added it.
            mWindowManager.removeView(mFloatView);
            mFloatView = null;
        }
    }

    @Override
    public void loadAndShow(final String upId) throws Exception {
        // Checked before anything else, so a call made before the plugin is up gets an
        // InterruptedException instead of an ad request.
        if (!PluginHelper.getInstance().isLoadSucceeded()) {
            throw new InterruptedException("Plugin hasn't been ready, please wait");
        }

        if (TextUtils.isEmpty(upId)) {
            throw new IllegalArgumentException("Illegal Argument : upId is empty");
        }

        // A non-null mMimoNativeAd means an ad from an earlier call is still alive. This call is
        // only logged and ignored until recycle() clears the field.
        if (mMimoNativeAd != null) {
            Logger.e(TAG, "FloatAd has existed, call recycle() first");
            return;
        }
        final IMimoNativeAdListener listener = new IMimoNativeAdListener() {
            @Override
            public void onAdLoadFailed(IMimoNativeAd ad) {
                Logger.d(TAG, "onAdLoadFailed in");
                mListener.onAdFailed(AdError.ERROR_NO_AD.name());
            }

            @Override
            public void onAdLoadSucceeded(IMimoNativeAd ad, int size, String message) {
                Logger.d(TAG, "Ad load success at upId:" + ad.getTagId());

                // A success that reports no ads is logged and dropped, and the caller is not
                // notified.
                if (size <= 0) {
                    // This invoking should never happen
                    Logger.e(TAG, "Load success with size 0 ??");
                    return;
                }
                // Index 0 is the only ad requested. A null view leaves no window and sends no
                // callback.
                View view = ad.getView(null, 0);
                if (view != null) {
                    createSmallWindow(mContext, view);
                }
            }

            @Override
            public void onStimulateSuccess(IMimoNativeAd ad) {

            }

            @Override
            public void onOtherEvent(int eventType) {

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
                // The caller is told first, then recycle() tears down the ad and the window. Its
                // exceptions are only logged, so they never escape the ad callback.
                mListener.onAdDismissed();
                try {
                    recycle();
                } catch (Exception e) {
                    Logger.e(TAG, "onAdClosed exception : ", e);
                }
            }
        };

        // Creation and load run on the main handler, so mMimoNativeAd is assigned after
        // loadAndShow() has returned.
        GlobalHolder.getMainHandler().post(new NamedTask("", "") {
            @Override
            protected void execute() throws Exception {
                mMimoNativeAd = new MimoNativeAd(upId, "mimosdk_adfeedback", listener);
                mMimoNativeAd.load(buildRequest(upId, 1));
            }
        });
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


    /**
     * Called from onAdLoadSucceeded. The view becomes a sub-window that never takes focus and lets
     * touches outside its bounds pass to the windows below. It is sized to its content and placed
     * at the sGravity corner with zero offset, and the same params object is kept by the view
     * through setParams() and used to attach it.
     */
    @SuppressLint({"RtlHardcoded", "ResourceType"})
    public void createSmallWindow(Context context, View view) {
        WindowManager windowManager = getWindowManager(context);

        mFloatView = new FloatWindowSmallView(context, view);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.LAST_SUB_WINDOW;
        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.gravity = sGravity;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.x = 0;
        params.y = 0;
        mFloatView.setParams(params);
        windowManager.addView(mFloatView, params);
    }

    /**
     * Takes Gravity flags, for example Gravity.BOTTOM | Gravity.RIGHT. Because the value is
     * static, every later createSmallWindow() call on any instance uses it.
     */
    public static void setGravity(int gravity) {
        sGravity = gravity;
    }

    /**
     * Looks the service up once and caches it in mWindowManager, which recycle() relies on to
     * remove the view.
     */
    private WindowManager getWindowManager(Context context) {
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
        }
        return mWindowManager;
    }
}
