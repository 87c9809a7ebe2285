package com.miui.mimo.plugin;

import android.content.Context;

import com.miui.zeus.pm.interfaces.IPluginLauncher;
import com.miui.zeus.pm.joiner.JoinerFactory;
import com.xiaomi.ad.api.ICoreManager;
import com.xiaomi.ad.api.IMediaManagerProxy;
import com.xiaomi.ad.api.IPluginActivityProxy;
import com.xiaomi.ad.api.IPluginMimoNativeAd;
import com.xiaomi.ad.api.IPluginMimoPluginConfig;

/**
 * Stand-in for the ad plugin (the ad service, which is not rebuilt here): the launcher that the
 * plugin APK's "Launcher" meta-data names. The SDK creates it through the plugin class loader and
 * calls {@link #onCreate(Context, String)} once the plugin is loaded; that registers the plugin's
 * joiner classes in the plugin's own JoinerFactory under the host interfaces' canonical names.
 */
public class PluginLauncher implements IPluginLauncher {

    private static volatile Context sContext;
    private static volatile String sPluginFilePath;

    public PluginLauncher() {
    }

    @Override
    public void onCreate(Context context, String pluginFilePath) {
        sContext = context;
        sPluginFilePath = pluginFilePath;

        JoinerFactory factory = JoinerFactory.getInstance();
        factory.register(IPluginMimoPluginConfig.class.getCanonicalName(), PluginConfig.class);
        factory.register(IPluginMimoNativeAd.class.getCanonicalName(), PluginNativeAd.class);
        factory.register(IPluginActivityProxy.class.getCanonicalName(), PluginActivityProxy.class);
        factory.register(ICoreManager.class.getCanonicalName(), CoreManager.class);
        factory.register(IMediaManagerProxy.class.getCanonicalName(), MediaManager.class);
    }

    /**
     * The context the SDK gave to onCreate, or null before the plugin was launched.
     */
    public static Context getContext() {
        return sContext;
    }

    /**
     * The plugin file the SDK loaded, or null before the plugin was launched.
     */
    public static String getPluginFilePath() {
        return sPluginFilePath;
    }
}
