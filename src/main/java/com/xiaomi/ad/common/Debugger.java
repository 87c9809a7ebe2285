/*
 * Lets debug and staging modes be switched at runtime through broadcast actions. A single instance
 * keeps a context from the first getDebugger call; register installs a receiver for four actions
 * and unregister removes it, and a flag turns repeated calls of either into no-ops. Received
 * actions call the matching MimoSdkConfig setter, and the staging actions also update
 * MimoSdkConfig.USE_STAGING and send an analytics staging broadcast.
 */
package com.xiaomi.ad.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.miui.zeus.log.Logger;
import com.miui.zeus.utils.device.DeviceInfo;

public class Debugger {
    public static final String TAG = "Debugger";

    /**
     * These four actions are the ones the receiver listens for.
     */
    public static final String INTENT_DEBUG_ON = "com.xiaomi.ad.intent.DEBUG_ON";
    public static final String INTENT_DEBUG_OFF = "com.xiaomi.ad.intent.DEBUG_OFF";
    public static final String INTENT_STAGING_ON = "com.xiaomi.ad.intent.STAGING_ON";
    public static final String INTENT_STAGING_OFF = "com.xiaomi.ad.intent.STAGING_OFF";
    /**
     * These two actions are only sent, by configStagingOn, never received here.
     */
    public static final String INTENT_ANALYTICS_STAGING_ON = "com.xiaomi.analytics.intent.STAGING_ON";
    public static final String INTENT_ANALYTICS_STAGING_OFF = "com.xiaomi.analytics.intent.STAGING_OFF";

    private Context mContext;
    /**
     * Prevents registering the same receiver twice or unregistering one that was never registered,
     * which Android rejects.
     */
    private boolean mIsRegistered = false;
    private static Debugger sInstance;

    private Debugger(Context context) {
        mContext = DeviceInfo.getAppContext(context);
    }

    /**
     * Synchronized so only one instance is created; the context argument is used only on the first
     * call and ignored afterwards.
     */
    public static synchronized Debugger getDebugger(Context context){
        if (sInstance == null) {
            sInstance = new Debugger(context);
        }
        return sInstance;
    }

    public void register() {
        if (mIsRegistered) {
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(INTENT_DEBUG_ON);
        filter.addAction(INTENT_DEBUG_OFF);
        filter.addAction(INTENT_STAGING_ON);
        filter.addAction(INTENT_STAGING_OFF);

        // Only this app's own broadcasts switch the flags; Android offers no such restriction
        // before API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mDebugReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mDebugReceiver, filter);
        }

        // Set only after registration returns, so a failed registerReceiver leaves the flag false.
        mIsRegistered = true;
    }

    public void unregister() {
        if (!mIsRegistered) {
            return;
        }

        // Must use the same receiver object that was registered, which is why it is kept in a
        // field.
        mContext.unregisterReceiver(mDebugReceiver);

        mIsRegistered = false;
    }

    private BroadcastReceiver mDebugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions outside the four listed fall through every branch and change nothing.
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            Logger.debug(TAG, "action = "+ action);

            if (INTENT_DEBUG_ON.equals(action)) {
                MimoSdkConfig.setDebugOn(true);
            } else if (INTENT_DEBUG_OFF.equals(action)) {
                MimoSdkConfig.setDebugOn(false);
            } else if (INTENT_STAGING_ON.equals(action)) {
                MimoSdkConfig.setStagingOn(true);
                // Staging needs both the setter and configStagingOn; the setter leaves USE_STAGING
                // untouched.
                configStagingOn(true);
            } else if (INTENT_STAGING_OFF.equals(action)) {
                MimoSdkConfig.setStagingOn(false);
                configStagingOn(false);
            }
        }
    };

    private void configStagingOn(boolean on) {
        // Writes the public static flag read by MimoSdkConfig.getUpdateServer.
        MimoSdkConfig.USE_STAGING = on;
        if (on) {
            Intent intent = new Intent();
            intent.setAction(INTENT_ANALYTICS_STAGING_ON);
            mContext.sendBroadcast(intent);
        } else {
            Intent intent = new Intent();
            intent.setAction(INTENT_ANALYTICS_STAGING_OFF);
            mContext.sendBroadcast(intent);
        }
    }
}
