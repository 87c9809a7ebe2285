package com.miui.zeus.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Log;

import com.miui.zeus.log.Logger;
import com.miui.zeus.mimo.sdk.MimoSdk;
import com.miui.zeus.utils.task.NamedTask;
import com.miui.zeus.utils.track.TrackEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.List;

/**
 * The rules the plugin loader and the update check rest on. No test here calls MimoSdk.init, so
 * the SDK stays uninitialised for the whole class (its own JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {
    private static final long TWELVE_HOURS = 12 * TimeUtils.MILLIS_PER_HOUR;
    private static final long TWENTY_MINUTES = 20 * TimeUtils.MILLIS_PER_MINUTE;

    /** As PluginManager, ApkPluginBase and the two plugin kinds use Version. */
    @Test
    public void versionOrdersAndMatchesAsThePluginLoaderUsesIt() {
        Version sdk = new Version(2, 4, 1);
        // A manifest's versionName, and the cached string, parse to the same value.
        Version manifest = new Version("2.4.1");
        assertTrue(manifest.isValid());
        assertEquals(sdk, manifest);
        assertEquals(sdk.hashCode(), manifest.hashCode());
        // The version cache stores toString() and reads it back through Version(String).
        assertEquals(sdk, new Version(sdk.toString()));
        assertEquals(new Version(10, 0, 12), new Version(new Version(10, 0, 12).toString()));

        // No or a malformed versionName makes a plugin unusable; an empty cache never equals a
        // parsed version, so DownloadApkPlugin rewrites it.
        for (String bad : new String[] {null, "", "2.4", "2.4.1.0", "2.x.1", "2..1"}) {
            Version v = new Version(bad);
            assertFalse(bad, v.isValid());
            assertFalse(bad, v.equals(manifest));
            assertFalse(bad, v.isCompatibleWith(sdk));
            assertFalse(bad, v.isNewerThan(sdk));
            assertFalse(bad, new Version(v.toString()).isValid());
        }
        assertFalse(new Version(-1, 0, 0).isValid());
        assertFalse(sdk.isCompatibleWith(new Version((String) null)));

        // The downloaded copy wins only when strictly newer, compared by number.
        assertTrue(new Version("2.4.2").isNewerThan(sdk));
        assertFalse(new Version("2.4.1").isNewerThan(sdk));
        assertFalse(new Version("2.4.0").isNewerThan(sdk));
        assertTrue(new Version("2.4.10").isNewerThan(new Version("2.4.9")));
        assertTrue(new Version("2.5.0").isNewerThan(new Version("2.4.9")));
        assertTrue(new Version("3.0.0").isNewerThan(new Version("2.99.99")));
        assertFalse(new Version("2.99.99").isNewerThan(new Version("3.0.0")));
        // With no local plugin the update compares against 0.0.0.
        assertTrue(new Version("0.0.1").isNewerThan(new Version(0, 0, 0)));

        // A plugin serves this SDK when it has the same major and is not an older minor.
        assertTrue(manifest.isCompatibleWith(sdk));
        assertTrue(new Version("2.4.2").isCompatibleWith(sdk));
        assertTrue(new Version("2.5.0").isCompatibleWith(sdk));
        assertFalse(new Version("2.3.9").isCompatibleWith(sdk));
        assertFalse(new Version("3.4.1").isCompatibleWith(sdk));
        assertFalse(new Version("1.4.1").isCompatibleWith(sdk));
    }

    /** PluginManager.checkUpdate: isTimeout(last check time, 12 h); 0 means never checked. */
    @Test
    public void updateCheckIsDueOnlyOnceTheIntervalHasPassed() {
        long now = System.currentTimeMillis();
        assertTrue(TimeUtils.isTimeout(0, TWELVE_HOURS));
        assertFalse(TimeUtils.isTimeout(now, TWELVE_HOURS));
        assertTrue(TimeUtils.isTimeout(now - TWELVE_HOURS, TWELVE_HOURS));
        assertFalse(TimeUtils.isTimeout(now - TWELVE_HOURS + TWENTY_MINUTES, TWELVE_HOURS));
        // A failed check is recorded 12 h - 20 min back, so the retry is due 20 minutes later.
        long failedAt = now - 30 * TimeUtils.MILLIS_PER_MINUTE;
        long recorded = failedAt - (TWELVE_HOURS - TWENTY_MINUTES);
        assertTrue(TimeUtils.isTimeout(recorded, TWELVE_HOURS));
        assertFalse(TimeUtils.isTimeout(recorded + 15 * TimeUtils.MILLIS_PER_MINUTE, TWELVE_HOURS));
    }

    @Test
    public void namedTaskLogsAFailureAndReturns() {
        final IOException failure = new IOException("disk full");
        ShadowLog.clear();
        new NamedTask("Updater", "Download failed") {
            @Override
            protected void execute() throws Exception {
                throw failure;
            }
        }.run();
        new NamedTask("Updater", "Broken state") {
            @Override
            protected void execute() {
                throw new IllegalStateException();
            }
        }.run();

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(Logger.buildTag("Updater"));
        assertEquals(2, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
        assertEquals("Download failed", logs.get(0).msg);
        assertSame(failure, logs.get(0).throwable);
        assertEquals("Broken state", logs.get(1).msg);
    }

    @Test
    public void beforeInitNoContextAndUnknownCodesFallBack() {
        try {
            GlobalHolder.getContext();
            fail("a context before MimoSdk.init");
        } catch (IllegalStateException expected) {
            // MimoSdk.setEnableUpdate probes with this and ignores it.
        }
        MimoSdk.setEnableUpdate(false);

        // RewardedVideoAd switches on fromCode of any code the plugin sends.
        assertEquals(TrackEvent.UNKNOWN, TrackEvent.fromCode(12345));
    }
}
