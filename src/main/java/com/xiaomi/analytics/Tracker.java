package com.xiaomi.analytics;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.xiaomi.analytics.core.AnalyticsConstants;
import com.xiaomi.analytics.util.AnalyticsLog;
import com.xiaomi.analytics.util.TaskRunner;

import java.util.List;

/**
 * Tracks actions under one config key. Each action becomes a LogEvent that is sent, on a pool
 * thread, to the analytics service app as an explicit broadcast.
 */
public class Tracker {
    private static final String TAG = "Tracker";

    /**
     * The broadcast the analytics service app receives; the extras below carry the event.
     */
    public static final String ACTION_TRACK = "com.xiaomi.analytics.intent.TRACK";
    public static final String EXTRA_CONFIG_KEY = "configKey";
    public static final String EXTRA_APP_ID = "appId";
    /** The name of a LogEvent.IdType. */
    public static final String EXTRA_ID_TYPE = "idType";
    /** The JSON text of the action's parameters. */
    public static final String EXTRA_CONTENT = "content";
    /** The ad monitor urls as a string ArrayList, present for an AdAction only. */
    public static final String EXTRA_AD_MONITORS = "adMonitors";

    private final Context mContext;
    private final String mConfigKey;

    Tracker(Context context, String configKey) {
        mContext = context;
        mConfigKey = configKey;
    }

    public void track(String appId, Action action) {
        track(appId, action, LogEvent.IdType.TYPE_DEFAULT);
    }

    /**
     * The event is built here, on the caller's thread, and only delivered later.
     */
    public void track(String appId, Action action, LogEvent.IdType idType) {
        List<String> adMonitors = null;
        if (action instanceof AdAction) {
            adMonitors = ((AdAction) action).getAdMonitors();
        }
        final LogEvent event = new LogEvent(mConfigKey, appId, idType, action.getContentString(),
                adMonitors);
        AnalyticsLog.debug(TAG, "track " + mConfigKey + ", " + appId + ": " + event.getContent());
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                deliver(event);
            }
        });
    }

    private void deliver(LogEvent event) {
        try {
            Intent intent = new Intent(ACTION_TRACK);
            intent.setPackage(AnalyticsConstants.PACKAGE_NAME);
            intent.putExtra(EXTRA_CONFIG_KEY, event.getConfigKey());
            intent.putExtra(EXTRA_APP_ID, event.getAppId());
            intent.putExtra(EXTRA_ID_TYPE, event.getIdType().name());
            intent.putExtra(EXTRA_CONTENT, event.getContent());
            if (event.getAdMonitors() != null) {
                intent.putStringArrayListExtra(EXTRA_AD_MONITORS, event.getAdMonitors());
            }
            mContext.sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(AnalyticsLog.buildTag(TAG), "deliver e", e);
        }
    }
}
