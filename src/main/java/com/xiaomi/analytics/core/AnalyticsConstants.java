/*
 * Holds shared constants: SDK and core versions, a fallback version string, package and API names,
 * and timeout and limit defaults taken from Defaults.
 */
package com.xiaomi.analytics.core;

import com.xiaomi.analytics.util.Defaults;

public class AnalyticsConstants {
    public static final SdkVersion SDK_VERSION = new SdkVersion("1.9.3");

    public static final SdkVersion CORE_VERSION = new SdkVersion("1.3.0");

    public static final String DEFAULT_VERSION = "0.0.0";

    public static final String PACKAGE_NAME = "com.miui.analytics";

    public static final String API_NAME = "analytics_api";

    public static final String EMPTY = "";

    /**
     * Thirty times Defaults.TIMEOUT_UNIT, so changing that unit scales this timeout too.
     */
    public static final int DEFAULT_TIMEOUT = 30 * Defaults.TIMEOUT_UNIT;

    public static final int DEFAULT_LIMIT = Defaults.LIMIT;

}
