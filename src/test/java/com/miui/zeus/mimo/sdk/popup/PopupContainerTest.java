/*
 * Checks that PopupContainer's window listener receives exactly one show and one dismiss, each
 * passing the popup itself. The popup is shown full size over an anchor inside a live activity and
 * then cancelled twice, which is how recycle and close end it.
 */
package com.miui.zeus.mimo.sdk.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PopupContainerTest {

    /** As InterstitialAd shows it over its anchor; cancel() is how recycle/close end it. */
    @Test
    public void reportsShowOnceAndDismissOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout anchor = new FrameLayout(activity);
        activity.setContentView(anchor);
        // Idling lets the activity attach the anchor before the popup is shown at it.
        shadowOf(Looper.getMainLooper()).idle();

        final List<String> events = new ArrayList<>();
        final PopupContainer popup = new PopupContainer(activity);
        popup.setOnWindowListener(new PopupContainer.OnWindowListener() {
            @Override
            public void onShow(PopupContainer p) {
                // The listener must be handed this same popup instance.
                assertSame(popup, p);
                events.add("show");
            }

            @Override
            public void onDismiss(PopupContainer p) {
                assertSame(popup, p);
                events.add("dismiss");
            }
        });
        popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // Outside dismissal is turned off, so only cancel can end the popup.
        popup.setOutsideDismiss(false);
        popup.setContentView(new View(activity));
        popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        // The looper is idled before the checks so that any posted show work has already run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(popup.isShowing());
        assertEquals(Arrays.asList("show"), events);

        popup.cancel();
        // A second cancel on a popup that is already dismissed must not report another dismissal.
        popup.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(popup.isShowing());
        // The exact list proves there was a single show followed by a single dismiss.
        assertEquals(Arrays.asList("show", "dismiss"), events);
    }
}
