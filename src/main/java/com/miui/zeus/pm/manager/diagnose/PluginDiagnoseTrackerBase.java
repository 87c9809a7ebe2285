/*
 * Base for diagnostic trackers that time one plugin operation and report it as an analytics
 * action. A caller runs startSession, fills fields through the chaining setters, then runs
 * endSession. endSession stamps the end time, lets the subclass pick the reason and whether to
 * report, builds the shared parameters, adds the subclass's own, and sends the action only if
 * mNeedTrack is still true. Subclasses derive the reason code in setReason from mErrorMessage and
 * other state.
 */
package com.miui.zeus.pm.manager.diagnose;

import android.content.Context;

import com.miui.zeus.utils.GlobalHolder;
import com.miui.zeus.utils.network.NetworkUtils;
import com.miui.zeus.utils.track.TrackUtils;
import com.xiaomi.analytics.Action;
import com.xiaomi.analytics.Actions;

public abstract class PluginDiagnoseTrackerBase {
    private static final String TAG = "PluginDiagnoseTrackerBase";
    protected final Context mContext;
    protected final String mEvent;
    protected String mReason;
    
    protected String mPluginName;
    protected String mSdkVersion;
    protected String mPluginVersion;
    protected String mErrorMessage;
    protected long mStartTime;
    protected long mEndTime;
    /**
     * Subclasses may clear this in endSessionInternal to suppress reporting.
     */
    protected boolean mNeedTrack = true; //default is true, need track
    protected boolean mPluginExisted;
    
    protected PluginDiagnoseTrackerBase(Context context, String event) {
        mContext = context;
        mEvent = event;
    }
    
    protected abstract PluginDiagnoseTrackerBase setReason(boolean success);
    protected abstract void fillCustomizedAction(Action action);

    protected abstract void endSessionInternal();

    public final void startSession() {
        mStartTime = System.currentTimeMillis();
    }

    /**
     * endSessionInternal must run before buildCommonAction because it sets mReason, which the
     * common action reads; in the other order the action would carry an unset reason.
     */
    public final void endSession() {
        mEndTime = System.currentTimeMillis();

        endSessionInternal();

        Action action = buildCommonAction();
        fillCustomizedAction(action);
        if (mNeedTrack) {
            doTrack(action);
        }
    }

    public final PluginDiagnoseTrackerBase setPluginVersion(String pluginVersion) {
        mPluginVersion = pluginVersion;
        return this;
    }

    public final PluginDiagnoseTrackerBase setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
        return this;
    }
    
    public final PluginDiagnoseTrackerBase setSdkVersion(String sdkVersion) {
        mSdkVersion = sdkVersion;
        return this;
    }
    
    public final PluginDiagnoseTrackerBase setPluginName(String pluginName) {
        mPluginName = pluginName;
        return this;
    }
    
    public final PluginDiagnoseTrackerBase setPluginExisted(boolean pluginExisted) {
        mPluginExisted = pluginExisted;
        return this;
    }
    
    /**
     * Milliseconds from startSession to endSession, e.g. start 1000 and end 1450 give 450;
     * meaningful only after both have run.
     */
    public final long getFetchTime() {
        return mEndTime - mStartTime;
    }

    /**
     * Short keys: e event, r reason, biz plugin name, n network type, ver SDK version, pver plugin
     * version, pn host package, msg error message.
     */
    private final Action buildCommonAction() {
        return Actions.newCustomAction().addParam("e", mEvent)
                .addParam("r", mReason)
                .addParam("biz", mPluginName)
                .addParam("traceId", GlobalHolder.getTraceId())
                .addParam("n", NetworkUtils.getNetworkType(mContext))
                .addParam("ver", mSdkVersion)
                .addParam("pver", mPluginVersion)
                .addParam("pn", mContext.getPackageName())
                .addParam("msg", mErrorMessage);
    }
    
    /**
     * Every tracker reports under this same event name; the "e" and "r" params tell the reports
     * apart.
     */
    private final void doTrack(Action action) {
        TrackUtils.trackAction("systemadsolution_sdkdiagnosislog", action);
    }
}
