/*
 * Receives download-complete and package-added broadcasts and passes each one to the
 * DownloadInstallManager singleton, which matches it against its own stored tasks. The same
 * receiver object is registered twice, once per filter.
 */
package com.xiaomi.ad.common.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.miui.zeus.log.Logger;

public class DownloadInstallReceiver extends BroadcastReceiver {
    public static final String TAG = "DownloadInstallReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            Logger.debug(TAG, "onReceive : " + intent.getAction());
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                // A missing id extra gives -1, which matches no stored task.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                DownloadInstallManager.getInstance(context).handleDownloadComplete(downloadId);
            } else if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                // Package-added data has the form "package:com.example.app", and its
                // scheme-specific part is the bare package name. Null data throws inside the try
                // block and is only printed.
                String packageName = intent.getData().getSchemeSpecificPart();
                DownloadInstallManager.getInstance(context).handleInstallComplete(packageName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void register(Context context) {
        try {
            IntentFilter downloadFilter = new IntentFilter();
            downloadFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // Two filters are needed because the package-added intent only matches a filter that
            // declares the "package" data scheme, and the download intent has no data.
            context.registerReceiver(this, downloadFilter);

            IntentFilter installFilter = new IntentFilter();
            installFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            installFilter.addDataScheme("package");
            context.registerReceiver(this, installFilter);
        } catch (Exception e) {
            Logger.error(TAG, "register", e);
        }
    }

    public void unregister(Context context) {
        // Removes every registration of this receiver, both filters together.
        context.unregisterReceiver(this);
    }
}
