/*
 * Holds the fixed joiner API version, 1.0.0, sent with plugin update info.
 */
package com.xiaomi.ad.api;

import com.miui.zeus.utils.Version;

public final class JoinerAPIConfig {

    private JoinerAPIConfig() {}

    public static final Version API_VERSION = new Version(1, 0, 0);

}
