/*
 * Tests ResourceDownloadHelper against a Robolectric download manager. The test plays the system's
 * part: it edits a request row and notifies the downloads content URI, then waits until the
 * registered listener and the per-call Tracker have written what they heard into the shared
 * `heard` list. One test walks a URL through enqueueing, a repeat call while in flight, two
 * progress updates, a success notified twice, a second download that fails, and an empty URL. The
 * listener must be added before tryDownload so that it hears the first progress.
 */
package com.miui.zeus.utils.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.net.Uri;
import android.os.Looper;

import com.miui.zeus.testing.TestHost;
import com.miui.zeus.utils.cache.DownloadTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostDownloadManager.class)
public class ResourceDownloadHelperTest {
    /**
     * Base URI of the download rows; each update notifies a child of it by id, and once a download
     * ends no observer may remain registered on it.
     */
    private static final Uri DOWNLOADS = Uri.parse("content://downloads/my_downloads");
    private static final String URL = "http://127.0.0.1/res.zip";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowHostDownloadManager downloads = Shadow.extract(app.getSystemService(DownloadManager.class));
    /**
     * The listener and the trackers append here; a copy-on-write list lets the test thread read it
     * whatever thread the callbacks run on.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    /** The download manager's part: the row changes, then the provider tells its observers. */
    private void hostUpdates(long id, int status, long bytes, long total) {
        // The shadow row is what ShadowHostDownloadManager.query reads, so these setters decide
        // what the helper's next query returns.
        ShadowDownloadManager.ShadowRequest row = Shadow.extract(downloads.getRequest(id));
        row.setStatus(status);
        row.setBytesSoFar(bytes);
        row.setTotalSize(total);
        // The helper learns of the change only through this notification, which leads it to query
        // the row.
        app.getContentResolver().notifyChange(Uri.withAppendedPath(DOWNLOADS, String.valueOf(id)), null);
    }

    private void awaitHeard(String... expected) {
        // Waits only for the count, then compares the whole list in order, so an extra, missing or
        // reordered entry fails the assertion.
        TestHost.idleUntil(() -> heard.size() >= expected.length);
        assertEquals(Arrays.asList(expected), heard);
    }

    @Test
    public void listenersAndTrackerHearProgressAndResult() throws Exception {
        ResourceDownloadHelper.addListener(new DownloadListener() {
            public void onDownloadStart(String url) {
                heard.add("start " + url);
            }

            public void onDownloadingProgress(String url, int progress) {
                heard.add(progress + "% " + url);
            }

            public void onDownloadSuccess(String url) {
                heard.add("success " + url);
            }

            public void onDownloadFail(String url, String reason) {
                heard.add("fail " + url + ": " + reason);
            }
        });
        ResourceDownloadHelper helper = ResourceDownloadHelper.getInstance(app);
        Uri dest = Uri.fromFile(new File(app.getExternalFilesDir(null), "res.zip"));

        // The first call enqueues request 0 and attaches the tracker named "first", whose outcome
        // shows up later as "first success".
        assertTrue(helper.tryDownload(URL, DownloadManager.Request.NETWORK_WIFI, dest, new Tracker("first")));
        // The repeat for an in-flight URL still returns true but enqueues nothing, which the count
        // of 1 below confirms.
        assertTrue("in flight", helper.tryDownload(URL, DownloadManager.Request.NETWORK_WIFI, dest));
        assertEquals(1, downloads.getRequestCount());
        // The host numbers its downloads from 0.
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads.getRequest(0));
        // The helper titles the request with its URL, keeps the caller's network type and
        // destination, and hides the system notification.
        assertEquals(URL, request.getTitle().toString());
        assertEquals(DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());
        assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN, request.getNotificationVisibility());
        assertEquals(dest, request.getDestination());

        // 0 of 200 bytes gives 0% and no start callback yet.
        hostUpdates(0, DownloadManager.STATUS_RUNNING, 0, 200);
        awaitHeard("0% " + URL);
        hostUpdates(0, DownloadManager.STATUS_RUNNING, 50, 200);
        // 50 of 200 bytes gives 25%; the start callback is heard only on this second running
        // update, between the two progress entries.
        awaitHeard("0% " + URL, "start " + URL, "25% " + URL);
        // Two changes come before their queries run; the outcome is still reported once.
        CountDownLatch queriesHeld = new CountDownLatch(1);
        // This task blocks the executor on the latch, so the queries caused by the two
        // notifications below wait behind it instead of running one at a time.
        TaskExecutor.EXECUTOR.execute(() -> {
            try {
                queriesHeld.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        hostUpdates(0, DownloadManager.STATUS_SUCCESSFUL, 200, 200);
        hostUpdates(0, DownloadManager.STATUS_SUCCESSFUL, 200, 200);
        // Delivers both notifications while the executor is still held, so both queries are queued
        // before either runs.
        shadowOf(Looper.getMainLooper()).idle();
        queriesHeld.countDown();
        FutureTask<Void> queriesRun = new FutureTask<>(() -> null);
        // A no-op task queued after the held queries; get() returns once it has run, after the
        // queries ahead of it.
        TaskExecutor.EXECUTOR.execute(queriesRun);
        queriesRun.get();
        // Two successful rows still give one tracker success and one listener success, with the
        // tracker heard first.
        awaitHeard("0% " + URL, "start " + URL, "25% " + URL, "first success", "success " + URL);
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(DOWNLOADS).isEmpty());

        // Done, so the same URL downloads again; this time it fails.
        heard.clear();
        // The finished URL may be enqueued again; it becomes request 1 with mobile-only network.
        assertTrue(helper.tryDownload(URL, DownloadManager.Request.NETWORK_MOBILE, dest, new Tracker("second")));
        assertEquals(2, downloads.getRequestCount());
        // Set before the notification so that the query reports this reason, which the helper
        // turns into "Not enough storage space".
        ShadowHostDownloadManager.setReason(1, DownloadManager.ERROR_INSUFFICIENT_SPACE);
        hostUpdates(1, DownloadManager.STATUS_FAILED, 0, 200);
        // A failed row brings no progress or start entries, only the tracker's failure followed by
        // the listener's.
        awaitHeard("second failure: Not enough storage space", "fail " + URL + ": Not enough storage space");

        heard.clear();
        // An empty URL returns false and tells only the tracker "url_empty"; the list is checked
        // without waiting, so this report comes back before tryDownload returns.
        assertFalse(helper.tryDownload("", DownloadManager.Request.NETWORK_WIFI, dest, new Tracker("empty")));
        assertEquals(Arrays.asList("empty failure: url_empty"), heard);
    }

    /** The caller's tracker; only the outcome matters here. */
    private class Tracker implements DownloadTracker {
        private final String name;

        Tracker(String name) {
            this.name = name;
        }

        public void start() {
        }

        public void addParams(Map<String, String> params) {
        }

        public void onCacheHit() {
        }

        public void onSuccess() {
            heard.add(name + " success");
        }

        public void onFailure(String msg) {
            heard.add(name + " failure: " + msg);
        }

        public void endSession() {
        }
    }
}
