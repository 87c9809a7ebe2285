package com.xiaomi.analytics.core;

/**
 * A version of the analytics SDK or core, as written ("1.9.3").
 */
public class SdkVersion {
    private final String mVersion;

    public SdkVersion(String version) {
        mVersion = version;
    }

    @Override
    public String toString() {
        return mVersion;
    }
}
