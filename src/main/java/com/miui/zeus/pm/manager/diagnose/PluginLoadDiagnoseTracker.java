/*
 * Reports plugin initialization under the PLUGIN_INIT event with only the common parameters; a
 * failure's reason depends on whether setPluginExisted marked the plugin as present.
 */
package com.miui.zeus.pm.manager.diagnose;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.analytics.Action;

public class PluginLoadDiagnoseTracker extends PluginDiagnoseTrackerBase {
    public PluginLoadDiagnoseTracker(Context context) {
        super(context, "PLUGIN_INIT");
    }
    
    /**
     * Adds nothing beyond the common parameters.
     */
    @Override
    protected void fillCustomizedAction(Action action) {
    }
    
    @Override
    protected PluginDiagnoseTrackerBase setReason(boolean success) {
        if (success) {
            mReason = "success";
        } else if(!success && mPluginExisted) {
            mReason = "fail_existent";
        } else {
            mReason = "fail_nonexistent";
        }
        return this;
    }

    /**
     * Success means simply that no error message was set.
     */
    @Override
    protected void endSessionInternal() {
        if (TextUtils.isEmpty(mErrorMessage)) {
            setReason(true);
        } else {
            setReason(false);
        }
    }
}
