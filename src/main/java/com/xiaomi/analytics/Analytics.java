package com.xiaomi.analytics;

import android.content.Context;
import android.util.Log;

import com.xiaomi.analytics.core.DebugManager;
import com.xiaomi.analytics.util.AnalyticsLog;
import com.xiaomi.analytics.util.AppContext;

/**
 * Entry point of the analytics API. The first call of getInstance keeps the application context
 * and registers DebugManager for the analytics debug/staging broadcasts.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    private static volatile Analytics sInstance;

    private Context mContext;

    /**
     * Never throws; a failure while setting up is logged.
     */
    public static synchronized Analytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Analytics(context);
        }
        return sInstance;
    }

    private Analytics(Context context) {
        try {
            mContext = AppContext.getAppContext(context);
            DebugManager.getInstance(mContext).register();
        } catch (Exception e) {
            Log.e(AnalyticsLog.buildTag(TAG), "init e", e);
        }
    }

    public Tracker getTracker(String configKey) {
        return new Tracker(mContext, configKey);
    }

    public void setDebugOn(boolean debugOn) {
        AnalyticsLog.enabled = debugOn;
    }
}
