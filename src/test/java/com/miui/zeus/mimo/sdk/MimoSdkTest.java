/*
 * Drives MimoSdk.init the way a host app calls it and checks what the loaded plugin then sees. The
 * static init helper registers a listener, waits until one of its callbacks fills a shared
 * reference, and returns SUCCESS, FAILED or an off-main-thread success string; other tests in this
 * package reuse it and both constants. One test follows a successful init through the plugin
 * manager into the plugin's own class loader and reads its config by reflection, including how
 * later setters and a second init change it. The other test checks the messages init throws for
 * empty credentials and for a call made off the main thread.
 */
package com.miui.zeus.mimo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.miui.mimo.plugin.PluginConfig;
import com.miui.zeus.mimo.sdk.api.IMimoSdkListener;
import com.miui.zeus.pm.manager.IPlugin;
import com.miui.zeus.pm.manager.PluginFactory;
import com.miui.zeus.testing.TestHost;
import com.miui.zeus.utils.PathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import dalvik.system.DexClassLoader;

/** J1: MimoSdk.init loads the asset plugin and configures it, as a host app calls it. */
@RunWith(RobolectricTestRunner.class)
public class MimoSdkTest {
    /**
     * Only a success reported on the main looper maps to this value, so a success delivered on
     * another thread makes equality checks against it fail.
     */
    static final String SUCCESS = "success on main thread";
    static final String FAILED = "failed";

    /** MimoSdk.init with the test app's credentials; waits for the listener and says what arrived. */
    static String init(Context context) {
        // Stays null until a callback writes it; it is set from a listener and read by the wait
        // loop, hence the atomic reference.
        final AtomicReference<String> result = new AtomicReference<>();
        MimoSdk.init(context, TestHost.APP_ID, TestHost.APP_KEY, TestHost.APP_TOKEN, new IMimoSdkListener() {
            @Override
            public void onSdkInitSuccess() {
                result.set(Looper.myLooper() == Looper.getMainLooper() ? SUCCESS : "success off main thread");
            }

            @Override
            public void onSdkInitFailed() {
                result.set(FAILED);
            }
        });
        // init reports through the listener rather than a return value, so the result is read only
        // once TestHost.idleUntil sees a non-null value.
        TestHost.idleUntil(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void initLoadsAndConfiguresThePlugin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File storage = new File(PathUtils.getStorageDir(app));
        // The mimo_debug marker must exist in the SDK storage directory before init, which is why
        // isDebugOn reads true below; createNewFile returning true also shows no marker was left
        // from an earlier run.
        assertTrue(new File(storage, "mimo_debug").createNewFile());

        assertEquals(SUCCESS, init(app));
        assertTrue(MimoSdk.isSdkReady());

        // The asset was copied into the app's files and loaded through a DexClassLoader, whose
        // launcher got that file in onCreate.
        IPlugin plugin = PluginFactory.getPluginManager().getPlugins().get("mimo");
        // The manager's path for the plugin must be the asset copied as mimo_asset.apk into the
        // app's private "mimo" directory.
        assertEquals(new File(app.getDir("mimo", Context.MODE_PRIVATE), "mimo_asset.apk").getPath(),
                plugin.getPluginFilePath());
        ClassLoader loader = plugin.getClassLoader();
        assertTrue(loader instanceof DexClassLoader);
        // PluginLauncher is loaded through the plugin's loader, and its static getPluginFilePath
        // has to match the manager's path, showing the launcher was given the copied file.
        assertEquals(plugin.getPluginFilePath(),
                loader.loadClass("com.miui.mimo.plugin.PluginLauncher").getMethod("getPluginFilePath").invoke(null));

        // What the plugin's own config joiner received.
        Class<?> config = loader.loadClass(PluginConfig.class.getName());
        // A different Class object proves the config class came from the plugin's loader, so the
        // reads below see the plugin's own static state, not the test classpath's copy.
        assertNotSame(PluginConfig.class, config);
        assertEquals(TestHost.APP_KEY, read(config, "getAppKey"));
        assertEquals(TestHost.APP_TOKEN, read(config, "getAppToken"));
        assertEquals("2.4.1", read(config, "getVersion"));
        assertEquals("2.4.1", read(config, "getSdkVersion"));
        assertEquals(true, read(config, "isDebugOn"));
        assertEquals(false, read(config, "isStagingOn"));

        // Setters called after init reach the loaded plugin's config at once, with no second init
        // needed.
        MimoSdk.setDebug(false);
        MimoSdk.setStaging(true);
        assertEquals(false, read(config, "isDebugOn"));
        assertEquals(true, read(config, "isStagingOn"));

        // A later init reads the markers again and tells the loaded plugin.
        MimoSdk.setStaging(false);
        // mimo_debug is still present and mimo_staging is now added, so the second init (with a
        // null listener) turns staging back on even though setStaging(false) was the last call.
        assertTrue(new File(storage, "mimo_staging").createNewFile());
        MimoSdk.init(app, TestHost.APP_ID, TestHost.APP_KEY, TestHost.APP_TOKEN, null);
        assertEquals(true, read(config, "isDebugOn"));
        assertEquals(true, read(config, "isStagingOn"));
        assertTrue(MimoSdk.isStagingOn());
    }

    @Test
    public void initRejectsEmptyArgumentsAndOtherThreads() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Each credential is checked for emptiness and the messages are compared verbatim; the
        // token's message uses "can't" while the others use "can not".
        assertEquals("AppId can not be empty!", assertThrows(IllegalArgumentException.class,
                () -> MimoSdk.init(app, "", "key", "token", null)).getMessage());
        assertEquals("AppKey can not be empty!", assertThrows(IllegalArgumentException.class,
                () -> MimoSdk.init(app, "id", "", "token", null)).getMessage());
        assertEquals("AppToken can't be empty!", assertThrows(IllegalArgumentException.class,
                () -> MimoSdk.init(app, "id", "key", "", null)).getMessage());

        // init runs on a plain thread; the RuntimeException it throws comes back from get wrapped
        // in ExecutionException, hence the checks on getCause.
        FutureTask<Void> offMainThread = new FutureTask<>(() -> MimoSdk.init(app, "id", "key", "token", null), null);
        new Thread(offMainThread).start();
        ExecutionException e = assertThrows(ExecutionException.class, offMainThread::get);
        assertEquals(RuntimeException.class, e.getCause().getClass());
        assertEquals("init method must run in main thread", e.getCause().getMessage());
    }

    /**
     * The getters are static, so they are invoked with a null receiver.
     */
    private static Object read(Class<?> config, String getter) throws Exception {
        return config.getMethod(getter).invoke(null);
    }
}
