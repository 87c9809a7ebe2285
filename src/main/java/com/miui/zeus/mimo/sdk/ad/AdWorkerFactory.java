/*
 * Validates arguments, requires the plugin to have finished loading, then builds the ad worker
 * matching the requested AdType. Reward videos come from a separate method that returns a
 * different worker interface.
 */
package com.miui.zeus.mimo.sdk.ad;

import android.content.Context;
import android.view.ViewGroup;

import com.miui.zeus.log.Logger;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.xiaomi.ad.common.PluginHelper;
import com.xiaomi.ad.common.pojo.AdType;

public class AdWorkerFactory {
    private static final String TAG = "AdWorkerFactory";

    /**
     * A null context, listener or type throws IllegalArgumentException before the plugin check.
     * The container is not checked here.
     */
    public static IAdWorker getAdWorker(Context activity, ViewGroup container, MimoAdListener listener, AdType type) throws Exception {
        if (activity == null) {
            throw new IllegalArgumentException("Illegal Argument : context is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("Illegal Argument : listener is null");
        }
        if (type == null) {
            throw new IllegalArgumentException("Illegal Argument : type is null");
        }


        // An unloaded plugin is reported as InterruptedException, so callers should retry once
        // loading has succeeded rather than treat it as a bad argument.
        if (!PluginHelper.getInstance().isLoadSucceeded()) {
            throw new InterruptedException("Plugin hasn't been loaded, please wait");
        }

        // Float and stimulate workers get no container, and the template worker gets no context. A
        // type this switch doesn't list is logged and yields null instead of throwing.
        switch (type) {
            case AD_BANNER:
                return new BannerAd(activity, container, listener);
            case AD_INTERSTITIAL:
                return new InterstitialAd(activity, container, listener);
            case AD_SPLASH:
                return new SplashAd(activity, container, listener);
            case AD_STANDARD_NEWSFEED:
                return new NewsFeedAd(activity, container, listener);
            case AD_FLOAT_AD:
                return new FloatAd(activity, listener );
            case AD_STIMULATE_DOWNLOAD:
                return new StimulateAd(activity, listener);
            case AD_TEMPLATE:
                return new TemplateAd(container, listener);
            default:
                Logger.debug(TAG, "Unknown Ad type : " + type);
                return null;
        }
    }

    /**
     * 获取激励视频广告 worker
     */
    public static IRewardVideoAdWorker getRewardVideoAdWorker(Context context, String upId, AdType type) throws Exception {
        // upId is passed through unchecked here.
        if (context == null) {
            throw new IllegalArgumentException("Illegal Argument : context is null");
        }
        if (type == null) {
            throw new IllegalArgumentException("Illegal Argument : type is null");
        }


        if (!PluginHelper.getInstance().isLoadSucceeded()) {
            throw new InterruptedException("Plugin hasn't been loaded, please wait");
        }

        // Only AD_REWARDED_VIDEO builds a worker. Every other type, including ones that
        // getAdWorker accepts, returns null.
        switch (type) {
            case AD_REWARDED_VIDEO:
                return new RewardedVideoAd(context, upId);
            default:
                Logger.debug(TAG, "Unknown Ad type : " + type);
                return null;
        }
    }
}
