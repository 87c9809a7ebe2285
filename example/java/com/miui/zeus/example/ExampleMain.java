package com.miui.zeus.example;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.zeus.testing.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example host app under Robolectric: starts {@link ExampleActivity}, runs its main
 * looper until the banner shows, and prints what the screen shows: the SDK's state and the
 * banner's text.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleMain {

    @Test
    public void run() {
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();
        TestHost.idleUntil(() -> findText(activity.getBannerContainer()) != null
                || activity.getStatus().getText().toString().contains("failed"));
        System.out.println(activity.getStatus().getText());
        System.out.println("Banner: " + findText(activity.getBannerContainer()));
        controller.pause().stop().destroy();
    }

    /** The text of the first TextView in the view tree, or null when there is none. */
    private static CharSequence findText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                CharSequence text = findText(group.getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }
}
