package com.miui.mimo.plugin;

import com.xiaomi.ad.api.IAdError;

/**
 * Stand-in for the ad plugin (the ad service, which is not rebuilt here): an error that
 * {@link CoreManager} reports to an IAdEventListener. The SDK's IAdError proxy reads the message
 * through getErrorName, so both names give it.
 */
public class PluginAdError implements IAdError {

    private final int mErrorId;
    private final String mErrorName;

    PluginAdError(int errorId, String errorName) {
        mErrorId = errorId;
        mErrorName = errorName;
    }

    @Override
    public int getErrorId() {
        return mErrorId;
    }

    @Override
    public String getErrorMessage() {
        return mErrorName;
    }

    public String getErrorName() {
        return mErrorName;
    }
}
