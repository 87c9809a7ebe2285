package com.miui.zeus.utils.http;

import com.miui.zeus.log.Logger;
import com.miui.zeus.utils.TimeUtils;
import com.miui.zeus.utils.file.IoUtils;
import com.miui.zeus.utils.sign.ParamEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * HttpClient on HttpURLConnection. A GET sends the query params in the URL, a POST sends them,
 * then the body params, as a form-encoded body.
 */
public class HttpUrlClient implements HttpClient {
    private static final String TAG = "HttpUrlClient";
    /**
     * Connect and read timeout of {@link #execute(HttpRequest)}.
     */
    private static final int DEFAULT_TIMEOUT_MILLIS = 30 * TimeUtils.MILLIS_PER_SECOND;

    public HttpUrlClient() {
    }

    @Override
    public HttpResponse execute(HttpRequest request) throws IOException {
        return execute(request, DEFAULT_TIMEOUT_MILLIS);
    }

    /**
     * Uses timeoutMillis as both the connect and the read timeout.
     *
     * @return the response, or null when the request is null or fails
     */
    public HttpResponse executeWithTimeout(HttpRequest request, int timeoutMillis) {
        if (request == null) {
            return null;
        }
        try {
            return execute(request, timeoutMillis);
        } catch (Exception e) {
            Logger.error(TAG, "Request " + request.getUrl() + " exception", e);
            return null;
        }
    }

    /**
     * The body stream of the response stays open for the caller; closing it releases the
     * connection. A status of 400 or above gives the error body, which may be null.
     */
    private HttpResponse execute(HttpRequest request, int timeoutMillis) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(request.buildGetUrl()).openConnection();
        conn.setConnectTimeout(timeoutMillis);
        conn.setReadTimeout(timeoutMillis);
        conn.setRequestMethod(request.getMethod().name());
        if (request.getMethod() == HttpRequest.HttpMethod.POST) {
            List<NameValuePair> params = new ArrayList<NameValuePair>(request.getQueryParams());
            params.addAll(request.getBodyParams());
            byte[] body = ParamEncoder.encode(params).getBytes("UTF-8");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream os = conn.getOutputStream();
            try {
                os.write(body);
                os.flush();
            } finally {
                IoUtils.closeQuietly(os);
            }
        }
        int statusCode = conn.getResponseCode();
        InputStream content = statusCode >= HttpURLConnection.HTTP_BAD_REQUEST
                ? conn.getErrorStream() : conn.getInputStream();
        return new HttpResponse(statusCode, conn.getContentLength(), content);
    }
}
