/*
 * A name and value pair for request parameters that throws IllegalArgumentException when either is
 * null; the check runs after the Pair is built because super must come first.
 */
package com.miui.zeus.utils.http;

import android.util.Pair;

public class NameValuePair extends Pair<String, String> {

    public NameValuePair(String key, String value) {
        super(key, value);

        if (key == null) {
            throw new IllegalArgumentException("key may not be null");
        } else if (value == null) {
            throw new IllegalArgumentException("value may not be null");
        }
    }

    public String getName() {
        return this.first;
    }

    public String getValue() {
        return this.second;
    }
}
