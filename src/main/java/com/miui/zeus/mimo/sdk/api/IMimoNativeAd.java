package com.miui.zeus.mimo.sdk.api;

import android.view.View;

import com.xiaomi.ad.common.api.AdRequest;

/**
 * A loaded ad holds one or more slots, addressed by index in getView. Call destroy when done with
 * it.
 */
public interface IMimoNativeAd {

    /**
     * Load ad
     */
    void load(final AdRequest adRequest);

    /**
     * Update/generate a view with data in the {@code index}th slot of this instance
     * @param convertView   use null or a generated view
     * @param index         which slot data you want to get
     * @return a view or null if failed to generate a view
     */
    View getView(View convertView, int index);

    /**
     * Update/generate a view with data in the {@code index}th slot of this instance Async
     */
    void getViewAsync(View convertView, int index, IAdViewGenerateListener callback);

    /**
     * Get the tag id of this instance
     * @return tag id
     */
    String getTagId();

    /**
     * SliderContainer passes its upId here and uses the result as the number of ad swaps allowed.
     * Zero or less disables rotation.
     */
    int getCirculationMaxTime(String tagId);

    /**
     * SliderContainer uses this as a Handler delay in milliseconds. Zero or less disables refresh.
     */
    long getGlobalRefreshInterval();

    /**
     * Destroy the instance
     */
    void destroy();

}
