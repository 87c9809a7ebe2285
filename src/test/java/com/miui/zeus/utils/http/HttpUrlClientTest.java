/*
 * Checks HttpUrlClient against an HttpServer on a loopback ephemeral port whose /echo context
 * returns what it received as "method|raw query|Content-Type|body", which shows where each
 * parameter ended up. A /missing context answers 404 with the body "gone". The tests cover GET
 * query encoding, a POST form body, reading an error body, and the null result when nothing
 * answers.
 */
package com.miui.zeus.utils.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.miui.zeus.utils.file.IoUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class HttpUrlClientTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers with what it received: method, query, content type and body.
        server.createContext("/echo", exchange -> {
            String body = new String(IoUtils.readBytes(exchange.getRequestBody()), StandardCharsets.UTF_8);
            // A missing query or header is concatenated as "null", which the expected strings
            // depend on.
            byte[] reply = (exchange.getRequestMethod() + "|" + exchange.getRequestURI().getRawQuery() + "|"
                    + exchange.getRequestHeaders().getFirst("Content-Type") + "|" + body)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(reply);
            }
        });
        server.createContext("/missing", exchange -> {
            byte[] reply = "gone".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, reply.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(reply);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static String text(HttpResponse response) {
        return new String(IoUtils.readBytes(response.getContent()), StandardCharsets.UTF_8);
    }

    @Test
    public void getAndPostReachTheServerWithTheirParams() throws Exception {
        HttpRequest get = HttpRequest.create(base + "/echo");
        get.addQueryParam("a", "1");
        get.addQueryParam("q", "x y&z");
        HttpResponse got = new HttpUrlClient().execute(get);
        assertEquals(200, got.getStatusCode());
        // Parameters keep insertion order and are form-encoded: a space becomes + and & becomes
        // %26.
        assertEquals("GET|a=1&q=x+y%26z|null|", text(got));
        HttpRequest queried = HttpRequest.create(base + "/echo?page=2");
        queried.addQueryParam("a", "1");
        // Added parameters are appended with & after a query already in the URL.
        assertEquals("GET|page=2&a=1|null|", text(new HttpUrlClient().execute(queried)));

        HttpRequest post = HttpRequest.create(base + "/echo");
        post.setMethod(HttpRequest.HttpMethod.POST);
        post.addQueryParam("k", "v w");
        post.addQueryParam("n", "2");
        post.addBodyParam("b", "body param");
        // For POST, both query and body parameters go into the form body in the order they were
        // added, and the URL carries no query.
        HttpResponse posted = new HttpUrlClient().executeWithTimeout(post, 5000);
        assertEquals("POST|null|application/x-www-form-urlencoded; charset=UTF-8|k=v+w&n=2&b=body+param",
                text(posted));
    }

    @Test
    public void errorStatusGivesTheErrorBodyAndAFailedRequestGivesNull() throws Exception {
        // A 404 response still comes back as a response, not an error.
        HttpResponse missing = new HttpUrlClient().execute(HttpRequest.create(base + "/missing"));
        assertEquals(404, missing.getStatusCode());
        assertFalse(missing.isOk());
        // The error status response carries the server's error body.
        assertEquals("gone", text(missing));

        // With the server stopped, the connection fails and the client returns null instead of
        // throwing.
        server.stop(0);
        assertNull(new HttpUrlClient().executeWithTimeout(HttpRequest.create(base + "/echo"), 2000));
    }
}
