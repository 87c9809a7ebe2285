/*
 * Installs an APK file or removes a package, choosing the route by privilege. installApk checks
 * for the INSTALL_PACKAGES permission or the system UID. With either, it calls the hidden
 * PackageManager install method through reflection; otherwise it opens the system installer screen
 * with a VIEW intent. Every method catches and logs its own exceptions, so callers get no success
 * or failure signal.
 */
package com.miui.zeus.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;

import com.miui.zeus.log.Logger;

import java.io.File;

public class AppInstaller {
    private static final String TAG = "AppInstaller";

    /**
     * apkPath is wrapped with Uri.fromFile on both routes, so it must be a local file path.
     */
    public void installApk(Context context, String apkPath) {
        try {
            int myUid = Process.myUid();
            // The system UID may install packages directly
            if (context.checkPermission("android.permission.INSTALL_PACKAGES", Process.myPid(),
                    Process.myUid()) != PackageManager.PERMISSION_GRANTED && myUid != Process.SYSTEM_UID) {
                installApkWithIntent(context, apkPath);
            } else {
                installApkSilently(context, apkPath);
            }
        } catch (Exception e) {
            Logger.error(TAG, "installApk exception:", e);
        }
    }

    private void installApkSilently(Context context, String apkPath) {
        try {
            // Looks up installPackage(Uri, IPackageInstallObserver, int, String) on the runtime
            // PackageManager class and passes a null observer, so no completion callback arrives.
            // The flags are read from the INSTALL_REPLACE_EXISTING static field, so an installed
            // package with the same name is replaced. A missing method or field only produces a
            // log entry.
            context.getPackageManager().getClass().getMethod("installPackage", new Class[]{Uri.class,
                    Class.forName("android.content.pm.IPackageInstallObserver"), Integer.TYPE, String.class})
                    .invoke(context.getPackageManager(), new Object[]{Uri.fromFile(new File(apkPath)), null,
                            context.getPackageManager().getClass().getField("INSTALL_REPLACE_EXISTING").get(null),
                            null});
        } catch (Exception e) {
            Logger.error(TAG, "installApkSilently.", e);
        }
    }

    private void installApkWithIntent(Context context, String apkPath) {
        try {
            Logger.info(TAG, "installApkIntently.");
            Intent intentInstall = new Intent("android.intent.action.VIEW");
            // startActivity needs FLAG_ACTIVITY_NEW_TASK when the context is not an Activity.
            intentInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentInstall.setDataAndType(Uri.fromFile(new File(apkPath)),
                    "application/vnd.android.package-archive");
            context.startActivity(intentInstall);
        } catch (Exception e) {
            Logger.error(TAG, "installApkIntently.", e);
        }
    }

    public void uninstallApk(Context context, String packageName) {
        try {
            // Calls the hidden deletePackage(String, IPackageDeleteObserver, int) by reflection
            // with a null observer and flags 0; any reflection or permission failure is logged and
            // not rethrown.
            context.getPackageManager().getClass().getMethod("deletePackage", new Class[]{String.class,
                    Class.forName("android.content.pm.IPackageDeleteObserver"), Integer.TYPE})
                    .invoke(context.getPackageManager(), new Object[]{packageName, null, Integer.valueOf(0)});
        } catch (Exception e) {
            Logger.error(TAG, "uninstall apk.", e);
        }
    }
}
