/*
 * Extends the video loader with show(), a reward-video listener, and start, pause and complete
 * status codes numbered from 10.
 */
package com.miui.zeus.mimo.sdk.ad;

import com.miui.zeus.mimo.sdk.listener.MimoRewardVideoListener;

public interface IRewardVideoAdWorker extends IVideoAdLoader {

    int REWARD_VIDEO_AD_START = 10;
    int REWARD_VIDEO_AD_PAUSE = 11;
    int REWARD_VIDEO_AD_COMPLETE = 12;

    void show() throws Exception;

    void setListener(MimoRewardVideoListener listener);
}
