/*
 * Keeps static SDK settings and builds plugin update information. init stores the mode and app id,
 * registers the Debugger receiver, sets the log tag prefix and stores the key and token. Debug and
 * staging setters pass the flag on to the logger, GlobalHolder and PluginHelper. getUpdateServer
 * reads USE_STAGING, while the update URL used in getPlugUpdateInfo reads GlobalHolder's staging
 * flag and can be overridden by the mimo.update.url system property.
 */
package com.xiaomi.ad.common;

import com.miui.zeus.log.Logger;
import com.miui.zeus.pm.manager.PluginUpdaterInfo;
import com.miui.zeus.utils.GlobalHolder;
import com.miui.zeus.utils.Version;
import com.xiaomi.ad.api.JoinerAPIConfig;

public final class MimoSdkConfig {

    private static final Version SDK_VERSION = new Version(2, 4, 1);
    private static final String STAGING_UPDATE_SERVER = "https://test.updates.example/client/upgrade/mimo/v1";
    private static final String UPDATE_SERVER = "https://updates.example/client/upgrade/mimo/v1";
    private static final String UPDATE_PLUGIN_APP_KEY = "YOUR_UPDATE_APP_KEY";
    private static final String UPDATE_PLUGIN_APP_TOKEN = "";
    private static final String MIMO_PLUGIN_NAME = "mimo";
    private static final String LOG_PREFIX = "mimo-sdk-";

    private static final String SIGNATURE_MD5 = "c14544e18450a763c7f009cc9b892ad7";

    private static String sAppId;
    private static String sAppKey;
    private static String sAppToken;

    /**
     * Written by Debugger when a staging broadcast arrives; read only by getUpdateServer.
     */
    public static boolean USE_STAGING = false;
    public static boolean DEBUG = false;
    /**
     * When true, TrackerProxy loads its tracker class from the plugin rather than from its own
     * class path.
     */
    public static boolean IS_SDK = false;

    private MimoSdkConfig() {
    }

    /**
     * Debugger is built from GlobalHolder's context at this point, and later init calls reuse the
     * existing Debugger.
     */
    public static void init(boolean isSdk, String appId, String validatePairB64, String validateToken) {
        IS_SDK = isSdk;
        sAppId = appId;
        Debugger.getDebugger(GlobalHolder.getContext()).register();
        Logger.setTagPrefix(LOG_PREFIX);
        setValidatePair(validatePairB64, validateToken);
    }

    /**
     * Built anew on every call, so a staging change affects the URL of later calls.
     */
    public static PluginUpdaterInfo getPlugUpdateInfo() {
        return new PluginUpdaterInfo(MIMO_PLUGIN_NAME, SDK_VERSION, JoinerAPIConfig.API_VERSION,
                getUpdateUrl(), UPDATE_PLUGIN_APP_KEY,
                UPDATE_PLUGIN_APP_TOKEN, SIGNATURE_MD5, false);
    }

    /**
     * One switch reaches three places: the logger, GlobalHolder and the plugin.
     */
    public static void setDebugOn(boolean isDebug) {
        Logger.setDebugOn(isDebug);
        GlobalHolder.setDebugOn(isDebug);

        PluginHelper.getInstance().setPluginDebugOn(isDebug);
    }

    /**
     * USE_STAGING is not changed here; Debugger sets it separately.
     */
    public static void setStagingOn(boolean isStagingOn) {
        GlobalHolder.setStagingOn(isStagingOn);

        PluginHelper.getInstance().setPluginStagingOn(isStagingOn);
    }

    public static String getUpdateServer() {
        return USE_STAGING ? STAGING_UPDATE_SERVER : UPDATE_SERVER;
    }

    public static String getCurrentVersionString() {
        return SDK_VERSION.toString();
    }

    /**
     * Stores both strings as given, with no decoding.
     */
    private static void setValidatePair(String validatePairB64, String validateToken) {
        sAppKey = validatePairB64;
        sAppToken = validateToken;
    }

    private static String getUpdateUrl() {
        // With the property unset and GlobalHolder staging on, this returns STAGING_UPDATE_SERVER;
        // a set property wins regardless of staging.
        return System.getProperty("mimo.update.url", GlobalHolder.isStagingOn() ? STAGING_UPDATE_SERVER : UPDATE_SERVER);
    }

    public static String getAppKey() {
        return sAppKey;
    }

    public static String getAppToken() {
        return sAppToken;
    }

    public static String getAppId() {
        return sAppId;
    }
}
