/*
 * Builds the clientInfo JSON string sent with update requests: device, user and application
 * sections from ClientInfoUtils, plus a context section naming the plugin, its current version,
 * the SDK version and the joiner API version.
 */
package com.miui.zeus.pm.manager;

import android.content.Context;

import com.miui.zeus.log.Logger;
import com.miui.zeus.utils.clientInfo.ClientInfoUtils;

import org.json.JSONObject;

final class PluginUpdaterClientInfo {
    private static final String TAG = "PluginUpdaterClientInfo";
    private Context mContext;
    private PluginUpdaterInfo mPluginUpdaterInfo;

    public PluginUpdaterClientInfo(Context context, PluginUpdaterInfo pluginUpdaterInfo) {
        this.mContext = context;
        this.mPluginUpdaterInfo = pluginUpdaterInfo;
    }

    private JSONObject buildDeviceInfo() {
        return ClientInfoUtils.getDeviceInfo(mContext);
    }

    private JSONObject buildUserInfo() {
        return ClientInfoUtils.getUserInfo(mContext);
    }

    private JSONObject buildApplicationInfo() {
        return ClientInfoUtils.getApplicationInfo(mContext);
    }

    /**
     * The Version objects are stored as objects, so the JSON output uses their string form; if a
     * put throws, the error is logged and the fields already added are kept.
     */
    private JSONObject buildContext() {
        JSONObject result = new JSONObject();
        try {
            result.put("pln", mPluginUpdaterInfo.getPluginName());
            result.put("plv", mPluginUpdaterInfo.getCurrentPluginVersion());
            result.put("sv", mPluginUpdaterInfo.getSdkVersion());
            result.put("jav", mPluginUpdaterInfo.getSdkJoinerApiVersion());
        } catch (Exception e) {
            Logger.error(TAG, "buildCommonApplicationInfo exception", e);
        }
        return result;
    }

    /**
     * An exception stops filling at the failing section, but a string is still returned, at worst
     * "{}".
     */
    public String clientInfo() {
        JSONObject result = new JSONObject();

        try {
            result.put("deviceInfo", buildDeviceInfo());
            result.put("userInfo", buildUserInfo());
            result.put("applicationInfo", buildApplicationInfo());
            result.put("context", buildContext());
        } catch (Exception e) {
            Logger.error(TAG, "clientInfo exception", e);
        }

        return result.toString();
    }

}
