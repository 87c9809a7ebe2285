/*
 * Describes one HTTP call: a URL, a method (GET unless set) and ordered lists of query and body
 * parameters. The constructor splits the URL into host and path once, and signing reads those
 * values later. buildGetUrl appends the encoded query for GET, while toString gives an unencoded
 * form for logs.
 */
package com.miui.zeus.utils.http;

import com.miui.zeus.log.Logger;
import com.miui.zeus.utils.sign.ParamEncoder;

import java.util.ArrayList;
import java.util.List;

public class HttpRequest {

    public enum HttpMethod {
        POST, GET
    }

    private static final String LOG_TAG = "HttpRequest";

    /**
     * Returns null instead of throwing when the URL cannot be split, for example when no "/"
     * follows the host: indexOf gives -1 and substring throws.
     */
    public static HttpRequest create(String url) {
        HttpRequest httpRequest = null;
        try {
            httpRequest = new HttpRequest(url);
        } catch (Exception e) {
            Logger.error(LOG_TAG, "Exception when building http request for " + url, e);
        }

        return httpRequest;
    }

    private String host;
    private String path;
    private String url;

    private HttpMethod method = HttpMethod.GET;

    private List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
    private List<NameValuePair> bodyParams = new ArrayList<NameValuePair>();

    private HttpRequest(String url) {
        this.url = url;

        int schemaEndPos = this.url.indexOf("://");
        if (schemaEndPos >= 0) {
            String newUrl = this.url.substring(schemaEndPos + 3, this.url.length());

            int hostEndPos = newUrl.indexOf("/");
            this.host = newUrl.substring(0, hostEndPos);

            if (newUrl.contains("?")) {
                int pathEndPos = newUrl.indexOf("?");
                this.path = newUrl.substring(hostEndPos, pathEndPos);
            } else {
                this.path = newUrl.substring(hostEndPos, newUrl.length());
            }
        }
    }

    public String getHost() {
        return this.host;
    }

    public String getPath() {
        return this.path;
    }

    public String getUrl() {
        return this.url;
    }

    /**
     * Changes only url; host and path keep the values split from the constructor's URL, and those
     * are what signing uses.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public void addQueryParam(String key, String value) {
        this.queryParams.add(new NameValuePair(key, value));
    }

    public void addBodyParam(String key, String value) {
        this.bodyParams.add(new NameValuePair(key, value));
    }

    public HttpMethod getMethod() {
        return method;
    }

    public void setMethod(HttpMethod method) {
        this.method = method;
    }

    /**
     * Returns the field itself, so addQueryParam calls made later by signing show up here, in
     * insertion order.
     */
    public List<NameValuePair> getQueryParams() {
        return queryParams;
    }

    public List<NameValuePair> getBodyParams() {
        return bodyParams;
    }

    /**
     * Only GET gets the encoded query appended. Other methods return the URL unchanged.
     */
    public String buildGetUrl() {
        if (this.method == HttpMethod.GET) {
            return appendQuery(ParamEncoder.encode(this.queryParams));
        }

        return this.url;
    }

    /**
     * The URL with query appended, after a "?" when the URL has none, or after "&" when it already
     * has a query.
     */
    private String appendQuery(String query) {
        // For example, "a?x=1" plus "y=2" gives "a?x=1&y=2", while "a?" plus "y=2" gives "a?y=2".
        String url = this.url;
        if (!url.contains("?")) {
            url = url + "?";
        } else if (!url.endsWith("?")) {
            url = url + "&";
        }
        return url + query;
    }

    @Override
    public String toString() {
        // Joins names and values without encoding, so the result can differ from buildGetUrl; any
        // exception falls back to the bare URL.
        try {
            String query = "";
            String divider = "";
            boolean isFirst = true;
            for (NameValuePair param : this.queryParams) {
                if (isFirst) {
                    divider = "";
                    isFirst = false;
                } else {
                    divider = "&";
                }

                query = query + divider + param.getName() + "=" + param.getValue();
            }

            return appendQuery(query);
        } catch (Exception e) {
        }

        return this.url;
    }
}
