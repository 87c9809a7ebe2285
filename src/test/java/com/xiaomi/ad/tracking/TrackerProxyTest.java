/*
 * Checks that TrackerProxy hands messages and exceptions to the plugin's TrackerImpl. It reads the
 * plugin's recorded entries by reflection, through the plugin's own class loader, and compares
 * them in the order they were tracked.
 */
package com.xiaomi.ad.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.miui.zeus.testing.TestHost;
import com.xiaomi.ad.common.PluginHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class TrackerProxyTest {

    /** J14: messages and exceptions reach the plugin's TrackerImpl. */
    @Test
    public void trackCallsReachThePluginTracker() throws Exception {
        // The SDK must be initialized so that a plugin exists for the proxy to call.
        TestHost.initSdk();
        Context app = RuntimeEnvironment.getApplication();
        Throwable error = new IllegalStateException("bad");

        TrackerProxy.getInstance().trackMessage(app, "t1", "hello");
        TrackerProxy.getInstance().trackException(app, "t2", "failed", error);

        // getRecords is static, so it is invoked with a null target, and the result is only used
        // through the List interface.
        List<?> records = (List<?>) pluginLoader().loadClass("com.miui.mimo.plugin.utils.TrackerImpl")
                .getMethod("getRecords").invoke(null);
        // The message lists the records, so a wrong count shows what actually arrived.
        assertEquals(records.toString(), 2, records.size());
        assertRecord(records.get(0), "t1", "hello");
        assertNull(field(records.get(0), "throwable"));
        assertRecord(records.get(1), "t2", "failed");
        // assertSame requires the very Throwable that was passed in, not an equal one.
        assertSame(error, field(records.get(1), "throwable"));
    }

    private static void assertRecord(Object record, String tag, String message) throws Exception {
        assertEquals(tag, field(record, "tag"));
        assertEquals(message, field(record, "message"));
    }

    private static Object field(Object record, String name) throws Exception {
        // getField finds only public fields, so the record's tag, message and throwable must be
        // public.
        return record.getClass().getField(name).get(record);
    }

    /** The plugin's class loader; PluginHelper refuses to give it on the main thread. */
    private static ClassLoader pluginLoader() throws Exception {
        // task.get() blocks until the worker thread returns the loader and rethrows any failure.
        FutureTask<ClassLoader> task = new FutureTask<>(() -> PluginHelper.getInstance().getPluginClassLoaderBlocked());
        new Thread(task).start();
        return task.get();
    }
}
