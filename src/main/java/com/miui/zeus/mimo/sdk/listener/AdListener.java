package com.miui.zeus.mimo.sdk.listener;

import android.view.View;

import com.xiaomi.ad.common.pojo.AdError;
import com.xiaomi.ad.common.pojo.MimoAdEvent;

public interface AdListener {
    /**
     * @param view model view
     */
    void onViewCreated(View view);

    void onAdLoaded();

    void onAdError(AdError adError);

    /**
     * @param event event type
     */
    void onAdEvent(MimoAdEvent event);
}
