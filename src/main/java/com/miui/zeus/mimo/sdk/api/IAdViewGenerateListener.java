package com.miui.zeus.mimo.sdk.api;

import android.view.View;

/**
 * This listener will be invoked when the view is being generated
 */

public interface IAdViewGenerateListener {

    /**
     * When the view is generated, this method will be invoked
     * @param ad    the ad generate this listener
     * @param view  the view generated
     */
    void onViewGenerated(IMimoNativeAd ad, View view);
}
