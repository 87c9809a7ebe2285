/*
 * Runs ResourceRepository against a loopback HTTP server, with a real disk LRU cache and the
 * HttpURLConnection downloader. The server counts every request and serves fixed bytes at
 * /img.png. It serves /late only once published is set and answers 404 for everything else.
 * Results come back through the listener as "ok url" or "failed url" strings. Downloads finish in
 * the background, so the tests idle the main looper until enough results exist.
 */
package com.miui.zeus.utils.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.miui.zeus.testing.TestHost;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ResourceRepositoryTest {
    private static final byte[] IMAGE = "image bytes".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    private String base;
    /**
     * Counts every request, so a read served from the cache can be told apart from a second
     * download.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /** While false, /late answers 404. */
    private final AtomicBoolean published = new AtomicBoolean();
    /**
     * Written by the listener during downloads and read by the test thread while it idles, hence a
     * concurrent list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private ResourceRepository repository;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // && binds tighter than ||, so /late is found only while published is set.
            boolean found = path.equals("/img.png") || path.equals("/late") && published.get();
            // A length of -1 sends no body, which suits the 404.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? IMAGE.length : -1);
            try (OutputStream os = exchange.getResponseBody()) {
                if (found) {
                    os.write(IMAGE);
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "res");
        // The cache is capped at 1 << 20 bytes, that is 1 MiB, well above the 11-byte image.
        repository = new ResourceRepository(ResourceDiskLruCache.open(dir.getPath(), 1 << 20),
                new HttpUrlConnectionDownloader(RuntimeEnvironment.getApplication()));
        repository.setListener(new ResourceRepository.ResourceListener() {
            @Override
            public void onResourceDownloaded(String url) {
                events.add("ok " + url);
            }

            @Override
            public void onResourceFailed(String url) {
                events.add("failed " + url);
            }
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void awaitEvents(int count) {
        TestHost.idleUntil(() -> events.size() >= count);
    }

    @Test
    public void downloadsIntoTheCacheOnceAndServesItFromThere() throws Exception {
        String url = base + "/img.png";
        // Nothing is cached yet, so the call returns null and starts a download; the path is
        // available only after the ok event.
        assertNull(repository.fetchResource(url, false));
        awaitEvents(1);
        assertEquals("ok " + url, events.get(0));

        String cached = repository.getCachedResource(url);
        assertArrayEquals(IMAGE, Files.readAllBytes(new File(cached).toPath()));
        assertEquals(cached, repository.fetchResource(url, false));
        assertEquals(cached, repository.getResource(url));
        // A single request across the fetch, getCachedResource and getResource shows that the
        // later reads came from disk.
        assertEquals(1, hits.get());
    }

    @Test
    public void failedOrRefusedDownloadsAreReportedLeaveNoEntryAndCanBeRetried() throws Exception {
        String late = base + "/late";
        // While /late answers 404, the first download fails and leaves no entry. Once published,
        // the same URL downloads, which shows the failure was not remembered against it.
        repository.download(late);
        awaitEvents(1);
        assertEquals("failed " + late, events.get(0));
        assertNull(repository.getCachedResource(late));

        published.set(true);
        repository.download(late);
        awaitEvents(2);
        assertEquals("ok " + late, events.get(1));
        assertArrayEquals(IMAGE, Files.readAllBytes(new File(repository.getCachedResource(late)).toPath()));

        // A forced fetch is Wi-Fi only, and the default network here is mobile: the downloader
        // refuses it, which fails it without blocking a later fetch.
        String img = base + "/img.png";
        assertNull(repository.fetchResource(img, true));
        awaitEvents(3);
        assertEquals("failed " + img, events.get(2));
        repository.fetchResource(img, false);
        awaitEvents(4);
        assertEquals("ok " + img, events.get(3));

        // A server that can't be reached fails the download too.
        server.stop(0);
        // stop(0) closed the listening socket, so the connection itself fails rather than getting
        // a 404.
        String unreachable = base + "/other.png";
        repository.download(unreachable);
        awaitEvents(5);
        assertEquals("failed " + unreachable, events.get(4));
        assertNull(repository.getCachedResource(unreachable));
    }
}
