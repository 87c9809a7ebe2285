/*
 * Null-tolerant helpers for lists, sets, maps, arrays and org.json containers, which treat null
 * the same as empty. The size and length methods return 0 for null, the isEmpty methods compare
 * those sizes with 0 and the notEmpty methods negate them, so null and empty always give the same
 * answer. The getOrNull methods return null instead of throwing for a null container or an index
 * out of range.
 */
package com.miui.zeus.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    /**
     * For null this returns the shared Collections empty constant, which is immutable, so adding
     * to the result of nonNullList(null) throws UnsupportedOperationException.
     */
    public static List nonNullList(List list) {
        return list != null ? list : Collections.EMPTY_LIST;
    }

    public static Set nonNullSet(Set set) {
        return set != null ? set : Collections.EMPTY_SET;
    }

    public static Map nonNullMap(Map map) {
        return map != null ? map : Collections.EMPTY_MAP;
    }

    public static int sizeOfCollection(Collection collection) {
        return collection != null ? collection.size() : 0;
    }

    public static <T> int sizeOfArray(T[] array) {
        return array != null ? array.length : 0;
    }

    public static int sizeOfMap(Map map) {
        return map != null ? map.size() : 0;
    }

    public static int lengthOfJsonArray(JSONArray jsonArray) {
        return jsonArray != null ? jsonArray.length() : 0;
    }

    public static int lengthOfJsonObject(JSONObject jsonObject) {
        return jsonObject != null ? jsonObject.length() : 0;
    }

    public static <T> T getOrNullFromList(List<T> list, int index) {
        // A negative index and an index equal to the size both give null, e.g. a list of 3 answers
        // index 3 with null. A stored null element also gives null, so the result cannot tell a
        // missing slot from a null value.
        return (list == null || index < 0) ? null : sizeOfCollection(list) > index ? list.get(index) : null;
    }

    public static <K, V> V getOrNullFromMap(Map<K, V> map, K key) {
        return map == null ? null : map.get(key);
    }

    public static <T> T getOrNullFromArray(T[] array, int index) {
        return (array == null || index < 0) ? null : sizeOfArray(array) > index ? array[index] : null;
    }

    public static boolean isEmptyCollection(Collection collection) {
        return sizeOfCollection(collection) == 0;
    }

    public static boolean isEmptyMap(Map map) {
        return sizeOfMap(map) == 0;
    }

    public static <T> boolean isEmptyArray(T[] array) {
        return sizeOfArray(array) == 0;
    }

    public static boolean isEmptyJsonArray(JSONArray jsonArray) {
        return lengthOfJsonArray(jsonArray) == 0;
    }

    public static boolean isEmptyJsonObject(JSONObject jsonObject) {
        return lengthOfJsonObject(jsonObject) == 0;
    }

    public static boolean notEmptyCollection(Collection collection) {
        return !isEmptyCollection(collection);
    }

    public static <T> boolean notEmptyArray(T[] array) {
        return !isEmptyArray(array);
    }

    public static boolean notEmptyMap(Map map) {
        return !isEmptyMap(map);
    }

    public static boolean notEmptyJsonArray(JSONArray jsonArray) {
        return !isEmptyJsonArray(jsonArray);
    }

    public static boolean notEmptyJsonObject(JSONObject jsonObject) {
        return !isEmptyJsonObject(jsonObject);
    }
}
