package com.miui.zeus.mimo.sdk.listener;

/**
 * The MimoVideoListener descript video ads behavior
 */
public interface MimoVideoListener extends MimoAdListener {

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
