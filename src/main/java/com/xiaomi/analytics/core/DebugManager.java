/*
 * Lets broadcasts switch debug logging and a staging flag at runtime. A single process-wide
 * instance from getInstance keeps a context and registers one receiver for four actions. On each
 * broadcast, onReceive sets either AnalyticsLog.enabled or the static stagingMode flag, depending
 * on the action. The registered flag makes repeated register calls add the receiver once.
 * unregister removes it unconditionally, so it should only follow a register.
 */
package com.xiaomi.analytics.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.xiaomi.analytics.util.AnalyticsLog;
import com.xiaomi.analytics.util.AppContext;

public class DebugManager {
    private static final String TAG = "Debugger";
    private static final String ACTION_DEBUG_ON = "com.xiaomi.analytics.intent.DEBUG_ON";
    private static final String ACTION_DEBUG_OFF = "com.xiaomi.analytics.intent.DEBUG_OFF";
    private static final String ACTION_STAGING_ON = "com.xiaomi.analytics.intent.STAGING_ON";
    private static final String ACTION_STAGING_OFF = "com.xiaomi.analytics.intent.STAGING_OFF";

    private static volatile DebugManager instance;
    private volatile boolean registered;
    private Context context;
    // switched by the staging broadcasts
    public static boolean stagingMode = false;
    private DebugManager(Context context) {
        registered = false;
        this.context = AppContext.getAppContext(context);
    }

    /**
     * Created on the first call only; the context passed to any later call is ignored.
     */
    public static synchronized DebugManager getInstance(Context context) {
        if (instance == null) {
            instance = new DebugManager(context);
        }
        return instance;
    }

    public void register() {
        // Returns early so a second register does not add the same receiver again.
        if (registered) {
            return;
        }
        registered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_DEBUG_ON);
        filter.addAction(ACTION_DEBUG_OFF);
        filter.addAction(ACTION_STAGING_ON);
        filter.addAction(ACTION_STAGING_OFF);
        // Only this app's own broadcasts switch the flags; Android offers no such restriction
        // before API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public void unregister() {
        // Android throws IllegalArgumentException here if this receiver is not currently
        // registered with the context, such as when register was never called.
        context.unregisterReceiver(receiver);
        registered = false;
    }

    /**
     * The same receiver object is passed to both registerReceiver and unregisterReceiver, which is
     * what lets unregister remove it.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            Log.d(AnalyticsLog.buildTag(TAG), "action = " + action);
            // Each action sets one flag; an action matching none of the four changes nothing.
            if (ACTION_DEBUG_ON.equals(action)) {
                AnalyticsLog.enabled = true;
            } else if (ACTION_DEBUG_OFF.equals(action)) {
                AnalyticsLog.enabled = false;
            } else if (ACTION_STAGING_ON.equals(action)) {
                stagingMode = true;
            } else if (ACTION_STAGING_OFF.equals(action)) {
                stagingMode = false;
            }
        }
    };
}
