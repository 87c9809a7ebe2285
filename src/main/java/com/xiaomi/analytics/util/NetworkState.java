package com.xiaomi.analytics.util;

/**
 * Kind of the active network: none, mobile by generation, or Wi-Fi.
 */
public enum NetworkState {
    NONE, MN2G, MN3G, MN4G, WIFI
}
