/*
 * Holds one plugin's update settings: its name, SDK and joiner API versions, update URL, app key
 * and token, expected signature MD5, and whether a pre-bundled asset copy is expected. Every field
 * is final except the current plugin version, which is set after construction through a chaining
 * setter and read whenever an update request or its clientInfo is built.
 */
package com.miui.zeus.pm.manager;

import com.miui.zeus.utils.Version;

public final class PluginUpdaterInfo {
    private final String mPluginName;
    private final Version mSdkVersion;
    private final Version mSdkJoinerApiVersion;
    private final String mUpdateUrl;
    private final String mAppKey;
    private final String mAppToken;
    private final String mSignatureMd5;
    /**
     * True whenever the shorter constructor is used.
     */
    private final boolean mNeedPreAsset;
    /**
     * Null until setCurrentPluginVersion runs; update requests call toString on it, so it must be
     * set before any request is built.
     */
    private Version mCurrentPluginVersion;

    /**
     * Same as the full constructor, with needPreAsset fixed to true.
     */
    public PluginUpdaterInfo(String pluginName,
                             Version sdkVersion,
                             Version sdkJoinerApiVersion,
                             String updateUrl,
                             String appKey,
                             String appToken,
                             String signatureMd5) {
        mPluginName = pluginName;
        mSdkVersion = sdkVersion;
        mSdkJoinerApiVersion = sdkJoinerApiVersion;
        mUpdateUrl = updateUrl;
        mAppKey = appKey;
        mAppToken = appToken;
        mSignatureMd5 = signatureMd5;
        mNeedPreAsset = true;
    }

    public PluginUpdaterInfo(String pluginName,
                             Version sdkVersion,
                             Version sdkJoinerApiVersion,
                             String updateUrl,
                             String appKey,
                             String appToken,
                             String signatureMd5,
                             boolean needPreAsset) {
        mPluginName = pluginName;
        mSdkVersion = sdkVersion;
        mSdkJoinerApiVersion = sdkJoinerApiVersion;
        mUpdateUrl = updateUrl;
        mAppKey = appKey;
        mAppToken = appToken;
        mSignatureMd5 = signatureMd5;
        mNeedPreAsset = needPreAsset;
    }

    public String getPluginName() {
        return mPluginName;
    }

    public Version getSdkVersion() {
        return mSdkVersion;
    }

    public Version getSdkJoinerApiVersion() {
        return mSdkJoinerApiVersion;
    }

    public String getUpdateUrl() {
        return mUpdateUrl;
    }

    public String getAppKey() {
        return mAppKey;
    }

    public String getAppToken() {
        return mAppToken;
    }

    /**
     * Returns this so the call can be chained straight onto construction.
     */
    public PluginUpdaterInfo setCurrentPluginVersion(Version version) {
        mCurrentPluginVersion = version;
        return this;
    }

    public Version getCurrentPluginVersion() {
        return mCurrentPluginVersion;
    }

    public String getSignatureMd5() {
        return mSignatureMd5;
    }

    public boolean getNeedPreAsset() {
        return mNeedPreAsset;
    }
}
