/*
 * Copies a List into a typed array, and computes a lower-case MD5 hex string that is empty on null
 * input or failure.
 */
package com.xiaomi.analytics.util;

import android.text.TextUtils;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

public class DigestUtils {

    public static <T> T[] toArray(List<T> list, Class<T> clz) {
        if(list == null || list.size() <= 0){
            return null;
        }
        @SuppressWarnings("unchecked")
        T[] array=(T[]) Array.newInstance(clz, list.size());
        for(int i=0;i<list.size();i++){
            array[i]=list.get(i);
        }
        return array;
    }

    public static String md5Hex(byte[] data) {
        String hashValue = "";
        if (null != data) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                messageDigest.update(data);
                BigInteger bigInt = new BigInteger(1, messageDigest.digest());
                // Zero-padding to 32 digits keeps the leading zeros that BigInteger drops; a
                // digest whose value is 0xAB prints as thirty 0s followed by AB.
                hashValue = String.format("%1$032X", bigInt);
            } catch (Exception e) {
            }
        }
        return hashValue.toLowerCase();
    }

    public static String md5Hex(String data) {
        if (TextUtils.isEmpty(data)) {
            return "";
        }
        // The string is encoded with the platform default charset before hashing.
        return md5Hex(data.getBytes());
    }
}
