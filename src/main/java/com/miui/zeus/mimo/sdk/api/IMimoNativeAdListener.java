package com.miui.zeus.mimo.sdk.api;

/**
 * Callback listener
 */

public interface IMimoNativeAdListener {

    /**
     * Called when the ad load failed
     */
    void onAdLoadFailed(IMimoNativeAd ad);

    /**
     * Called the data loaded successfully
     * @param size total ad size
     * @param hint text hint
     */
    void onAdLoadSucceeded(IMimoNativeAd ad, int size, String hint);

    /**
     * Called when the ad view is shown
     */
    void onAdImpressed(IMimoNativeAd ad);

    /**
     * When user clicks on the view
     */
    void onAdClicked(IMimoNativeAd ad);

    /**
     * When user closed the ad
     */
    void onAdClosed(IMimoNativeAd ad);

    /**
     * @param eventType the type
     */
    void onOtherEvent(int eventType);

    /**
     * SliderContainer forwards the plugin's stimulate-success event here. TemplateAd's listener
     * leaves it empty.
     */
    void onStimulateSuccess(IMimoNativeAd ad);

}
