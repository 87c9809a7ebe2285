package com.miui.zeus.utils.sign;

import com.miui.zeus.utils.http.NameValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public final class ParamEncoder {

    private ParamEncoder() {
    }

    /**
     * Joins the params as "k1=v1&k2=v2" in list order, names and values URL-encoded as UTF-8. An
     * empty list gives "".
     */
    public static String encode(List<NameValuePair> params) {
        StringBuilder builder = new StringBuilder();
        boolean isFirst = true;
        for (NameValuePair param : params) {
            if (!isFirst) {
                builder.append('&');
            }
            isFirst = false;
            builder.append(urlEncode(param.getName())).append('=').append(urlEncode(param.getValue()));
        }
        return builder.toString();
    }

    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
    }
}
