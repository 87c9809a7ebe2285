/*
 * Robolectric check of the crash handler the SDK installs. It fakes a host process and installs a
 * recording default handler before init, so the SDK's handler passes crashes on to it. It then
 * feeds one crash from host code and one from SDK code. For the SDK crash it checks the saved file
 * under crash/recorder, the count in shared preferences and in memory, and the forwarding of both
 * crashes. Last, it advances the main looper 5 s and expects one analytics report built from the
 * saved text, with the file deleted.
 */
package com.miui.zeus.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;

import com.miui.zeus.testing.TestHost;
import com.xiaomi.analytics.stub.AnalyticsServiceStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashMonitorTest {

    /**
     * J12: a crash in the SDK's code is saved, counted and passed on; one elsewhere is only passed
     * on; 5 s after init the saved crash goes to analytics and its file is deleted.
     */
    @Test
    public void crashMatchingAFilterIsSavedCountedAndReported() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The host app runs in its own process; the test app carries the SDK's package name,
        // which every crash header would contain.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                "org.example.host", android.os.Process.myPid(), null);
        // Lists the current pid under the host's process name, so a lookup of this process's name
        // gives the host rather than the test app's package.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(process));
        List<Throwable> previous = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
        AnalyticsServiceStub.register(app);
        TestHost.initSdk();
        // Read after initSdk, so this is the handler the SDK put in place, not the recorder.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        File dir = new File(app.getFilesDir(), "crash/recorder");

        Throwable hosts = crash("host's own", "org.example.host.MainActivity");
        handler.uncaughtException(Thread.currentThread(), hosts);
        // The directory may not exist yet, so absence counts as zero files.
        assertEquals(0, dir.exists() ? dir.list().length : 0);
        assertEquals(0, crashCountInPrefs(app));

        Throwable ours = crash("in the sdk", "com.miui.zeus.mimo.sdk.ad.BannerAd");
        handler.uncaughtException(new Thread("pool-3-thread-12"), ours);
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        String saved = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.startsWith("ZEUS-FATAL-EXCEPTION: Module[mimo]"));
        assertTrue(saved, saved.contains("Thread[pool-X-thread-X]"));
        // Throwable's usual text form: the message, then a tab and "at" before each frame, here
        // the single synthetic one.
        assertTrue(saved, saved.contains("in the sdk\n\tat com.miui.zeus.mimo.sdk.ad.BannerAd.run"));
        assertEquals(1, crashCountInPrefs(app));
        assertEquals(1, CrashMonitor.getInstance().getCrashCount());
        assertEquals(Arrays.asList(hosts, ours), previous);

        // Moves main-looper time to the 5 s mark, which should trigger the delayed upload. The
        // report and the deletion may finish on another thread, hence the wait that follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestHost.idleUntil(() -> !crashEvents().isEmpty() && dir.list().length == 0);
        List<AnalyticsServiceStub.Event> events = crashEvents();
        assertEquals(events.toString(), 1, events.size());
        AnalyticsServiceStub.Event event = events.get(0);
        assertEquals("com.miui.systemAdSolution", event.appId);
        JSONObject params = event.params();
        assertEquals(saved, params.getString("exception"));
        // The report's time value equals the saved file's name, so the file is named by its time.
        assertEquals(files[0].getName(), params.getString("time"));
        assertEquals("mimo", params.getString("module_name"));
    }

    /**
     * Gives the throwable one frame only, so that class alone decides whether the crash counts as
     * the SDK's; the frame prints as "(X.java:7)".
     */
    private static Throwable crash(String message, String className) {
        Throwable t = new IllegalStateException(message);
        t.setStackTrace(new StackTraceElement[] {new StackTraceElement(className, "run", "X.java", 7)});
        return t;
    }

    private static List<AnalyticsServiceStub.Event> crashEvents() {
        List<AnalyticsServiceStub.Event> events = new ArrayList<>();
        for (AnalyticsServiceStub.Event e : AnalyticsServiceStub.getEvents()) {
            // Keeps only crash reports; other events tracked during init are ignored.
            if ("systemadsolution_crash".equals(e.configKey)) {
                events.add(e);
            }
        }
        return events;
    }

    private static int crashCountInPrefs(Context app) {
        // Zero when the key is absent, which covers a run that has saved nothing.
        return app.getSharedPreferences("crash_settings", Context.MODE_PRIVATE).getInt("KEY_CRASH_COUNT", 0);
    }
}
