/*
 * Declares two URL lookups, one of which also takes an expire value.
 */
package com.miui.zeus.utils.cache;

public interface ResourceProvider {
    String fetch(String url, long expire);

    String fetch(String url);
}
