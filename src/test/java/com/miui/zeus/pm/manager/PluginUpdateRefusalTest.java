package com.miui.zeus.pm.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.miui.zeus.mimo.sdk.MimoSdk;
import com.miui.zeus.testing.TestHost;
import com.xiaomi.ad.common.MimoSdkConfig;
import com.xiaomi.analytics.stub.AnalyticsServiceStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import stubs.update.UpdateServerStub;

/**
 * J10's refusals and choices, each from the load a next start of the app runs (the SDK loads its
 * plugin once per process, so the test drops the loaded plugin and loads again as PluginHelper
 * does), with updates on and the update stand-in answering.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginUpdateRefusalTest {
    private static final long HOUR = 60 * 60 * 1000L;
    private static final long MINUTE = 60 * 1000L;

    private Application mApp;
    private File mPluginDir;
    private UpdateServerStub mServer;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        TestHost.initSdk();
        MimoSdk.setEnableUpdate(true);
        AnalyticsServiceStub.register(mApp);
        mPluginDir = mApp.getDir("mimo", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        System.clearProperty("mimo.update.url");
        if (mServer != null) {
            mServer.close();
        }
        new File(mPluginDir, "mimo_download.apk").delete();
    }

    /** Serves apk as version; the SDK's update URL points at it. */
    private UpdateServerStub serve(File apk, String version) throws Exception {
        if (mServer != null) {
            mServer.close();
        }
        mServer = new UpdateServerStub(apk, version);
        System.setProperty("mimo.update.url", mServer.getUpdateUrl());
        return mServer;
    }

    /** The next start's load; returns the plugin it chose. */
    private IPlugin nextLoad() throws Exception {
        PluginManager manager = PluginManager.getInstance();
        manager.getPlugins().clear();
        return manager.loadPluginBlocked(MimoSdkConfig.getPlugUpdateInfo());
    }

    /** The next load, then the update diagnose event its check ends in. */
    private JSONObject nextLoadsCheck() throws Exception {
        AnalyticsServiceStub.clear();
        nextLoad();
        TestHost.idleUntil(() -> !UpdateTesting.updateEvents().isEmpty());
        List<JSONObject> events = UpdateTesting.updateEvents();
        assertEquals(events.toString(), 1, events.size());
        assertFalse(Arrays.toString(mPluginDir.list()), new File(mPluginDir, "mimo_download.apk").exists());
        return events.get(0);
    }

    private long lastCheckTime() {
        return mApp.getSharedPreferences("plugin_updater", Context.MODE_PRIVATE).getLong("mimo", 0);
    }

    /** The check time the code keeps is cleared, as if its 12 hours had passed. */
    private void forgetLastCheck() {
        mApp.getSharedPreferences("plugin_updater", Context.MODE_PRIVATE).edit().clear().commit();
    }

    @Test
    public void eachBadOfferEndsInItsOwnRefusal() throws Exception {
        serve(UpdateTesting.updateApk(), UpdateTesting.PLUGIN_UPDATE_VERSION)
                .setMd5("00000000000000000000000000000000");
        assertEquals("MD5_mismatched", nextLoadsCheck().getString("msg"));

        // the server offers 2.4.2 but serves the 2.4.1 the app already runs
        forgetLastCheck();
        serve(UpdateTesting.assetApk(), UpdateTesting.PLUGIN_UPDATE_VERSION);
        assertEquals("lowVersionPluginDownload", nextLoadsCheck().getString("msg"));

        forgetLastCheck();
        serve(UpdateTesting.updateApk(), UpdateTesting.PLUGIN_UPDATE_VERSION).setWithUrl(false);
        JSONObject noUrl = nextLoadsCheck();
        assertEquals("pluginAlreadyExist", noUrl.getString("msg"));
        assertEquals("existed", noUrl.getString("r"));
        assertEquals(0, mServer.getDownloads());
    }

    @Test
    public void failedResponseBacksTheNextCheckOffTwentyMinutes() throws Exception {
        serve(UpdateTesting.updateApk(), UpdateTesting.PLUGIN_UPDATE_VERSION).setStatus(500);
        long before = System.currentTimeMillis();
        JSONObject event = nextLoadsCheck();
        long after = System.currentTimeMillis();
        assertEquals("request_fail", event.getString("r"));
        assertEquals("SERVER", event.getString("msg"));

        // stored as if checked 11 h 40 min ago, so the 12 h interval ends 20 minutes on
        long backdated = 12 * HOUR - 20 * MINUTE;
        assertTrue(lastCheckTime() >= before - backdated && lastCheckTime() <= after - backdated);
        nextLoad();
        Thread.sleep(500);
        assertEquals(1, mServer.getRequests().size());
    }

    @Test
    public void newerDownloadInPlaceIsTheOneLoaded() throws Exception {
        serve(UpdateTesting.updateApk(), UpdateTesting.PLUGIN_UPDATE_VERSION);
        Files.copy(UpdateTesting.updateApk().toPath(), new File(mPluginDir, "mimo_download.apk").toPath());

        IPlugin plugin = nextLoad();
        assertEquals(new File(mPluginDir, "mimo_download.apk").getAbsolutePath(), plugin.getPluginFilePath());
        assertEquals(UpdateTesting.PLUGIN_UPDATE_VERSION, plugin.getVersion().toString());
        // its check asks with the loaded version, which the server has nothing newer than
        TestHost.idleUntil(() -> !mServer.getRequests().isEmpty());
        assertEquals(UpdateTesting.PLUGIN_UPDATE_VERSION, mServer.getRequests().get(0).get("plv"));
    }
}
