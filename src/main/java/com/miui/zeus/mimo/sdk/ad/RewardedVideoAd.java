/*
 * Loads one rewarded video ad and then shows it in a full-screen activity. load relies on loading
 * state kept by BaseVideoAd (mIsLoaded, setLoading, setLoaded) and fills mAdUuid on a successful
 * load. show passes that uuid and the position id to the activity through an intent. Playback
 * events that arrive as event codes are mapped to video status values and listener callbacks.
 * setListener has to be called before load, because the callbacks call mListener directly.
 */
package com.miui.zeus.mimo.sdk.ad;

import android.content.Context;
import android.content.Intent;

import com.miui.zeus.log.Logger;
import com.miui.zeus.mimo.sdk.api.IMimoNativeAd;
import com.miui.zeus.mimo.sdk.api.IMimoNativeAdListener;
import com.miui.zeus.mimo.sdk.listener.MimoRewardVideoListener;
import com.miui.zeus.utils.track.TrackEvent;
import com.xiaomi.ad.activity.IntentBuilder;
import com.xiaomi.ad.common.PluginHelper;
import com.xiaomi.ad.common.pojo.AdError;

public class RewardedVideoAd extends BaseVideoAd implements IRewardVideoAdWorker {
    private static final String TAG = "RewardedVideoAd";

    private MimoRewardVideoListener mListener;

    /**
     * BaseVideoAd handles the context and upId, and supplies the mContext and mPositionId used
     * below.
     */
    RewardedVideoAd(Context context, String upId) throws Exception {
        super(context, upId);
    }

    @Override
    public void load() throws Exception {
        if (!PluginHelper.getInstance().isLoadSucceeded()) {
            throw new Exception("Plugin hasn't been ready, please wait");
        }
        // Only one ad is held at a time. While mIsLoaded is true, a new load throws rather than
        // replacing it. The flag goes back to false after a failed load or when the ad is closed.
        if (mIsLoaded) {
            Logger.debug(TAG, "There is an ad loaded, skip");
            throw new Exception("There is an ad loaded, skip");
        }
        setLoading();

        IMimoNativeAdListener listener = new IMimoNativeAdListener() {
            @Override
            public void onStimulateSuccess(IMimoNativeAd ad) {
            }
            @Override
            public void onAdLoadFailed(IMimoNativeAd ad) {
                setLoaded(false);
                mListener.onAdFailed(AdError.ERROR_NO_AD.name());
            }
            @Override
            public void onAdLoadSucceeded(IMimoNativeAd ad, int size, String uuid) {
                // A zero-size success returns before setLoaded(true), so the ad is not marked
                // loaded and no listener callback fires.
                if (size <= 0) {
                    Logger.error(TAG, "Load success with size 0");
                    return;
                }
                // The uuid is stored before the loaded flag is set, so a show that follows can
                // pass it to the activity.
                mAdUuid = uuid;
                setLoaded(true);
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
                setLoaded(false);
                mListener.onAdDismissed();
            }

            @Override
            public void onOtherEvent(int eventCode) {
                // Start and finish codes for video and picture creatives map to the same status
                // values; any other code is ignored.
                TrackEvent event = TrackEvent.fromCode(eventCode);
                switch (event) {
                    case VIDEO_START:
                    case PIC_START:
                        mVideoStatus = REWARD_VIDEO_AD_START;
                        mListener.onVideoStart();
                        break;
                    case VIDEO_PAUSE:
                        mVideoStatus = REWARD_VIDEO_AD_PAUSE;
                        mListener.onVideoPause();
                        break;
                    case VIDEO_FINISH:
                    case PIC_FINISH:
                        mVideoStatus = REWARD_VIDEO_AD_COMPLETE;
                        mListener.onVideoComplete();
                        break;
                    default:
                        break;
                }
            }
        };
        // This always requests exactly one ad for the position.
        mMimoNativeAd = new MimoNativeAd(mPositionId, "mimosdk_adfeedback", listener);
        mMimoNativeAd.load(buildRequest(mPositionId, 1));
    }

    @Override
    public void show() throws Exception {
        // isReady comes from BaseVideoAd. When it is false the call only logs and returns, with no
        // listener callback.
        if (!isReady()) {
            Logger.error(TAG, "ad is not ready !");
            return;
        }

        // mAdUuid here is the value stored by the most recent successful load.
        Intent intent = new IntentBuilder()
            .setPositionId(mPositionId)
            .setAdUuid(mAdUuid)
            .setAdType("rewardVideo")
            .setProxyActivity("com.miui.zeus.mimo.sdk.activityProxy.FullScreenProxyActivity")
            .build(mContext);

        mContext.startActivity(intent);
    }

    @Override
    public void setListener(MimoRewardVideoListener listener) {
        mListener = listener;
    }
}
