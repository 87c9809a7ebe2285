package com.miui.zeus.utils.sign;

import com.miui.zeus.utils.HashUtils;
import com.miui.zeus.utils.http.NameValuePair;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class SignatureUtils {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private SignatureUtils() {
    }

    /**
     * The lower-case MD5 hex of host + path + the params sorted by name then value and joined as
     * "k1=v1&k2=v2" (unencoded) + appToken. The order of the given list doesn't matter and the
     * list is not changed.
     */
    public static String getSign(String host, String path, List<NameValuePair> params, String appToken) {
        List<NameValuePair> sorted = new ArrayList<NameValuePair>(params);
        Collections.sort(sorted, new Comparator<NameValuePair>() {
            @Override
            public int compare(NameValuePair p1, NameValuePair p2) {
                int result = p1.getName().compareTo(p2.getName());
                return result != 0 ? result : p1.getValue().compareTo(p2.getValue());
            }
        });

        StringBuilder builder = new StringBuilder();
        builder.append(host).append(path);
        boolean isFirst = true;
        for (NameValuePair param : sorted) {
            if (!isFirst) {
                builder.append('&');
            }
            isFirst = false;
            builder.append(param.getName()).append('=').append(param.getValue());
        }
        builder.append(appToken);
        return HashUtils.md5Hex(builder.toString().getBytes(UTF_8));
    }
}
