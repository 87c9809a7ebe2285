/*
 * Shared state for video ad loaders: a required context and position id, the current native ad,
 * and two flags that subclasses drive through setLoading and setLoaded. setLoading starts a
 * request by marking it running, clearing the loaded flag and destroying any previous ad;
 * setLoaded ends the request with its outcome. isReady reports true only between a successful load
 * and the next setLoading or recycle.
 */
package com.miui.zeus.mimo.sdk.ad;

import android.content.Context;
import android.text.TextUtils;

import com.miui.zeus.log.Logger;
import com.miui.zeus.mimo.sdk.api.IMimoNativeAd;
import com.xiaomi.ad.common.api.AdRequest;

public abstract class BaseVideoAd implements IVideoAdLoader {
    private static final String TAG = "BaseVideoAd";

    protected IMimoNativeAd mMimoNativeAd;

    protected Context mContext;

    protected String mPositionId;

    protected String mAdUuid;

    /**
     * volatile so a flag written on one thread is seen by reads on another.
     */
    protected volatile boolean mIsRunning;


    protected volatile boolean mIsLoaded;

    // 视频广告状态
    int mVideoStatus = IDLE_STATUS;

    BaseVideoAd(Context context, String positionId) throws Exception {
        if (context == null) {
            throw new IllegalArgumentException("Illegal Argument : context is null");
        }
        if (TextUtils.isEmpty(positionId)) {
            throw new IllegalArgumentException("Illegal Argument : positionId is empty");
        }
        mPositionId = positionId;
        mContext = context;
    }

    @Override
    public boolean isReady() {
        if (mIsRunning) {
            Logger.debug(TAG, "There is already a task running, please wait");
        }
        if (!mIsLoaded) {
            Logger.debug(TAG, "There are no ad loaded");
        }
        // Example: after setLoading and then setLoaded(true), running is false and loaded is true,
        // so the result is true. During a load it is false.
        return !mIsRunning && mIsLoaded;
    }

    AdRequest buildRequest(String positionId, int cnt) {
        AdRequest request = new AdRequest();
        request.upId = positionId;
        request.adCount = cnt;
        return request;
    }

    void setLoading() {
        mIsRunning = true;
        mIsLoaded = false;
        if (mMimoNativeAd != null) {
            mMimoNativeAd.destroy();
            mMimoNativeAd = null;
        }
    }

    void setLoaded(boolean ready) {
        mIsRunning = false;
        mIsLoaded = ready;
    }

    @Override
    public int getVideoStatus() {
        return mVideoStatus;
    }

    @Override
    public void recycle() throws Exception {
        if (mMimoNativeAd != null) {
            mMimoNativeAd.destroy();
            mMimoNativeAd = null;
        }
        setLoaded(false);
    }
}
