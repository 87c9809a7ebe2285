/*
 * Drives DownloadInstallManager from an enqueued request, through the download, to the installer
 * screen and the package-added broadcast. A local receiver records the two broadcasts the manager
 * sends. The shadow download manager records requests and lets the test set their status. A second
 * DownloadInstallTaskStore reloads the saved tasks to show they persist. The steps depend on one
 * another: the download id 0 and the APK path from the enqueue are reused in every later step.
 */
package com.xiaomi.ad.common.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.miui.zeus.testing.TestHost;
import com.miui.zeus.utils.download.ShadowHostDownloadManager;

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
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostDownloadManager.class)
public class DownloadInstallManagerTest {
    private static final String PKG = "com.example.game";
    private static final String URL = "http://127.0.0.1/game.apk";

    /**
     * Every step, including the restarted task store, works against this one Robolectric
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void downloadsInstallsAndReportsEachStep() throws Exception {
        // The host app listens for the manager's broadcasts.
        List<String> heard = new CopyOnWriteArrayList<>();
        // Both of the manager's actions share one filter, so the order of arrival can be checked
        // in a single list.
        IntentFilter filter = new IntentFilter(DownloadInstallManager.ACTION_DOWNLOAD_COMPLETED);
        filter.addAction(DownloadInstallManager.ACTION_INSTALL_COMPLETED);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction() + " " + intent.getStringExtra(DownloadInstallManager.EXTRA_PACKAGE_NAME));
            }
        }, filter, Context.RECEIVER_EXPORTED);
        // Extracting the shadow exposes the requests the manager gave to the download manager.
        ShadowDownloadManager downloads = Shadow.extract(app.getSystemService(DownloadManager.class));

        DownloadInstallManager manager = DownloadInstallManager.getInstance(app);
        // Its task store restores saved tasks on a thread of its own that starts by clearing them;
        // let that end before a task is saved.
        Thread.sleep(500);
        // A request with an empty package name or an empty URL is dropped, so the count below
        // stays 0.
        manager.enqueue(new DownloadInstallManager.Request("", URL));
        manager.enqueue(new DownloadInstallManager.Request(PKG, ""));
        assertEquals(0, downloads.getRequestCount());
        manager.enqueue(new DownloadInstallManager.Request(PKG, URL));
        assertEquals(1, downloads.getRequestCount());
        // The host numbers its downloads from 0.
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads.getRequest(0));
        assertEquals(Uri.parse(URL), request.getUri());
        // The destination is the public Downloads folder, with the file named after the package,
        // here com.example.game.apk.
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                PKG + ".apk");
        assertEquals(apk.getPath(), request.getDestination().getPath());

        // After a restart the still running download is known again.
        request.setStatus(DownloadManager.STATUS_RUNNING);
        // The new store restores its tasks asynchronously, so the test polls until download id 0
        // is found.
        DownloadInstallTaskStore restarted = new DownloadInstallTaskStore(app);
        TestHost.idleUntil(() -> restarted.queryDownloadTask(0) != null);
        // The same task is found both by its download id and by its package name.
        assertEquals(URL, restarted.queryDownloadTask(0).mUrl);
        assertEquals(URL, restarted.queryInstallTask(PKG).mUrl);

        // The download manager finishes and says so; the installer screen is asked for.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The id is passed as a long, the type the platform uses for download ids.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        // The installer starts asynchronously after the completion broadcast, so the test waits
        // for it.
        TestHost.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        // The installer intent carries the file URI of the downloaded APK and the APK MIME type.
        assertEquals("application/vnd.android.package-archive", install.getType());

        // Only the package it installs counts.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        // Only this second broadcast, for the requested package, may produce the install-completed
        // broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly two broadcasts in this order: the other package's install is ignored.
        assertEquals(Arrays.asList(DownloadInstallManager.ACTION_DOWNLOAD_COMPLETED + " " + PKG,
                DownloadInstallManager.ACTION_INSTALL_COMPLETED + " " + PKG), heard);
    }
}
