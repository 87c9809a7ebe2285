package com.miui.zeus.mimo.sdk.listener;

/**
 * The MimoRewardVideoListener descript reward video ads behavior
 */
public interface MimoRewardVideoListener extends MimoAdListener {

    /**
     * when video start return
     */
    void onVideoStart();

    /**
     * when video pause return
     */
    void onVideoPause();

    /**
     * when video play complete return
     */
    void onVideoComplete();
}
