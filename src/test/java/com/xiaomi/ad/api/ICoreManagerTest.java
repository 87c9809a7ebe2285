/*
 * Checks the core manager joined to the plugin's class loader: calls reach the plugin object, and
 * its callbacks return through the host's listener interfaces. setUp initializes the SDK, gets the
 * plugin class loader on a separate thread, and joins ICoreManager to it. The media test joins
 * IMediaManagerProxy to the same loader. Recorder implements both listener interfaces and records
 * views, position ids and event strings into synchronized lists, so the test thread can read them
 * while callbacks add to them.
 */
package com.xiaomi.ad.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.miui.zeus.testing.TestHost;
import com.xiaomi.ad.common.PluginHelper;
import com.xiaomi.ad.common.pojo.AdError;
import com.xiaomi.ad.view.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;

/**
 * The core manager joined from the loaded plugin, as the host joins it: calls reach the plugin's
 * object and its callbacks come back through the listener proxies.
 */
@RunWith(RobolectricTestRunner.class)
public class ICoreManagerTest {
    private ClassLoader mPluginLoader;
    private ICoreManager mCore;
    private final Recorder mRecorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        TestHost.initSdk();
        // the loader is got off the main thread, as ProxyActivity gets it
        FutureTask<ClassLoader> loader =
                new FutureTask<>(() -> PluginHelper.getInstance().getPluginClassLoaderBlocked());
        new Thread(loader).start();
        mPluginLoader = loader.get();
        // Every test goes through this joined interface and never touches plugin classes directly.
        mCore = ICoreManager.Joiner.join(mPluginLoader);
    }

    @Test
    public void showAdViewAsyncDeliversEachViewAndEventsComeBack() throws Exception {
        mCore.registerEventListener("feed", mRecorder);
        mCore.showAdViewAsync("feed", 2, mRecorder);
        // Checked right after the call: asynchronous views are delivered later, not within
        // showAdViewAsync.
        assertTrue("views come after the call returns", mRecorder.views.isEmpty());
        TestHost.idleUntil(() -> mRecorder.views.size() == 2);
        assertEquals(Collections.nCopies(2, "feed"), mRecorder.viewPosIds);
        // Each generated view is a separate object, not one view delivered twice.
        assertNotSame(mRecorder.views.get(0), mRecorder.views.get(1));

        mCore.destroyAdView("feed");
        // Destroying the position sends one "destroy" event per view shown, and sends them before
        // destroyAdView returns, since there is no wait.
        assertEquals(Collections.nCopies(2, "feed destroy"), mRecorder.events);
    }

    @Test
    public void showAdViewSyncGivesTheCallersAdViews() throws Exception {
        // The synchronous variant returns the views directly and sends nothing to a listener.
        List<AdView> views = mCore.showAdViewSync("sync", 2);
        assertEquals(2, views.size());
        AdView first = views.get(0);
        AdView second = views.get(1);
        assertNotSame(first, second);
    }

    @Test
    public void askingForNoViewsReportsNoAdToTheEventListener() throws Exception {
        mCore.registerEventListener("empty", mRecorder);
        // A count of 0 gives no views and a single ERROR_NO_AD error through the event listener.
        mCore.showAdViewAsync("empty", 0, mRecorder);
        TestHost.idleUntil(() -> !mRecorder.events.isEmpty());
        assertEquals(Collections.singletonList(
                "empty error " + AdError.ERROR_NO_AD.value() + " ERROR_NO_AD"), mRecorder.events);
        assertTrue(mRecorder.views.isEmpty());
    }

    @Test
    public void mediaManagerCallsReachThePluginAndReturnItsAnswers() throws Exception {
        IMediaManagerProxy media = IMediaManagerProxy.Joiner.join(mPluginLoader);
        // The plugin's answers come back as booleans: a second play of the same id returns false,
        // and pause after release returns false.
        assertTrue(media.play("video"));
        assertFalse("already playing", media.play("video"));
        assertTrue(media.pause("video"));
        media.release("video");
        assertFalse("released", media.pause("video"));
    }

    /** The host's listeners. */
    static class Recorder implements IAdViewListener, IAdEventListener {
        /**
         * Synchronized, since callbacks may add to these lists while the test thread reads them.
         */
        final List<AdView> views = Collections.synchronizedList(new ArrayList<>());
        final List<String> viewPosIds = Collections.synchronizedList(new ArrayList<>());
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onGenerateView(String posId, AdView adView) {
            viewPosIds.add(posId);
            views.add(adView);
        }

        @Override
        public void onAdEvent(String posId, IAdEvent event) throws Exception {
            events.add(posId + " " + event.getEventName());
        }

        @Override
        public void onAdError(String posId, IAdError error) throws Exception {
            events.add(posId + " error " + error.getErrorId() + " " + error.getErrorMessage());
        }
    }
}
