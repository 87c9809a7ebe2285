package com.miui.zeus.utils;

public final class StringUtils {
    private StringUtils() {
    }

    /**
     * Null becomes "", any other string is returned as it is.
     */
    public static String normalize(String str) {
        return str == null ? "" : str;
    }
}
