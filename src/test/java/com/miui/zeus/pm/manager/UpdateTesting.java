package com.miui.zeus.pm.manager;

import com.xiaomi.analytics.stub.AnalyticsServiceStub;

import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** What the update tests share: where the built APKs are, and the update diagnose events. */
final class UpdateTesting {
    static final String PLUGIN_UPDATE_VERSION = "2.4.2";

    private UpdateTesting() {
    }

    /** The build's directory, read from the filtered Robolectric config. */
    private static File buildDir() throws Exception {
        Properties config = new Properties();
        try (InputStream in = UpdateTesting.class.getClassLoader()
                .getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(in);
        }
        return new File(config.getProperty("android_merged_assets")).getParentFile();
    }

    /** The newer stand-in plugin (stubs/plugin-update), unsigned. */
    static File updateApk() throws Exception {
        return new File(buildDir(), "update/mimo_update.apk");
    }

    /** The plugin the app ships in its assets. */
    static File assetApk() throws Exception {
        return new File(buildDir(), "assets/mimo_asset.apk");
    }

    /** The parameters of each PLUGIN_UPDATE diagnose event the analytics service received. */
    static List<JSONObject> updateEvents() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (AnalyticsServiceStub.Event event : AnalyticsServiceStub.getEvents()) {
            if ("systemadsolution_sdkdiagnosislog".equals(event.configKey)
                    && "PLUGIN_UPDATE".equals(event.params().optString("e"))) {
                events.add(event.params());
            }
        }
        return events;
    }
}
