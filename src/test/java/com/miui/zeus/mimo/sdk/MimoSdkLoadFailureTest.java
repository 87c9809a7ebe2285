package com.miui.zeus.mimo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.miui.zeus.crash.CrashMonitor;
import com.xiaomi.ad.api.IPluginMimoNativeAd;
import com.xiaomi.ad.common.PluginHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.update.UpdateServerStub;

/**
 * J1 without a usable plugin. The plugin loads once per process, so the refusals come first in
 * one JVM, and a load with the served asset ends it. (A plugin without Launcher is in
 * MimoSdkNoLauncherTest: Robolectric caches a parsed APK by its path, and the SDK copies each
 * asset plugin to the same path.)
 */
@RunWith(RobolectricTestRunner.class)
public class MimoSdkLoadFailureTest {

    @Test
    public void noUsablePluginFailsTheInit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // Asked for before any init, no plugin is there to give.
        FutureTask<IPluginMimoNativeAd> beforeInit =
                new FutureTask<>(() -> PluginHelper.getInstance().createPluginMimoNativeAdProxyBlocked());
        new Thread(beforeInit).start();
        assertNull(beforeInit.get());

        // More than 200 crashes recorded before this run refuse the plugin.
        app.getSharedPreferences("crash_settings", Context.MODE_PRIVATE).edit()
                .putInt("KEY_CRASH_COUNT", 201).commit();
        assertEquals(MimoSdkTest.FAILED, MimoSdkTest.init(app));
        assertFalse(MimoSdk.isSdkReady());
        CrashMonitor.getInstance().resetCrashCount();

        // A host app that ships no plugin asset. Updates are off after init, so the update
        // server is not asked for a plugin.
        try (UpdateServerStub server = new UpdateServerStub(new File(app.getPackageCodePath()), "2.4.2")) {
            System.setProperty("mimo.update.url", server.getUpdateUrl());
            assertEquals(MimoSdkTest.FAILED, MimoSdkTest.init(hostWithAssets(null)));
            assertFalse(MimoSdk.isSdkReady());
            assertEquals(0, server.getRequests().size());
        } finally {
            System.clearProperty("mimo.update.url");
        }

        // With the count reset and the asset served again, the same plugin loads.
        assertEquals(MimoSdkTest.SUCCESS, MimoSdkTest.init(app));
        assertTrue(MimoSdk.isSdkReady());
    }

    /** The application, with assets that hold the given file as mimo_asset.apk (none for null). */
    static Context hostWithAssets(File pluginAsset) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AssetManager assets = new AssetManager();
        if (pluginAsset != null) {
            File apk = new File(app.getCacheDir(), "host-" + System.nanoTime() + ".apk");
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
                zip.putNextEntry(new ZipEntry("assets/mimo_asset.apk"));
                zip.write(Files.readAllBytes(pluginAsset.toPath()));
            }
            assertTrue(assets.addAssetPath(apk.getPath()) != 0);
        }
        Resources base = app.getResources();
        final Resources resources = new Resources(assets, base.getDisplayMetrics(), base.getConfiguration());
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }

            @Override
            public AssetManager getAssets() {
                return resources.getAssets();
            }

            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
    }
}
