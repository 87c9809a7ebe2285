/*
 * Checks HttpConnectionUtil against an HttpServer on a loopback ephemeral port. The server has
 * four contexts: a fixed 10-byte file that answers HEAD with only its length, a redirect chain
 * that ends at the file, a chunked stream without a length, and a 404. The tests cover opening GET
 * connections (headers, redirects, null on error), reading the content length, and mapping a URL
 * to a file in the cache directory. `base` is set only after start, because the port is known only
 * then; the redirect handler reads it at request time.
 */
package com.miui.zeus.utils.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.miui.zeus.utils.PathUtils;
import com.miui.zeus.utils.file.IoUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionUtilTest {
    /**
     * Ten bytes, so every stated length below is 10.
     */
    private static final byte[] FILE = "0123456789".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    private String base;
    /**
     * Written on the server's handler thread and read on the test thread.
     */
    private volatile String seenHeader;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/file", exchange -> {
            seenHeader = exchange.getRequestHeaders().getFirst("X-Ad");
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            if (head) {
                // HEAD sends no body, so the length must be put in the header by hand for
                // getContentLength to read it.
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(FILE.length));
            }
            // A length of -1 means no body, and a fixed length sets Content-Length; e.g. GET sends
            // 10.
            exchange.sendResponseHeaders(200, head ? -1 : FILE.length);
            try (OutputStream os = exchange.getResponseBody()) {
                if (!head) {
                    os.write(FILE);
                }
            }
        });
        // /hop/N redirects to /hop/N-1, and /hop/0 to the file.
        server.createContext("/hop/", exchange -> {
            // E.g. /hop/3 goes to /hop/2, then /hop/1 and /hop/0, and that one redirects to /file:
            // four redirects in all.
            int n = Integer.parseInt(exchange.getRequestURI().getPath().substring("/hop/".length()));
            exchange.getResponseHeaders().set("Location", n == 0 ? base + "/file" : base + "/hop/" + (n - 1));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        // Chunked: no length stated.
        server.createContext("/stream", exchange -> {
            // A length of 0 makes HttpServer send the body chunked, so the response carries no
            // Content-Length.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(FILE);
            }
        });
        server.createContext("/missing", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getConnectionFollowsRedirectsAndSendsHeaders() throws Exception {
        HttpURLConnection direct = HttpConnectionUtil.openGetConnection(base + "/file",
                Collections.singletonMap("X-Ad", "1"));
        assertEquals("1", seenHeader);
        assertEquals("0123456789", new String(IoUtils.readBytes(direct.getInputStream()), StandardCharsets.UTF_8));

        // Null headers are accepted; the connection returned is the file's after all four
        // redirects.
        HttpURLConnection redirected = HttpConnectionUtil.openGetConnection(base + "/hop/3", null);
        assertEquals(200, redirected.getResponseCode());
        assertEquals("0123456789", new String(IoUtils.readBytes(redirected.getInputStream()), StandardCharsets.UTF_8));

        // A 404 gives null instead of a connection.
        assertNull(HttpConnectionUtil.openGetConnection(base + "/missing", null));
    }

    @Test
    public void contentLengthIsTheStatedLengthOrMinusOne() throws Exception {
        assertEquals(FILE.length, HttpConnectionUtil.getContentLength(base + "/file"));
        // /hop/1 redirects twice before the file, and the length of 10 still comes through, so the
        // length lookup follows redirects.
        assertEquals(FILE.length, HttpConnectionUtil.getContentLength(base + "/hop/1"));
        // No stated length gives -1 rather than the 10 bytes actually sent.
        assertEquals(-1, HttpConnectionUtil.getContentLength(base + "/stream"));
    }

    @Test
    public void downloadFileIsTheUrlsLastSegmentInTheCacheDir() {
        Context context = RuntimeEnvironment.getApplication();
        // The name is the last path segment with the query dropped, e.g. "/a/b.apk?x=1" gives
        // b.apk; a path ending in a slash gives null.
        assertEquals(new File(PathUtils.getCacheDir(context), "b.apk"),
                HttpConnectionUtil.getDownloadFile(context, base + "/a/b.apk?x=1"));
        assertNull(HttpConnectionUtil.getDownloadFile(context, base + "/a/"));
    }
}
