package com.miui.zeus.mimo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** J1 with an asset plugin that declares no Launcher (its own JVM, see MimoSdkLoadFailureTest). */
@RunWith(RobolectricTestRunner.class)
public class MimoSdkNoLauncherTest {

    @Test
    public void pluginWithoutLauncherFailsTheInit() throws Exception {
        // The host app's own APK: a valid APK whose manifest names no Launcher.
        File apkWithoutLauncher = new File(RuntimeEnvironment.getApplication().getPackageCodePath());
        assertEquals(MimoSdkTest.FAILED, MimoSdkTest.init(MimoSdkLoadFailureTest.hostWithAssets(apkWithoutLauncher)));
        assertFalse(MimoSdk.isSdkReady());
    }
}
