package com.miui.mimo.plugin;

import com.xiaomi.ad.api.IPluginMimoPluginConfig;

/**
 * Stand-in for the ad plugin (the ad service, which is not rebuilt here): the joiner for
 * IPluginMimoPluginConfig. It keeps what the SDK tells it in static state, one copy per plugin
 * class loader, which the static getters read back.
 */
public class PluginConfig implements IPluginMimoPluginConfig {

    private static volatile boolean sDebugOn;
    private static volatile boolean sStagingOn;
    private static volatile String sAppKey;
    private static volatile String sAppToken;
    private static volatile String sVersion;
    private static volatile String sSdkVersion;

    public PluginConfig() {
    }

    @Override
    public void setDebugOn(boolean debug) {
        sDebugOn = debug;
    }

    @Override
    public void setStagingOn(boolean staging) {
        sStagingOn = staging;
    }

    @Override
    public void setValidatePair(String appKey, String appToken) {
        sAppKey = appKey;
        sAppToken = appToken;
    }

    @Override
    public void setVersion(String version) {
        sVersion = version;
    }

    @Override
    public void setSdkVersion(String sdkVersion) {
        sSdkVersion = sdkVersion;
    }

    public static boolean isDebugOn() {
        return sDebugOn;
    }

    public static boolean isStagingOn() {
        return sStagingOn;
    }

    public static String getAppKey() {
        return sAppKey;
    }

    public static String getAppToken() {
        return sAppToken;
    }

    /**
     * The plugin version the SDK read from the plugin APK.
     */
    public static String getVersion() {
        return sVersion;
    }

    public static String getSdkVersion() {
        return sSdkVersion;
    }
}
