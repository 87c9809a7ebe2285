package stubs.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the plugin update server (the maker's service, not part of this project and not
 * rebuilt here). A JDK HTTP server on 127.0.0.1 at a free port that answers the SDK's update POST
 * ({@code PluginUpdater}) from its form parameters and serves one plugin APK.
 *
 * <p>It is told which APK file it serves and that APK's versionName (it parses nothing). When the
 * request's {@code plv} is older than that version it answers
 * {@code {"status":0,"url":<its APK url>,"v":<version>,"md5":<the file's MD5>}}, otherwise
 * {@code {"status":0}}, which the SDK reads as no content. {@link #setMd5}, {@link #setWithUrl}
 * and {@link #setStatus} change what the next answers say, for runs of the SDK's refusal paths.
 *
 * <p>Start: {@code new UpdateServerStub(apkFile, versionName)}; point the SDK at it with the
 * system property {@code mimo.update.url} set to {@link #getUpdateUrl()}; {@link #close()} stops it.
 */
public final class UpdateServerStub implements AutoCloseable {
    private static final String UPDATE_PATH = "/client/upgrade/mimo/v1";
    private static final String APK_PATH = "/plugin/mimo_update.apk";

    private final HttpServer mServer;
    private final byte[] mApk;
    private final String mVersion;
    private final List<Map<String, String>> mRequests = new ArrayList<>();
    private volatile String mMd5;
    private volatile boolean mWithUrl = true;
    private volatile int mStatus = 0;
    private volatile int mDownloads;

    public UpdateServerStub(File apk, String versionName) throws IOException {
        mApk = Files.readAllBytes(apk.toPath());
        mVersion = versionName;
        mMd5 = md5Hex(mApk);
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext(UPDATE_PATH, this::answerUpdate);
        mServer.createContext(APK_PATH, this::serveApk);
        mServer.start();
    }

    /** The update URL to put in the {@code mimo.update.url} system property. */
    public String getUpdateUrl() {
        return base() + UPDATE_PATH;
    }

    /** The form parameters of each update request received, oldest first. */
    public List<Map<String, String>> getRequests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    /** How many times the APK was served. */
    public int getDownloads() {
        return mDownloads;
    }

    /** The MD5 the answers announce (by default the served file's). */
    public void setMd5(String md5) {
        mMd5 = md5;
    }

    /** Whether an answer that offers the APK carries its url (by default it does). */
    public void setWithUrl(boolean withUrl) {
        mWithUrl = withUrl;
    }

    /** The status of the answers; any but 0 answers {"status":s,"message":..} alone. */
    public void setStatus(int status) {
        mStatus = status;
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    private void answerUpdate(HttpExchange exchange) throws IOException {
        Map<String, String> params = parseForm(readAll(exchange.getRequestBody()));
        synchronized (mRequests) {
            mRequests.add(params);
        }
        String answer;
        if (mStatus != 0) {
            answer = "{\"status\":" + mStatus + ",\"message\":\"stand-in error\"}";
        } else if (isOlder(params.get("plv"), mVersion)) {
            answer = "{\"status\":0,"
                    + (mWithUrl ? "\"url\":\"" + base() + APK_PATH + "\"," : "")
                    + "\"v\":\"" + mVersion + "\",\"md5\":\"" + mMd5 + "\"}";
        } else {
            answer = "{\"status\":0}";
        }
        send(exchange, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }

    private void serveApk(HttpExchange exchange) throws IOException {
        readAll(exchange.getRequestBody());
        mDownloads++;
        send(exchange, "application/vnd.android.package-archive", mApk);
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /** Compares dotted numeric versions; a missing or unreadable plv counts as older. */
    private static boolean isOlder(String plv, String version) {
        if (plv == null || plv.isEmpty()) {
            return true;
        }
        try {
            String[] a = plv.split("\\.");
            String[] b = version.split("\\.");
            for (int i = 0; i < Math.max(a.length, b.length); i++) {
                int x = i < a.length ? Integer.parseInt(a[i]) : 0;
                int y = i < b.length ? Integer.parseInt(b[i]) : 0;
                if (x != y) {
                    return x < y;
                }
            }
            return false;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static String md5Hex(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
