/*
 * Typed reads from org.json objects and arrays that return a fallback instead of throwing.
 * getValue picks the opt method that matches the requested class and passes the default as its
 * fallback. getArray reuses getValue for each element by wrapping the element in a one-key
 * temporary object. The smaller getters read single longs, strings, booleans, string lists and a
 * string field of an array element.
 */
package com.miui.zeus.utils;

import android.text.TextUtils;

import com.miui.zeus.log.Logger;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtils {
    private static final String TAG = "JSONUtils";

    private JSONUtils() {
    }

    public static <T> T getValue(String key, JSONObject jsonObject, T defVal, Class<T> resultType) {
        if (jsonObject != null && !TextUtils.isEmpty(key) && resultType != null) {
            try {
                // defVal is turned into a string and parsed back to the numeric type, so a null
                // defVal with Integer, Long or Double makes valueOf throw; the catch then returns
                // null. For JSONObject and JSONArray, defVal is ignored and a missing key gives
                // null, and any class not listed returns defVal unchanged.
                String defStr = defVal == null ? null : defVal.toString();
                if (resultType == String.class) {
                    return (T) jsonObject.optString(key, defStr);
                } else if (resultType == JSONObject.class) {
                    return (T) jsonObject.optJSONObject(key);
                } else if (resultType == JSONArray.class) {
                    return (T) jsonObject.optJSONArray(key);
                } else if (resultType == Integer.class || resultType == Integer.TYPE) {
                    // optInt coerces a numeric string, so {"n":"5"} with Integer.class gives 5. A
                    // value that cannot be coerced gives the parsed default.
                    return (T) Integer.valueOf(jsonObject.optInt(key, Integer.valueOf(defStr)));
                } else if (resultType == Long.class || resultType == Long.TYPE) {
                    return (T) Long.valueOf(jsonObject.optLong(key, Long.valueOf(defStr)));
                } else if (resultType == Boolean.TYPE || resultType == Boolean.class) {
                    return (T) Boolean.valueOf(jsonObject.optBoolean(key, Boolean.valueOf(defStr)));
                } else if (resultType != Double.TYPE && resultType != Double.class) {
                    return defVal;
                } else {
                    return (T) Double.valueOf(jsonObject.optDouble(key, Double.valueOf(defStr)));
                }
            } catch (Exception e) {
                Logger.error(TAG, "Get the info from json[" + jsonObject + "] by the key[" + key + "] failed. The type of result is " + resultType.getCanonicalName() + ". The default value is " + defVal, e);
                return defVal;
            }
        } else {
            return defVal;
        }
    }

    public static <T> T[] getArray(String key, JSONObject jsonObject, T defVal, Class<T> resultType) {
        // A null or empty object, an empty key, a missing key or an empty array all return null
        // rather than an empty array.
        if (!TextUtils.isEmpty(key) && !CollectionUtils.isEmptyJsonObject(jsonObject) && resultType != null) {
            JSONArray jsonArray = jsonObject.optJSONArray(key);
            if (CollectionUtils.isEmptyJsonArray(jsonArray)) {
                return null;
            } else {
                int N = jsonArray.length();
                T[] arr = (T[]) Array.newInstance(resultType, N);
                // Each element goes into a fresh object under this fixed key, so getValue's type
                // handling applies to one element at a time. If put or getValue throws, the error
                // is logged and that slot stays null.
                String tmp = "tmp_key";

                for (int i = 0; i < N; ++i) {
                    JSONObject tmpJsonObject = new JSONObject();

                    try {
                        tmpJsonObject.put(tmp, jsonArray.opt(i));
                        arr[i] = getValue(tmp, tmpJsonObject, defVal, resultType);
                    } catch (Exception e) {
                        Logger.error(TAG, "Convert the jsonarray from json[" + jsonObject + "] by the key[" + key + "] failed. Index of error info is " + i + " in json array[" + jsonArray + "]", e);
                    }
                }

                return arr;
            }
        } else {
            return null;
        }
    }


    public static long getLong(JSONObject json, String name, long fallback) {
        return json == null ? 0L : json.optLong(name, fallback);
    }

    public static String getString(JSONObject json, String name, String fallback) {
        return json == null ? fallback : json.optString(name, fallback);
    }

    public static boolean getBoolean(JSONObject json, String name, boolean fallback) {
        return json == null ? fallback : json.optBoolean(name, fallback);
    }

    /**
     * Returns fallback when json is null or name is not an array. Otherwise it returns a new list,
     * empty for an empty array; elements that are not strings are logged with a 1-based position
     * and skipped.
     */
    public static List<String> getStringList(JSONObject json, String name, List<String> fallback) {
        List<String> result = fallback;
        if (json != null && json.optJSONArray(name) != null) {
            result = new ArrayList<>();
            JSONArray array = json.optJSONArray(name);

            for (int i = 0; i < array.length(); ++i) {
                try {
                    result.add((String) array.get(i));
                } catch (Exception e) {
                    Logger.error(TAG, "Fail to convert " + (i + 1) + "th object");
                }
            }
        }

        return result;
    }

    /**
     * Returns fallback for a null array, an index outside 0..length-1, an element that is not a
     * JSONObject (getJSONObject throws), or a missing attr.
     */
    public static String getStringFromArray(JSONArray array, String attr, int index, String fallback) {
        if (array == null) {
            return fallback;
        } else if (array.length() <= index || index < 0) {
            return fallback;
        } else {
            try {
                JSONObject object = array.getJSONObject(index);
                return object == null ? fallback : object.optString(attr, fallback);
            } catch (Exception e) {
                Logger.error(TAG, "Exception:", e);
                return fallback;
            }
        }
    }
}
