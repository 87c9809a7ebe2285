/*
 * Checks that IntentBuilder targets the named proxy activity and packs the position id, ad uuid
 * and view type into the "data" bundle. The package manager resolves each intent against the test
 * manifest, which shows that the proxy activity is declared. The same builder run with an
 * application context sets FLAG_ACTIVITY_NEW_TASK, and run with an Activity it does not.
 */
package com.xiaomi.ad.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.miui.zeus.mimo.sdk.activityProxy.FullScreenProxyActivity;
import com.miui.zeus.mimo.sdk.activityProxy.ProxyActivity;
import com.xiaomi.ad.common.MimoConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntentBuilderTest {

    /**
     * As RewardedVideoAd builds it: the named proxy activity of the host, with the "data" bundle
     * that ProxyActivity hands to the plugin's remote activity.
     */
    @Test
    public void startsTheNamedProxyActivityWithItsData() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new IntentBuilder()
                .setPositionId("up-1")
                .setAdUuid("uuid-1")
                .setAdType(MimoConstants.REWARD_VIDEO_ACTIVITY)
                .setProxyActivity(FullScreenProxyActivity.class.getName())
                .build(app);

        // resolveActivity gives null when the manifest declares no matching activity, hence the
        // assertNotNull message.
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no activity of the manifest", target);
        assertEquals(FullScreenProxyActivity.class.getName(), target.activityInfo.name);
        // All three values travel in one nested bundle under "data", not as top-level extras.
        Bundle data = intent.getBundleExtra("data");
        assertEquals("up-1", data.getString(MimoConstants.KEY_TAG_ID));
        assertEquals("uuid-1", data.getString(MimoConstants.KEY_AD_UUID));
        assertEquals(MimoConstants.REWARD_VIDEO_ACTIVITY,
                data.getString(MimoConstants.KEY_ACTIVITY_VIEW_TYPE));
        // Started from the application context, the activity needs a task of its own.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // setup() takes the activity through its lifecycle, giving a real Activity context to
        // build from.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Intent fromActivity = new IntentBuilder()
                .setProxyActivity(ProxyActivity.class.getName())
                .build(activity);
        assertEquals(ProxyActivity.class.getName(),
                app.getPackageManager().resolveActivity(fromActivity, 0).activityInfo.name);
        // Built from an activity, the intent joins the caller's task, so the bit is clear.
        assertEquals(0, fromActivity.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
