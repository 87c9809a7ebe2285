/*
 * Checks the update check that a host's own start sets off. With updates switched on right after
 * init, the background plugin load sends one request to a local update server. That request
 * carries the plugin name, the loaded plugin's version, the SDK version, and the host's package
 * name and versionCode. The server's APK is downloaded once and then refused, which leaves one
 * diagnose event and no download file behind. The update URL travels in a system property, and
 * tearDown clears it together with the server.
 */
package com.miui.zeus.pm.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;

import com.miui.zeus.mimo.sdk.MimoSdk;
import com.miui.zeus.testing.TestHost;
import com.xiaomi.ad.common.PluginHelper;
import com.xiaomi.analytics.stub.AnalyticsServiceStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Map;

import stubs.update.UpdateServerStub;

/** J10 as a host app starts it: MimoSdk.init, then updates on, against the update stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PluginUpdateTest {
    /**
     * Kept as a field so tearDown can close the server even when an assertion fails midway.
     */
    private UpdateServerStub mServer;

    @After
    public void tearDown() {
        // A system property outlives the test, so it is cleared; otherwise a later check in the
        // same JVM would go to this closed server.
        System.clearProperty("mimo.update.url");
        if (mServer != null) {
            mServer.close();
        }
    }

    @Test
    public void initChecksForUpdateAndRefusesTheUnsignedPlugin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registered before init so the diagnose event the check ends in is recorded where
        // UpdateTesting.updateEvents reads it.
        AnalyticsServiceStub.register(app);
        mServer = new UpdateServerStub(UpdateTesting.updateApk(), UpdateTesting.PLUGIN_UPDATE_VERSION);
        // Set before init so the URL is in place when the background load's check runs.
        System.setProperty("mimo.update.url", mServer.getUpdateUrl());

        // A host calls setEnableUpdate right after init, while the plugin loads in the background;
        // holding the loader's lock makes sure it lands before that load's update check.
        synchronized (PluginHelper.getInstance()) {
            MimoSdk.init(app, TestHost.APP_ID, TestHost.APP_KEY, TestHost.APP_TOKEN, null);
            MimoSdk.setEnableUpdate(true);
        }
        // Waits first for the plugin load and then for the check's event, which comes only after
        // the download; asserting any earlier could see no request at all.
        TestHost.idleUntil(MimoSdk::isSdkReady);
        TestHost.idleUntil(() -> !UpdateTesting.updateEvents().isEmpty());

        assertEquals(1, mServer.getRequests().size());
        Map<String, String> request = mServer.getRequests().get(0);
        assertEquals("mimo", request.get("pln"));
        // 2.4.1 is the plugin shipped in the app's assets, the one loaded, and the check asks with
        // that version.
        assertEquals("2.4.1", request.get("plv"));
        assertEquals("2.4.1", request.get("sv"));
        assertEquals("1.0.0", request.get("jav"));
        assertEquals(app.getPackageName(), request.get("pn"));
        assertEquals(String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode),
                request.get("v"));
        // clientInfo is itself a JSON string, and the plugin version appears again in its context
        // object.
        JSONObject context = new JSONObject(request.get("clientInfo")).getJSONObject("context");
        assertEquals("2.4.1", context.getString("plv"));

        // A single download: the offered 2.4.2 is newer than 2.4.1, so the APK was fetched before
        // signature verification refused it.
        assertEquals(1, mServer.getDownloads());
        JSONObject event = UpdateTesting.updateEvents().get(0);
        assertEquals("verifySignatureFailed", event.getString("msg"));
        assertEquals("download_fail", event.getString("r"));
        // neither the download nor its .tmp is left
        String[] files = app.getDir("mimo", Context.MODE_PRIVATE).list();
        // Matching by prefix catches mimo_download.apk and any name that extends it, such as its
        // .tmp.
        for (String file : files) {
            assertFalse(Arrays.toString(files), file.startsWith("mimo_download.apk"));
        }
    }
}
