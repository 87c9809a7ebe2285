package com.miui.zeus.utils.security;

import android.text.TextUtils;

public final class SignatureVerifier {

    private SignatureVerifier() {
    }

    /**
     * True only when both signatures are non-empty and equal ignoring case, so a missing actual
     * or expected signature never verifies.
     */
    public static boolean verify(String actual, String expected) {
        if (TextUtils.isEmpty(actual) || TextUtils.isEmpty(expected)) {
            return false;
        }
        return actual.equalsIgnoreCase(expected);
    }
}
