package com.miui.zeus.utils.http;

import java.io.IOException;

/**
 * Sends an HttpRequest and returns the server's response.
 */
public interface HttpClient {
    HttpResponse execute(HttpRequest request) throws IOException;
}
