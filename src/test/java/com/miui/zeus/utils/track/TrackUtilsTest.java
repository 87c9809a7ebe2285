/*
 * Checks that each tracking entry point reaches the analytics service with the expected app id and
 * parameters. setUp registers AnalyticsServiceStub and then initializes the SDK, and the stub
 * records every event it receives. `events` filters the recorded events by config key, and `await`
 * idles until enough have arrived. Because await waits only for a minimum count, the tests assert
 * exact sizes wherever an entry must send nothing.
 */
package com.miui.zeus.utils.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.miui.zeus.pm.manager.diagnose.PluginDownloadDiagnoseTracker;
import com.miui.zeus.pm.manager.diagnose.PluginRequestDiagnoseTracker;
import com.miui.zeus.testing.TestHost;
import com.miui.zeus.utils.GlobalHolder;
import com.miui.zeus.utils.cache.ResourceDownloadTracker;
import com.xiaomi.analytics.Actions;
import com.xiaomi.analytics.stub.AnalyticsServiceStub;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/** J13: each tracking entry delivers its event to the analytics service. */
@RunWith(RobolectricTestRunner.class)
public class TrackUtilsTest {
    /**
     * Config key shared by the SDK's diagnose trackers and the resource download tracker.
     */
    private static final String DIAGNOSIS = "systemadsolution_sdkdiagnosislog";
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AnalyticsServiceStub.register(app);
        TestHost.initSdk();
    }

    @Test
    public void trackUtilsEntriesDeliverTheirParams() throws Exception {
        // An empty map must send nothing; that is checked later by counting the "cfg_map" events.
        TrackUtils.trackMap("cfg_map", "host.app", Collections.<String, String>emptyMap());
        TrackUtils.trackAction("cfg_action", Actions.newCustomAction().addParam("k", "v"));
        // The monitor URLs go in as an ordered set and are expected back as a list in the same
        // order.
        TrackUtils.trackAdEvent(TrackEvent.VIDEO_START, "c1", Constants.MIMO_MONITOR_TAG, "host.app",
                new LinkedHashSet<>(Arrays.asList("http://m/1", "http://m/2")));
        // One event per code, so two events; their order is not relied on, so the codes are sorted
        // before comparing.
        TrackUtils.trackEach(TrackEvent.PIC_START, new String[] {"a", "b"}, "cfg_each", "host.app", null);
        Map<String, String> map = new HashMap<>();
        // The event key's value is reported as the event name, under both "_event_" and "e".
        map.put(Constants.EVENT_KEY, "CLICK");
        map.put("x", "1");
        TrackUtils.trackMap("cfg_map", "host.app", map);
        // No app id is passed, and the event is reported under the test app's package name.
        TrackUtils.trackWithDefaultPackage(Actions.newCustomAction().addParam("d", "1"), "cfg_default");

        AnalyticsServiceStub.Event action = await("cfg_action", 1).get(0);
        // A plain custom action is reported under the ad solution package with the default id
        // type.
        assertEquals(Constants.PKG_SYSTEM_AD_SOLUTION, action.appId);
        assertEquals("TYPE_DEFAULT", action.idType);
        assertEquals("v", action.params().getString("k"));

        // A mimosdk_ config key is reported under the union app id, whatever the caller passed.
        AnalyticsServiceStub.Event ad = await(Constants.MIMO_MONITOR_TAG, 1).get(0);
        assertEquals(Constants.SDK_UNION_MIMO, ad.appId);
        JSONObject adParams = ad.params();
        // The event name appears under both keys, the caller's code appears as "ex", and "n" is
        // only required to be present.
        assertEquals("VIDEO_START", adParams.getString("_event_"));
        assertEquals("VIDEO_START", adParams.getString("e"));
        assertEquals("c1", adParams.getString("ex"));
        assertTrue(adParams.has("n"));
        assertEquals(Arrays.asList("http://m/1", "http://m/2"), ad.adMonitors);

        List<String> codes = new ArrayList<>();
        for (AnalyticsServiceStub.Event e : await("cfg_each", 2)) {
            assertEquals("host.app", e.appId);
            assertEquals("PIC_START", e.params().getString("_event_"));
            codes.add(e.params().getString("ex"));
        }
        Collections.sort(codes);
        assertEquals(Arrays.asList("a", "b"), codes);

        AnalyticsServiceStub.Event defaultPackage = await("cfg_default", 1).get(0);
        assertEquals(app.getPackageName(), defaultPackage.appId);
        assertEquals("1", defaultPackage.params().getString("d"));

        // The empty map sent nothing; the other one event named by its event key.
        List<AnalyticsServiceStub.Event> maps = await("cfg_map", 1);
        // await returns once at least one event is there; checking the exact size shows the empty
        // map added none.
        assertEquals(maps.toString(), 1, maps.size());
        JSONObject mapParams = maps.get(0).params();
        assertEquals("CLICK", mapParams.getString("_event_"));
        assertEquals("CLICK", mapParams.getString("e"));
        assertEquals("1", mapParams.getString("x"));
        assertEquals("host.app", maps.get(0).appId);
    }

    @Test
    public void diagnoseAndDownloadTrackersDeliverTheirOutcome() throws Exception {
        // The SDK's own plugin load, reported by its load tracker.
        JSONObject load = await(DIAGNOSIS, 1).get(0).params();
        assertEquals("PLUGIN_INIT", load.getString("e"));
        assertEquals("success", load.getString("r"));
        assertEquals("mimo", load.getString("biz"));
        assertEquals(GlobalHolder.getTraceId(), load.getString("traceId"));
        // Clearing keeps the load event out of the count of three below.
        AnalyticsServiceStub.clear();

        // Started and ended with no error set, this request tracker sends nothing.
        PluginRequestDiagnoseTracker requestOk = new PluginRequestDiagnoseTracker(app);
        requestOk.startSession();
        requestOk.endSession();
        PluginRequestDiagnoseTracker request = new PluginRequestDiagnoseTracker(app);
        request.setDownloadUrl("http://u/req");
        request.startSession();
        // The error message "Timeout" is classified as "request_timeout" in "r".
        request.setErrorMessage("Timeout").setPluginName("mimo");
        request.endSession();
        PluginDownloadDiagnoseTracker download = new PluginDownloadDiagnoseTracker(app)
                .setDownloadUrl("http://u/dl").setPluginSize(1234);
        download.startSession();
        // "pluginAlreadyExist" is classified as "existed", and the plugin size is sent as "fs".
        download.setErrorMessage("pluginAlreadyExist");
        download.endSession();

        // The false flag disables this tracker, so ending it sends nothing.
        new ResourceDownloadTracker(app, "http://u/off", "ad0", false).endSession();
        ResourceDownloadTracker resource = new ResourceDownloadTracker(app, "http://u/res", "ad1", true);
        resource.start();
        resource.addParams(Collections.singletonMap("upId", "u1"));
        // After a failure the later success does not replace it ("r" stays download_timeout), and
        // the second endSession adds no event, so this tracker contributes exactly one.
        resource.onFailure("SocketTimeoutException");
        resource.onSuccess();
        resource.endSession();
        resource.endSession();

        // The successful request and the disabled download tracker sent nothing.
        List<AnalyticsServiceStub.Event> events = await(DIAGNOSIS, 3);
        assertEquals(events.toString(), 3, events.size());
        // Events are keyed by URL, because their arrival order is not asserted.
        Map<String, JSONObject> byUrl = new HashMap<>();
        for (AnalyticsServiceStub.Event e : events) {
            assertEquals(Constants.PKG_SYSTEM_AD_SOLUTION, e.appId);
            byUrl.put(e.params().getString("url"), e.params());
        }
        JSONObject req = byUrl.get("http://u/req");
        assertEquals("PLUGIN_UPDATE", req.getString("e"));
        assertEquals("request_timeout", req.getString("r"));
        assertEquals("Timeout", req.getString("msg"));
        JSONObject dl = byUrl.get("http://u/dl");
        assertEquals("PLUGIN_UPDATE", dl.getString("e"));
        assertEquals("existed", dl.getString("r"));
        assertEquals(1234, dl.getLong("fs"));
        JSONObject res = byUrl.get("http://u/res");
        assertEquals("DOWNLOAD", res.getString("e"));
        assertEquals("download_timeout", res.getString("r"));
        assertEquals("SocketTimeoutException", res.getString("msg"));
        assertEquals("ad1", res.getString("adId"));
        assertEquals("u1", res.getString("upId"));
        assertEquals(app.getPackageName(), res.getString("pn"));
    }

    private static List<AnalyticsServiceStub.Event> await(String configKey, int count) {
        // May return more than `count` events; callers that need an exact number assert the size
        // themselves.
        TestHost.idleUntil(() -> events(configKey).size() >= count);
        return events(configKey);
    }

    private static List<AnalyticsServiceStub.Event> events(String configKey) {
        List<AnalyticsServiceStub.Event> events = new ArrayList<>();
        // Keeps the stub's order and selects only events whose config key matches.
        for (AnalyticsServiceStub.Event e : AnalyticsServiceStub.getEvents()) {
            if (configKey.equals(e.configKey)) {
                events.add(e);
            }
        }
        return events;
    }
}
