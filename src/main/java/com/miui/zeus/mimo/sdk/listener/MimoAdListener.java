package com.miui.zeus.mimo.sdk.listener;

/**
 * The MimoAdListener descript ads behavior
 */
public interface MimoAdListener {

    /**
     * invoked when an ad is loaded
     */
    void onAdLoaded(int type);

    /**
     * invoked when an ad fails to load
     *
     * @param errMsg error msg
     */
    void onAdFailed(String errMsg);

    /**
     * invoked when an ad is click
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
     * invoked when stimulate success
     */
    void onStimulateSuccess();
}
