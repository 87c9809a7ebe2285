/*
 * Sets up the SDK and reports its state. init checks its arguments and that it runs on the main
 * thread, stores the context in GlobalHolder, and turns on debug or staging mode when marker files
 * exist. It then configures MimoSdkConfig and CrashMonitor, broadcasts the staging state, and
 * starts an async plugin load that reports to the optional listener. The getters read GlobalHolder
 * and PluginHelper.
 */
package com.miui.zeus.mimo.sdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.miui.zeus.crash.CrashMonitor;
import com.miui.zeus.mimo.sdk.api.IMimoSdkListener;
import com.miui.zeus.pm.manager.PluginFactory;
import com.miui.zeus.utils.GlobalHolder;
import com.miui.zeus.utils.PathUtils;
import com.miui.zeus.utils.device.DeviceInfo;
import com.miui.zeus.utils.file.FileUtils;
import com.xiaomi.ad.api.IPluginLoadListener;
import com.xiaomi.ad.common.MimoSdkConfig;
import com.xiaomi.ad.common.PluginHelper;

import java.io.File;

public class MimoSdk {

    private static final String TAG = "MimoSdk";

    private MimoSdk() {
    }

    /**
     * The value is stored in sEnableUpdate and passed to the plugin manager at once only when
     * GlobalHolder.getContext() does not throw IllegalStateException. init later sets it to false,
     * so only calls made after init decide the final setting.
     */
    public static void setEnableUpdate(boolean enable) {
        sEnableUpdate = enable;
        try {
            // Called only to see whether it throws.
            GlobalHolder.getContext();
            PluginFactory.getPluginManager().setEnableUpdate(sEnableUpdate);
        } catch (IllegalStateException e) {
            //ignore
        }
    }

    /**
     * 初始化Mimo sdk，必须在主线程调用
     *
     * @param context  不能为空
     * @param appId    不能为空
     * @param appKey   不能为空
     * @param appToken 不能为空
     * @param listener 插件加载结果回调，可为空
     */
    public static void init(Context context, String appId, String appKey, String appToken, IMimoSdkListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("Context can not be null!");
        }
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("AppId can not be empty!");
        }
        if (TextUtils.isEmpty(appKey)) {
            throw new IllegalArgumentException("AppKey can not be empty!");
        }
        if (TextUtils.isEmpty(appToken)) {
            throw new IllegalArgumentException("AppToken can't be empty!");
        }

        if (!DeviceInfo.isMainThread()) {
            throw new RuntimeException("init method must run in main thread");
        }

        // Must come before the marker-file checks and the staging broadcast, which read through
        // GlobalHolder.
        GlobalHolder.setContext(context);

        // Only the presence of a marker file matters; with no marker, the mode is left as it was.
        if (FileUtils.isFileExists(new File(PathUtils.getStorageDir(context), "mimo_debug"))) {
            setDebug(true);
        }
        if (FileUtils.isFileExists(new File(PathUtils.getStorageDir(context), "mimo_staging"))) {
            setStaging(true);
        }

        MimoSdkConfig.init(true, appId, appKey, appToken);

        CrashMonitor crashMonitor = CrashMonitor.getInstance();
        crashMonitor.init(context, "mimo");
        crashMonitor.addFilter("com.miui.mimo");
        crashMonitor.addFilter("com.miui.zeus");
        crashMonitor.addFilter("com.xiaomi.ad");

        // Reads GlobalHolder.isStagingOn, so it must follow the staging marker check above.
        sendStageBroadcast(context);

        sInitialed = true;
        // Overrides any earlier setEnableUpdate call before the plugin manager gets the value.
        sEnableUpdate = false;
        PluginFactory.getPluginManager().setEnableUpdate(sEnableUpdate);
        loadPluginAsync(listener);
    }

    private static final String BROADCAST_ANALYTICS_STAGE_ON = "com.xiaomi.analytics.intent.STAGING_ON";
    private static final String BROADCAST_ANALYTICS_STAGE_OFF = "com.xiaomi.analytics.intent.STAGING_OFF";

    private static void sendStageBroadcast(Context context) {
        if (GlobalHolder.isStagingOn()) {
            context.sendBroadcast(new Intent(BROADCAST_ANALYTICS_STAGE_ON));
        } else {
            context.sendBroadcast(new Intent(BROADCAST_ANALYTICS_STAGE_OFF));
        }
    }

    public static void setDebug(boolean isDebugOn) {
        MimoSdkConfig.setDebugOn(isDebugOn);
    }

    /**
     * Reads GlobalHolder, while setDebug writes through MimoSdkConfig.
     */
    public static boolean isDebugOn() {
        return GlobalHolder.isDebugOn();
    }

    /**
     * @return 返回SDK是否可以正常使用
     */
    public static boolean isSdkReady() {
        // Stays false until the async plugin load started by init reports success.
        return PluginHelper.getInstance().isLoadSucceeded();
    }

    public static void setStaging(boolean isStagingOn) {
        MimoSdkConfig.setStagingOn(isStagingOn);
    }

    public static boolean isStagingOn() {
        return GlobalHolder.isStagingOn();
    }

    /**
     * A null listener is allowed; the load result is then dropped.
     */
    private static void loadPluginAsync(final IMimoSdkListener listener) {
        Log.e(TAG, "loadPluginAsync in");
        PluginHelper.getInstance().asyncLoadPlugin(new IPluginLoadListener() {
            @Override
            public void onPluginLoadSuccess() {
                if (listener != null) {
                    listener.onSdkInitSuccess();
                }
            }

            @Override
            public void onPluginLoadFailed() {
                if (listener != null) {
                    listener.onSdkInitFailed();
                }
            }
        });
    }

    /**
     * Set at the end of init and read only by checkInit.
     */
    private static volatile boolean sInitialed;

    private static volatile boolean sEnableUpdate = true;

    @SuppressWarnings("unused")
    private static void checkInit() {
        if (!sInitialed) {
            throw new IllegalStateException("MimoSdk should be init before using");
        }
    }
}
