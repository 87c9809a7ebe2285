/*
 * Holds the status code, declared content length and body stream of one HTTP response; isOk is
 * true only for 200, so a 206 partial response does not count.
 */
package com.miui.zeus.utils.http;

import java.io.InputStream;
import java.net.HttpURLConnection;

public class HttpResponse {
    private InputStream content;
    private int statusCode;
    private long contentLength = 0;

    public HttpResponse(int statusCode, long contentLength, InputStream content) {
        this.statusCode = statusCode;
        this.content = content;
        this.contentLength = contentLength;
    }

    public InputStream getContent() {
        return content;
    }

    public boolean isOk() {
        return this.statusCode == HttpURLConnection.HTTP_OK;
    }

    public long getContentLength() {
        return this.contentLength;
    }

    public int getStatusCode() {
        return this.statusCode;
    }
}
