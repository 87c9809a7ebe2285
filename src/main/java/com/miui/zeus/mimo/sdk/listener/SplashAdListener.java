package com.miui.zeus.mimo.sdk.listener;

/**
 * The SplashAdListener descript splash ads behavior
 */
public interface SplashAdListener {

    /**
     * invoked when an ad click
     */
    void onAdClick();

    /**
     * invoked when an ad is dismissed
     */
    void onAdDismissed();

    /**
     * invoked when an ad is present
     */
    void onAdPresent();

    /**
     * invoked when an ad load fail
     *
     * @param errMsg error msg
     */
    void onAdFailed(String errMsg);


}
