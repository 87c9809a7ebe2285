/*
 * Runs each ad worker type the way a host app would: AdWorkerFactory builds it in a Robolectric
 * activity after TestHost.initSdk, and every listener callback is recorded in order in a shared
 * Events instance. Assertions check the order of those callbacks and the views each worker adds to
 * the container, a popup or the window manager. Time is moved forward either by idling the main
 * looper for a fixed duration or until the uptime clock reaches a target, while TestHost.idleUntil
 * waits for callbacks that are prompted by work on the SDK's work thread. Small helpers build
 * workers bound to mActivity and mEvents, read an ad's text, dispatch synthetic touches and list
 * the views held by the shadow window manager.
 */
package com.miui.zeus.mimo.sdk.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.miui.zeus.mimo.sdk.activityProxy.FullScreenProxyActivity;
import com.miui.zeus.mimo.sdk.banner.SliderContainer;
import com.miui.zeus.mimo.sdk.floatwindow.FloatWindowSmallView;
import com.miui.zeus.mimo.sdk.listener.MimoRewardVideoListener;
import com.miui.zeus.testing.TestHost;
import com.xiaomi.ad.common.pojo.AdType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each ad worker as a host app runs it: built by AdWorkerFactory in an activity, served by the ad
 * plugin stand-in through MimoNativeAd and the joiner proxies.
 */
@RunWith(RobolectricTestRunner.class)
public class AdWorkersTest {
    private Activity mActivity;
    private FrameLayout mContainer;
    /**
     * JUnit creates a new instance for each test, so every test starts with an empty event list.
     */
    private final Events mEvents = new Events();

    @Before
    public void setUp() {
        // The SDK has to be initialised before any worker is requested, so that the factory finds
        // a loaded plugin.
        TestHost.initSdk();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mContainer = new FrameLayout(mActivity);
        mActivity.setContentView(mContainer);
        // Idling lets the activity lay out its content view before a worker attaches anything to
        // the container.
        idleMain();
    }

    @Test
    public void bannerShowsAnAdAndSlidesInANewOneEachRefreshWhileVisible() throws Exception {
        IAdWorker banner = worker(mContainer, AdType.AD_BANNER);
        banner.loadAndShow("banner");
        // "loaded 1" is recorded from onAdLoaded with a count of one ad.
        TestHost.idleUntil(() -> mEvents.has("loaded 1"));
        // The banner places a SliderContainer as the container's first child, and the ad view sits
        // inside it.
        SliderContainer slider = (SliderContainer) mContainer.getChildAt(0);
        View first = slider.getChildAt(0);
        assertTrue(first instanceof TextView);

        // the stand-in's refresh interval is 5 s; the request runs on the SDK's work thread
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A different first child means a new ad has replaced the first one.
        TestHost.idleUntil(() -> slider.getChildAt(0) != first);
        // After a further second the slider must hold only the new view, so the outgoing one has
        // been removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, slider.getChildCount());
        assertEquals("banner #0", ((TextView) slider.getChildAt(0)).getText().toString());

        // Recycling must take every banner view back out of the container.
        banner.recycle();
        assertEquals(0, mContainer.getChildCount());
    }

    @Test
    public void interstitialShowsAPopupThatAClickDismisses() throws Exception {
        IAdWorker interstitial = worker(mContainer, AdType.AD_INTERSTITIAL);
        // An interstitial is not ready until a load has completed, and it is not ready again once
        // it has been dismissed.
        assertFalse(interstitial.isReady());
        interstitial.load("interstitial");
        TestHost.idleUntil(() -> mEvents.has("loaded 1"));
        assertTrue(interstitial.isReady());

        interstitial.show();
        // The shown popup is found as the application shadow's latest popup window.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        SliderContainer slider = (SliderContainer) popup.getContentView();
        slider.getChildAt(0).performClick();
        TestHost.idleUntil(() -> mEvents.has("dismissed"));
        // indexOf returns -1 for a missing event, so these checks also fail if the later event
        // never arrived.
        assertTrue(mEvents.toString(), mEvents.list.indexOf("click") > mEvents.list.indexOf("loaded 1"));
        assertTrue(mEvents.toString(), mEvents.list.indexOf("dismissed") > mEvents.list.indexOf("click"));
        assertFalse(popup.isShowing());
        assertFalse(interstitial.isReady());

        // The ad closes itself; shown again later, its next dismissal is reported too.
        for (int i = 0; i < 2; i++) {
            // The list is cleared so that has() only matches events from this round.
            mEvents.list.clear();
            interstitial.load("interstitial");
            TestHost.idleUntil(() -> mEvents.has("loaded 1"));
            interstitial.show();
            View ad = ((SliderContainer) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                    .getContentView()).getChildAt(0);
            // The first round closes the ad with a long click and the second with a click; both
            // must still report a dismissal.
            if (i == 0) {
                ad.performLongClick();
            } else {
                ad.performClick();
            }
            TestHost.idleUntil(() -> mEvents.has("dismissed"));
        }
    }

    @Test
    public void splashShowsTheAdForFiveSeconds() throws Exception {
        worker(mContainer, AdType.AD_SPLASH).loadAndShow("splash");
        TestHost.idleUntil(() -> mEvents.has("present"));
        assertTrue(mContainer.getChildAt(0) instanceof SliderContainer);

        // frames move the clock on their own; count from the impression, a frame after the show
        long shown = mEvents.presentAt;
        // 4800 and 5200 ms after the impression bracket the five-second display, so the dismissal
        // must land within 200 ms of the mark.
        idleUntilClock(shown + 4800);
        assertFalse(mEvents.toString(), mEvents.has("dismissed"));
        idleUntilClock(shown + 5200);
        assertTrue(mEvents.has("dismissed"));
        // A second after the dismissal the container is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, mContainer.getVisibility());
        // Exactly two events are expected: no click and no failure occurs on this path.
        assertEquals(Arrays.asList("present", "dismissed"), mEvents.list);
    }

    @Test
    public void splashRecycledOnDismissalEndsWithoutErrors() throws Exception {
        IAdWorker splash = worker(mContainer, AdType.AD_SPLASH);
        // The host recycles the worker from inside onAdDismissed; a checked exception is rethrown
        // as AssertionError so that it fails the test.
        mEvents.onDismissed = () -> {
            try {
                splash.recycle();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
        splash.loadAndShow("splash");
        TestHost.idleUntil(() -> mEvents.has("present"));
        // Six seconds is enough to go past the five-second display and reach the dismissal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(mEvents.has("dismissed"));
        // Any NullPointerException logged while recycling inside the callback fails the test.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.toString(), item.throwable instanceof NullPointerException);
        }
    }

    @Test
    public void splashTimesOutWhenNoAdReachesTheMainThreadWithinTwoSeconds() throws Exception {
        IAdWorker splash = worker(mContainer, AdType.AD_SPLASH);
        splash.loadAndShow("splash");
        // the main thread is busy for 2 s before it runs anything, so the plugin's answer comes
        // after the request guard
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // The timeout is reported as onAdFailed with ERROR_TIMEOUT.
        TestHost.idleUntil(() -> mEvents.has("failed ERROR_TIMEOUT"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Only the failure is recorded; the ad that answers late is never presented, and the
        // container is left empty and hidden.
        assertEquals(Collections.singletonList("failed ERROR_TIMEOUT"), mEvents.list);
        assertEquals(0, mContainer.getChildCount());
        assertEquals(View.GONE, mContainer.getVisibility());

        // Asked again, the same worker shows the ad.
        splash.loadAndShow("splash");
        // The same worker shows an ad on a second request and makes the container visible again.
        TestHost.idleUntil(() -> mEvents.has("present"));
        assertTrue(mContainer.getChildAt(0) instanceof SliderContainer);
        assertEquals(View.VISIBLE, mContainer.getVisibility());
    }

    @Test
    public void newsFeedLoadsNAdsAndGivesOneViewPerIndex() throws Exception {
        IAdWorker feed = worker(mContainer, AdType.AD_STANDARD_NEWSFEED);
        // With a count of 3, the load reports "loaded 3".
        feed.load("feed", 3);
        TestHost.idleUntil(() -> mEvents.has("loaded 3"));
        Set<String> texts = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            // updateAdView with a null view returns a view for the given index; three distinct
            // texts show that each index gets a different ad.
            texts.add(adText(feed.updateAdView(null, i)));
        }
        assertEquals(3, texts.size());
    }

    @Test
    public void floatAdAddsADraggableWindowThatRecycleRemoves() throws Exception {
        // A float ad takes no container, because its view is added through the window manager
        // instead.
        IAdWorker floatAd = worker(null, AdType.AD_FLOAT_AD);
        WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        // The activity's own windows are already present, so the float window is counted against
        // this baseline.
        int windows = windowViews(wm).size();
        floatAd.loadAndShow("float");
        TestHost.idleUntil(() -> windowViews(wm).size() == windows + 1);
        List<View> views = windowViews(wm);
        // The float window is the view added last.
        FloatWindowSmallView floatView = (FloatWindowSmallView) views.get(views.size() - 1);

        // the first move beyond the touch slop is intercepted, the next one drags
        touch(floatView, MotionEvent.ACTION_DOWN, 10, 10);
        touch(floatView, MotionEvent.ACTION_MOVE, 40, 60);
        touch(floatView, MotionEvent.ACTION_MOVE, 60, 90);
        touch(floatView, MotionEvent.ACTION_UP, 60, 90);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) floatView.getLayoutParams();
        // Both coordinates equal the full movement from the down point, 60-10 and 90-10, so the
        // intercepted move still counts toward the drag.
        assertEquals(50, params.x);
        assertEquals(80, params.y);

        floatAd.recycle();
        // Recycling removes the float window again.
        assertEquals(windows, windowViews(wm).size());
    }

    @Test
    public void stimulateLoadsTenAdsAndForwardsStimulateSuccess() throws Exception {
        IAdWorker stimulate = worker(null, AdType.AD_STIMULATE_DOWNLOAD);
        stimulate.load("stimulate");
        // A load with no count gives ten ads for this type.
        TestHost.idleUntil(() -> mEvents.has("loaded 10"));
        // Index 9 is the last of the ten ads.
        View view = stimulate.updateAdView(null, 9);
        ((ViewGroup) view).getChildAt(0).performClick();
        // A click on the ad's first child reports both the click and the stimulate success.
        TestHost.idleUntil(() -> mEvents.has("stimulated"));
        assertTrue(mEvents.has("click"));
    }

    @Test
    public void templateShowsItsViewInTheContainer() throws Exception {
        worker(mContainer, AdType.AD_TEMPLATE).loadAndShow("template");
        TestHost.idleUntil(() -> mEvents.has("loaded 1"));
        // The template's own view is put straight into the container, with its text in the first
        // child.
        assertEquals("template #0", adText(mContainer.getChildAt(0)));
    }

    @Test
    public void rewardedVideoPlaysInTheFullScreenProxyActivity() throws Exception {
        // The reward worker takes its upId at creation, and its listener is set separately
        // afterwards.
        IRewardVideoAdWorker video =
                AdWorkerFactory.getRewardVideoAdWorker(mActivity, "reward", AdType.AD_REWARDED_VIDEO);
        video.setListener(mEvents);
        video.load();
        TestHost.idleUntil(() -> mEvents.has("loaded 1"));
        assertTrue(video.isReady());

        video.show();
        // show only asks for FullScreenProxyActivity to start, so the test builds that activity
        // itself from the recorded intent.
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(FullScreenProxyActivity.class.getName(), intent.getComponent().getClassName());
        Activity proxy = Robolectric.buildActivity(FullScreenProxyActivity.class, intent).setup().get();
        TestHost.idleUntil(() -> mEvents.has("videoStart"));
        // Five seconds of playback is enough for the video to complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(mEvents.has("videoComplete"));

        // A back press in the proxy ends the ad, finishes the activity and leaves the worker not
        // ready.
        proxy.onBackPressed();
        TestHost.idleUntil(() -> mEvents.has("dismissed"));
        assertTrue(proxy.isFinishing());
        assertFalse(video.isReady());
    }

    @Test
    public void anEmptyUpIdIsRefused() throws Exception {
        // These types take the upId in loadAndShow, or in load with a count for the news feed, and
        // each must reject an empty one with IllegalArgumentException.
        AdType[] types = {AdType.AD_BANNER, AdType.AD_SPLASH, AdType.AD_STANDARD_NEWSFEED,
                AdType.AD_FLOAT_AD, AdType.AD_TEMPLATE};
        for (AdType type : types) {
            IAdWorker worker = worker(mContainer, type);
            try {
                if (type == AdType.AD_STANDARD_NEWSFEED) {
                    worker.load("", 1);
                } else {
                    worker.loadAndShow("");
                }
                fail(type + " accepted an empty upId");
            } catch (IllegalArgumentException expected) {
            }
        }
        // The interstitial and stimulate workers are loaded with load alone.
        for (AdType type : new AdType[] {AdType.AD_INTERSTITIAL, AdType.AD_STIMULATE_DOWNLOAD}) {
            try {
                worker(mContainer, type).load("");
                fail(type + " accepted an empty upId");
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            // The rewarded video is checked at creation time, because its upId is passed to the
            // factory.
            AdWorkerFactory.getRewardVideoAdWorker(mActivity, "", AdType.AD_REWARDED_VIDEO);
            fail("rewarded video accepted an empty upId");
        } catch (IllegalArgumentException expected) {
        }
    }

    private IAdWorker worker(ViewGroup container, AdType type) throws Exception {
        // Every worker reports to the same Events instance, so each test builds only the workers
        // whose events it checks.
        return AdWorkerFactory.getAdWorker(mActivity, container, mEvents, type);
    }

    private static String adText(View adView) {
        // An ad view is a ViewGroup whose first child is the TextView that carries the ad's text.
        return ((TextView) ((ViewGroup) adView).getChildAt(0)).getText().toString();
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both the current uptime, and each event is recycled after
        // it has been dispatched.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static List<View> windowViews(WindowManager wm) {
        // Views added through the WindowManager are tracked by its shadow, which is how windows
        // are counted here.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private static void idleUntilClock(long uptimeMillis) {
        long now = SystemClock.uptimeMillis();
        // Idling is clamped at zero so a target that has already passed does not produce a
        // negative duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, uptimeMillis - now)));
    }

    private static void idleMain() {
        // Runs the tasks that are already due without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host's listener: records each callback in order. */
    static class Events implements MimoRewardVideoListener {
        /**
         * A synchronized list, so that has() and the assertions can read it while callbacks are
         * adding to it.
         */
        final List<String> list = Collections.synchronizedList(new ArrayList<>());
        /**
         * The uptime at the impression, used by the splash test as the base for its timing.
         */
        volatile long presentAt;
        /** What the host does when told of a dismissal, besides recording it. */
        volatile Runnable onDismissed;

        boolean has(String event) {
            return list.contains(event);
        }

        @Override
        public String toString() {
            return list.toString();
        }

        @Override
        public void onAdLoaded(int count) {
            list.add("loaded " + count);
        }

        @Override
        public void onAdFailed(String errMsg) {
            list.add("failed " + errMsg);
        }

        @Override
        public void onAdClick() {
            list.add("click");
        }

        @Override
        public void onAdDismissed() {
            list.add("dismissed");
            // The hook runs after the event is recorded, so the dismissal is visible in the list
            // even if the hook throws.
            if (onDismissed != null) {
                onDismissed.run();
            }
        }

        @Override
        public void onAdPresent() {
            // presentAt is written before "present" is added, so once has("present") is true the
            // waiting test can read a value that is already set.
            presentAt = SystemClock.uptimeMillis();
            list.add("present");
        }

        @Override
        public void onStimulateSuccess() {
            list.add("stimulated");
        }

        @Override
        public void onVideoStart() {
            list.add("videoStart");
        }

        @Override
        public void onVideoPause() {
            list.add("videoPause");
        }

        @Override
        public void onVideoComplete() {
            list.add("videoComplete");
        }
    }
}
