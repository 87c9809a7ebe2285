/*
 * Checks that Analytics.getInstance registers one non-exported receiver. That receiver switches
 * AnalyticsLog.enabled and DebugManager.stagingMode on the four analytics actions. The receiver
 * check is public and static, and DebuggerTest uses it for the SDK's own action.
 */
package com.xiaomi.analytics.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.xiaomi.analytics.Analytics;
import com.xiaomi.analytics.util.AnalyticsLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DebugManagerTest {

    /** J11: Analytics.getInstance registers DebugManager for the analytics intents. */
    @Test
    public void analyticsIntentsSwitchLogAndStaging() {
        Analytics.getInstance(RuntimeEnvironment.getApplication());
        assertOnlyTheAppsOwnBroadcastsReach("com.xiaomi.analytics.intent.DEBUG_ON");

        // Both ON actions go out before the checks, then both OFF actions, so each flag is seen
        // being set and cleared.
        send("com.xiaomi.analytics.intent.DEBUG_ON");
        send("com.xiaomi.analytics.intent.STAGING_ON");
        assertTrue(AnalyticsLog.enabled);
        assertTrue(DebugManager.stagingMode);

        send("com.xiaomi.analytics.intent.DEBUG_OFF");
        send("com.xiaomi.analytics.intent.STAGING_OFF");
        assertFalse(AnalyticsLog.enabled);
        assertFalse(DebugManager.stagingMode);
    }

    /** The receiver for action is registered once, not exported to other apps. */
    public static void assertOnlyTheAppsOwnBroadcastsReach(String action) {
        List<Integer> flags = new ArrayList<>();
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction(action)) {
                flags.add(receiver.flags);
            }
        }
        assertEquals(Collections.singletonList(Context.RECEIVER_NOT_EXPORTED), flags);
    }

    private static void send(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        // Receivers run on the main looper, so it is drained before the flags are read.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
