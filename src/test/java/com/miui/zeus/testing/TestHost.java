package com.miui.zeus.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.miui.zeus.mimo.sdk.MimoSdk;
import com.miui.zeus.mimo.sdk.api.IMimoSdkListener;
import com.xiaomi.ad.common.PluginHelper;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Does the host app's part in tests: starts the SDK as an app does, and runs the main looper
 * while background work finishes.
 */
public final class TestHost {
    public static final String APP_ID = "test-app";
    public static final String APP_KEY = "test-key";
    public static final String APP_TOKEN = "test-token";

    private TestHost() {
    }

    /**
     * MimoSdk.init with the test app's credentials; waits for the plugin. The plugin loads once
     * per process (each test class runs in its own JVM), so a later call returns at once.
     */
    public static void initSdk() {
        final AtomicInteger result = new AtomicInteger();
        MimoSdk.init(RuntimeEnvironment.getApplication(), APP_ID, APP_KEY, APP_TOKEN, new IMimoSdkListener() {
            @Override
            public void onSdkInitSuccess() {
                result.set(1);
            }

            @Override
            public void onSdkInitFailed() {
                result.set(2);
            }
        });
        if (!PluginHelper.getInstance().isLoadSucceeded()) {
            idleUntil(() -> result.get() != 0);
        }
        assertTrue("plugin not loaded", MimoSdk.isSdkReady());
    }

    /** Runs the main looper (without moving the clock) until the condition holds, for up to 30 s. */
    public static void idleUntil(Callable<Boolean> condition) {
        try {
            long end = System.currentTimeMillis() + 30_000;
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
