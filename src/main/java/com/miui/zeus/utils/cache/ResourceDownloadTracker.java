/*
 * Records the outcome of one resource download and sends it as an analytics event. start() stamps
 * the start time, addParams collects extra fields, and the first of onSuccess, onFailure or
 * onCacheHit sets the reason, while any later outcome call is logged and ignored. endSession sends
 * at most once. On a cached-pool thread it measures the duration, builds a custom action from the
 * recorded state and tracks it. Non-international builds track the action directly. International
 * builds track it with a GUID id type only when ad personalization is allowed, and otherwise send
 * nothing.
 */
package com.miui.zeus.utils.cache;

import android.content.Context;
import android.text.TextUtils;

import com.miui.zeus.log.Logger;
import com.miui.zeus.utils.GlobalHolder;
import com.miui.zeus.utils.CollectionUtils;
import com.miui.zeus.utils.MiuiUtils;
import com.miui.zeus.utils.ThreadUtils;
import com.miui.zeus.utils.device.DeviceInfo;
import com.miui.zeus.utils.network.NetworkUtils;
import com.miui.zeus.utils.task.NamedTask;
import com.xiaomi.analytics.Action;
import com.xiaomi.analytics.Actions;
import com.xiaomi.analytics.Analytics;
import com.xiaomi.analytics.LogEvent;
import com.xiaomi.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

public class ResourceDownloadTracker implements DownloadTracker {
    private static final String TAG = "ResourceDownloadTracker";
    private Context context;
    private long startTime;
    /**
     * Set only inside the endSession task, just before buildAction reads it.
     */
    private long duration;
    private String url;
    private String adId;
    /**
     * Set only by onFailure, so success and cache-hit events carry no msg.
     */
    private String message;
    private String reason;
    /**
     * Makes the first recorded outcome win over any that follow.
     */
    private boolean finished;
    /**
     * When false, endSession sends nothing.
     */
    private boolean enabled = true;
    /**
     * Makes endSession one-shot.
     */
    private boolean ended;
    private Map<String, String> extras = new HashMap<>();

    public ResourceDownloadTracker(Context context, String url, String adId, boolean enabled) {
        this.context = context;
        this.url = url;
        this.adId = adId;
        this.enabled = enabled;
    }

    @Override
    public void start() {
        // Without this call startTime stays 0, and dlat becomes the whole current epoch time in
        // milliseconds.
        startTime = System.currentTimeMillis();
    }

    @Override
    public void addParams(Map<String, String> map) {
        // Later calls overwrite earlier values for the same key, and a null map throws
        // NullPointerException from HashMap.putAll.
        extras.putAll(map);
    }

    @Override
    public void onSuccess() {
        if (finished) {
            Logger.warn(TAG, String.format("skip downloadSuccess url : %s, adId : %s", url, adId));
            return;
        }
        Logger.debug(TAG, String.format("downloadSuccess url : %s, adId : %s", url, adId));
        reason = "download_success";
        finished = true;
    }

    @Override
    public void onFailure(String msg) {
        if (finished) {
            Logger.warn(TAG, String.format("skip downloadFailed url : %s, adId : %s, error : %s", url, adId, msg));
            return;
        }
        Logger.debug(TAG, String.format("downloadFailed url : %s, adId : %s, error : %s", url, adId, msg));
        // The match is case-sensitive: "SocketTimeoutException" gives download_timeout, while
        // "read timeout" gives download_fail.
        if (isTimeout(msg)) {
            reason = "download_timeout";
        } else {
            reason = "download_fail";
        }
        message = msg;
        finished = true;
    }

    @Override
    public void onCacheHit() {
        if (finished) {
            Logger.warn(TAG, String.format("skip cacheHint url : %s, adId : %s", url, adId));
            return;
        }
        Logger.debug(TAG, String.format("cacheHint url : %s, adId : %s", url, adId));
        reason = "download_hit";
        finished = true;
    }

    @Override
    public void endSession() {
        // If no outcome was recorded before this call, reason is still null when the event is
        // built.
        if (!enabled || ended) {
            Logger.warn(TAG, String.format("skip endSession, reason is %s, msg is %s", reason, message));
            return;
        }
        // The flag is set before scheduling, so a second call is skipped even while the first task
        // is still pending.
        ended = true;
        ThreadUtils.CACHED_POOL.execute(new NamedTask(TAG, "endSession") {
            @Override
            protected void execute() throws Exception {
                // The duration is measured when the task runs, so it includes any wait for a pool
                // thread.
                duration = elapsedTime();
                Action action = buildAction();
                Logger.debug(TAG, String.format("endSession, reason is %s, msg is %s", reason, message));

                Tracker tracker = Analytics.getInstance(GlobalHolder.getContext()).getTracker("systemadsolution_sdkdiagnosislog");
                if (!MiuiUtils.isInternationalBuild()) {
                    tracker.track("com.miui.systemAdSolution", action);
                } else if (!MiuiUtils.isAdPersonalizationAllowed(GlobalHolder.getContext())) {
                    Logger.error(TAG, "current region is not enable gaid");
                    return;
                } else {
                    tracker.track("com.miui.systemAdSolution", action, LogEvent.IdType.TYPE_GUID);
                }
            }
        });
    }

    private Action buildAction() {
        Action customAction = Actions.newCustomAction();
        customAction.addParam("e", "DOWNLOAD")
                .addParam("r", reason)
                .addParam("n", NetworkUtils.getNetworkType(context))
                .addParam("pn", GlobalHolder.getContext().getPackageName())
                .addParam("url", url)
                .addParam("as", DeviceInfo.getAndroidVersion())
                .addParam("dlat", duration)
                .addParam("adId", adId)
                .addParam("traceId", GlobalHolder.getTraceId());
        // Only a failure with a non-empty message adds msg.
        if (!TextUtils.isEmpty(message)) {
            customAction.addParam("msg", message);
        }
        // Extras are added after the fixed parameters, one addParam call per key.
        if (!CollectionUtils.isEmptyMap(extras)) {
            for (String key : extras.keySet()) {
                customAction.addParam(key, extras.get(key));
            }
        }
        return customAction;
    }

    private long elapsedTime() {
        return System.currentTimeMillis() - startTime;
    }

    private boolean isTimeout(String error) {
        // A null or empty error is never treated as a timeout.
        if (!TextUtils.isEmpty(error) && error.contains("Timeout")) {
            return true;
        }
        return false;
    }
}
