package com.miui.zeus.utils;

import java.util.UUID;

public final class RandomUtils {
    private RandomUtils() {
    }

    /**
     * A new random UUID on each call, e.g. "3f2b8c1e-6a4d-4e0b-9c57-2d1e8f0a7b64".
     */
    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }
}
