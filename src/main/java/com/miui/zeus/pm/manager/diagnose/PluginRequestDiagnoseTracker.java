/*
 * Reports failed update requests under the PLUGIN_UPDATE event; a request that ends with no error
 * message turns reporting off, so only failures are sent. Latency is the session time, and size
 * and download time are sent as 0.
 */
package com.miui.zeus.pm.manager.diagnose;

import android.content.Context;
import android.text.TextUtils;

import com.miui.zeus.utils.device.DeviceInfo;
import com.xiaomi.analytics.Action;

public class PluginRequestDiagnoseTracker extends PluginDiagnoseTrackerBase {
    private String mDownloadUrl;

    public PluginRequestDiagnoseTracker(Context context) {
        super(context, "PLUGIN_UPDATE");
    }

    public PluginRequestDiagnoseTracker setDownloadUrl(String downloadUrl) {
        mDownloadUrl = downloadUrl;
        return this;
    }
    
    /**
     * Zero until startSession has run.
     */
    public long getStartTime() {
        return mStartTime;
    }
    
    /**
     * Only the failure branch assigns mReason; a timeout is recognized by the substring "Timeout".
     */
    @Override
    protected PluginDiagnoseTrackerBase setReason(boolean success) {
        if (!success) {
            if(mErrorMessage.contains("Timeout")){
                mReason = "request_timeout";
            }else{
                mReason = "request_fail";
            }
        }
        return this;
    }
    
    @Override
    protected void fillCustomizedAction(Action action) {
        action.addParam("url", mDownloadUrl)
        .addParam("fs", 0)
        .addParam("as", DeviceInfo.getAndroidVersion())
        .addParam("lat", getFetchTime())
        .addParam("dlat", 0);
    }

    @Override
    protected void endSessionInternal() {
        if (TextUtils.isEmpty(mErrorMessage)) {
            mNeedTrack = false;
        } else {
            setReason(false);
        }
    }
}
