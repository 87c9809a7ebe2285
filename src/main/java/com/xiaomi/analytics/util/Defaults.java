package com.xiaomi.analytics.util;

public class Defaults {
    /**
     * Milliseconds per unit of timeout: timeouts are counted in seconds.
     */
    public static final int TIMEOUT_UNIT = 1000;

    /**
     * The default limit (AnalyticsConstants.DEFAULT_LIMIT).
     */
    public static final int LIMIT = 100;
}
