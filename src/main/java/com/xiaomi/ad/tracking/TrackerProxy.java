/*
 * Forwards tracking calls to a tracker implementation class located at run time. A single eager
 * instance serves all callers. Each call resolves the class, from the plugin's class loader when
 * MimoSdkConfig.IS_SDK is set and by Class.forName otherwise, then calls its static getInstance
 * and the matching method by reflection. Any Throwable from loading or invoking is logged and not
 * thrown to the caller.
 */
package com.xiaomi.ad.tracking;

import android.content.Context;
import android.util.Log;

import com.miui.zeus.log.Logger;
import com.miui.zeus.pm.manager.IPlugin;
import com.miui.zeus.pm.manager.PluginFactory;
import com.xiaomi.ad.common.ITracker;
import com.xiaomi.ad.common.MimoSdkConfig;

public class TrackerProxy implements ITracker {
    private static final String TAG = "Tracker";

    private static final TrackerProxy INSTANCE = new TrackerProxy();
    private static final String TRACKER_IMPL_CLASS_NAME = "com.miui.mimo.plugin.utils.TrackerImpl";

    private TrackerProxy() {}

    public static TrackerProxy getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null when the plugin manager gives no plugin; the caller then fails on getMethod and
     * the failure is logged.
     */
    private Class<?> loadTrackerClass(Context context) throws Exception {
        Class<?> clazz = null;
        if (MimoSdkConfig.IS_SDK) {
            IPlugin plugin = PluginFactory.getPluginManager().loadPluginBlocked(MimoSdkConfig.getPlugUpdateInfo());
            if (plugin != null) {
                clazz = plugin.getClassLoader().loadClass(TRACKER_IMPL_CLASS_NAME);
            }
        } else {
            // Class.forName uses this class's own loader, so the implementation must be on the
            // same class path.
            clazz = Class.forName(TRACKER_IMPL_CLASS_NAME);
        }
        return clazz;
    }

    @Override
    public void trackMessage(Context context, String tag, String message) {
        try {
            Class<?> clazz = loadTrackerClass(context);
            // Passing null to invoke works because getInstance is static.
            Object obj = clazz.getMethod("getInstance").invoke(null);
            clazz.getMethod("trackMessage", new Class[]{Context.class, String.class, String.class})
                    .invoke(obj, new Object[]{context, tag, message});
        } catch (Throwable t) {
            Logger.error(TAG, String.format("trackMessage exception, " +
                    "tag:%s, message:%s", tag, message), t);
        }
    }

    @Override
    public void trackException(Context context, String tag, String message, Throwable t) {
        try {
            Class<?> clazz = loadTrackerClass(context);
            Object obj = clazz.getMethod("getInstance").invoke(null);
            clazz.getMethod("trackException", new Class[]{Context.class, String.class, String.class, Throwable.class})
                    .invoke(obj, new Object[]{context, tag, message, t});
        } catch (Throwable e) {
            // Logs the stack trace of the throwable being reported and passes e, the reflection
            // failure, as the logged cause.
            Logger.error(TAG, String.format("trackException exception, " +
                    "tag: %s, message: %s, exception: %s", tag, message, Log.getStackTraceString(t)), e);
        }
    }
}
