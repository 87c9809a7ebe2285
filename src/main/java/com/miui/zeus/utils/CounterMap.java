/*
 * Counts occurrences per key in a HashMap of Integer: getCount reads a missing key as 0, and the
 * first increment stores 1.
 */
package com.miui.zeus.utils;

import java.util.HashMap;
import java.util.Iterator;

public class CounterMap<K> extends HashMap<K, Integer> {
    public int getCount(K key) {
        return get(key) == null ? 0 : get(key);
    }

    public void increment(K key) {
        if (get(key) == null) {
            put(key, 1);
        } else {
            put(key, get(key) + 1);
        }
    }

    public Iterator<K> keyIterator() {
        return keySet().iterator();
    }
}
