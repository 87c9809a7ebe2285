/*
 * Helpers for plain HttpURLConnection access. Every connection gets 2-second connect and read
 * timeouts. getContentLength asks a URL for its body length, openGetConnection sends a GET with
 * optional headers and follows redirects itself, and getDownloadFile maps a request path to a file
 * in the app cache directory.
 */
package com.miui.zeus.utils.http;

import android.content.Context;
import android.text.TextUtils;

import com.miui.zeus.log.Logger;
import com.miui.zeus.utils.PathUtils;
import com.miui.zeus.utils.TimeUtils;
import com.miui.zeus.utils.cache.FileNameUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

public class HttpConnectionUtil {
    private static final String TAG = "HttpConnectionUtil";

    private static final int CONNECT_TIMEOUT_MS = 2 * TimeUtils.MILLIS_PER_SECOND;
    private static final int MAX_REDIRECTS = 5;

    private static HttpURLConnection openConnection(String url) throws Exception {
        URL remoteUrl = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) remoteUrl.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(CONNECT_TIMEOUT_MS);
        return connection;
    }


    /**
     * Makes up to six attempts, the first plus five reopenings, while the length is reported as
     * -1; if none yields a length, -1 is returned. Each connection is disconnected before the next
     * one is opened.
     */
    public static int getContentLength(String url) throws Exception {
        HttpURLConnection http = openConnection(url);
        http.setRequestMethod("HEAD");
        int count = 0;
        int length = http.getContentLength();
        while (length == -1 && count < 5) {
            http.disconnect();
            http = openConnection(url);
            length = http.getContentLength();
            count++;
        }
        http.disconnect();
        return length;
    }

    /**
     * Returns a connection whose response is 200 or 206, which the caller then reads and
     * disconnects; any other final code disconnects the connection and returns null.
     */
    public static HttpURLConnection openGetConnection(String url, Map<String,String> headers) throws Exception {
        HttpURLConnection connection = openConnection(url);
        connection.setRequestMethod("GET");


        if (headers != null) {
            Iterator<Map.Entry<String, String>> iterator = headers.entrySet().iterator();
            // Entries that are null or have an empty key are skipped; the value is passed on as
            // given.
            while (iterator != null && iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                if (entry == null) {
                    continue;
                }
                String requestProperty = entry.getKey();
                String value = entry.getValue();

                if (TextUtils.isEmpty(requestProperty)) {
                    continue;
                }
                connection.setRequestProperty(requestProperty,value);
            }
        }

        int count = 0;
        // getResponseCode sends the request. Each 3xx hop reopens a connection to the Location
        // header. After five hops the loop stops, and a sixth 3xx then fails the code check below,
        // giving null.
        while (connection.getResponseCode() / 100 == 3 && count < MAX_REDIRECTS) {
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            connection = openConnection(location);
            count++;
        }


        int responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
            Logger.error(TAG, "the http response code[" + responseCode + "] is error.");
            connection.disconnect();
            return null;
        }

        return connection;
    }

    /**
     * Null when either the cache directory or the derived file name is empty.
     */
    public static File getDownloadFile(Context context, String requestPath) {
        String cacheDirPath = PathUtils.getCacheDir(context);
        String fileName = FileNameUtils.getFileName(requestPath);
        if (TextUtils.isEmpty(cacheDirPath) || TextUtils.isEmpty(fileName)) {
            return null;
        }
        return new File(cacheDirPath, fileName);
    }
}
