/*
 * Checks that the debug and staging broadcasts named on Debugger switch the flags in three places:
 * the SDK, the plugin and analytics. The SDK is initialized first so its receiver exists. Each
 * broadcast is followed by draining the main looper, so the receiver has run before any flag is
 * read. The plugin's flags are read by reflection on PluginConfig as the plugin's own class loader
 * defines it, and that loader is fetched on a worker thread.
 */
package com.xiaomi.ad.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.miui.zeus.mimo.sdk.MimoSdk;
import com.miui.zeus.testing.TestHost;
import com.xiaomi.analytics.core.DebugManager;
import com.xiaomi.analytics.core.DebugManagerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class DebuggerTest {

    /** J11: the receiver MimoSdk.init registers switches the SDK, the plugin and analytics staging. */
    @Test
    public void adIntentsSwitchSdkPluginAndAnalyticsFlags() throws Exception {
        // Must come first: without the registered receiver, the next assertion sees an empty list
        // instead of one entry and fails.
        TestHost.initSdk();
        Class<?> pluginConfig = pluginLoader().loadClass("com.miui.mimo.plugin.PluginConfig");
        // Passes only if exactly one receiver listens for DEBUG_ON and it is registered as not
        // exported.
        DebugManagerTest.assertOnlyTheAppsOwnBroadcastsReach(Debugger.INTENT_DEBUG_ON);

        // Both ON actions go out before the check because assertFlags expects debug and staging to
        // share one value.
        send(Debugger.INTENT_DEBUG_ON);
        send(Debugger.INTENT_STAGING_ON);
        assertFlags(true, pluginConfig);

        // Turning both off again shows that the receiver also clears the flags.
        send(Debugger.INTENT_DEBUG_OFF);
        send(Debugger.INTENT_STAGING_OFF);
        assertFlags(false, pluginConfig);
    }

    /**
     * The reflective calls pass null as the target because the plugin methods are static; their
     * boxed Boolean results are compared to the autoboxed on.
     */
    private static void assertFlags(boolean on, Class<?> pluginConfig) throws Exception {
        assertEquals(on, MimoSdk.isDebugOn());
        assertEquals(on, pluginConfig.getMethod("isDebugOn").invoke(null));
        assertEquals(on, MimoSdk.isStagingOn());
        assertEquals(on, MimoSdkConfig.USE_STAGING);
        assertEquals(on, pluginConfig.getMethod("isStagingOn").invoke(null));
        // Debugger passes staging on to analytics with its own broadcast.
        assertEquals(on, DebugManager.stagingMode);
    }

    private static void send(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        // Broadcasts are delivered on the main looper, so without idle() the flags would be read
        // before the receiver ran.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The plugin's class loader; PluginHelper refuses to give it on the main thread. */
    private static ClassLoader pluginLoader() throws Exception {
        // task.get() blocks until the worker thread returns the loader and rethrows any failure
        // wrapped in ExecutionException.
        FutureTask<ClassLoader> task = new FutureTask<>(() -> PluginHelper.getInstance().getPluginClassLoaderBlocked());
        new Thread(task).start();
        return task.get();
    }
}
