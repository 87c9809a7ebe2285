package com.miui.zeus.mimo.sdk.ad;

import static org.junit.Assert.fail;

import android.widget.FrameLayout;

import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.xiaomi.ad.common.pojo.AdType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A host that asks for a worker before the plugin has loaded (this class never starts the SDK,
 * and runs in a JVM of its own).
 */
@RunWith(RobolectricTestRunner.class)
public class AdWorkerFactoryTest {
    @Test
    public void workersAskedForBeforeThePluginLoadsThrowInterruptedException() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        MimoAdListener listener = new AdWorkersTest.Events();
        try {
            AdWorkerFactory.getAdWorker(context, new FrameLayout(context), listener, AdType.AD_BANNER);
            fail("a worker without a plugin");
        } catch (InterruptedException expected) {
        }
        try {
            AdWorkerFactory.getRewardVideoAdWorker(context, "reward", AdType.AD_REWARDED_VIDEO);
            fail("a worker without a plugin");
        } catch (InterruptedException expected) {
        }
    }
}
