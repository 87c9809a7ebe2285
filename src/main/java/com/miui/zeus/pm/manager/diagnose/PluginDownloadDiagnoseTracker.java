/*
 * Reports a plugin download under the PLUGIN_UPDATE event, adding the download URL, file size,
 * Android version, request latency and download duration. The reason is "success" when no error
 * message was set; otherwise it is chosen by substrings of that message.
 */
package com.miui.zeus.pm.manager.diagnose;

import android.content.Context;
import android.text.TextUtils;

import com.miui.zeus.utils.device.DeviceInfo;
import com.xiaomi.analytics.Action;

public class PluginDownloadDiagnoseTracker extends PluginDiagnoseTrackerBase {
    private long mPluginSize;
    private String mDownloadUrl;
    private long mRequestElapse;

    public PluginDownloadDiagnoseTracker(Context context) {
        super(context, "PLUGIN_UPDATE");
    }

    public PluginDownloadDiagnoseTracker setDownloadUrl(String downloadUrl) {
        mDownloadUrl = downloadUrl;
        return this;
    }

    public PluginDownloadDiagnoseTracker setPluginSize(long pluginSize) {
        mPluginSize = pluginSize;
        return this;
    }

    public PluginDownloadDiagnoseTracker setNeedTrack(boolean needTrack) {
        mNeedTrack = needTrack;
        return this;
    }

    public PluginDownloadDiagnoseTracker setRequestElapse(long requestElapse) {
        mRequestElapse = requestElapse;
        return this;
    }

    /**
     * Checks run in order, so a message containing both "Timeout" and "pluginAlreadyExist" maps to
     * "download_timeout"; when success is false, mErrorMessage must be non-null.
     */
    @Override
    protected PluginDiagnoseTrackerBase setReason(boolean success) {
        if (success) {
            mReason = "success";
        } else if(mErrorMessage.contains("Timeout")){
            mReason = "download_timeout";
        }else if(mErrorMessage.contains("pluginAlreadyExist")){
            mReason = "existed";
        } else {
            mReason = "download_fail";
        }
        return this;
    }

    /**
     * A null or empty message counts as success, so setErrorMessage("") still reports "success".
     */
    @Override
    protected void endSessionInternal() {
        if (TextUtils.isEmpty(mErrorMessage)) {
            setReason(true);
        } else {
            setReason(false);
        }
    }

    @Override
    protected void fillCustomizedAction(Action action) {
        // "lat" is the elapse value the caller supplied, while "dlat" is the session time between
        // startSession and endSession.
        action.addParam("url", mDownloadUrl)
                .addParam("fs", mPluginSize)
                .addParam("as", DeviceInfo.getAndroidVersion())
                .addParam("lat", mRequestElapse)
                .addParam("dlat", getFetchTime());
    }
}
