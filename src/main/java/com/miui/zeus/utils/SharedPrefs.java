package com.miui.zeus.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One named SharedPreferences file of the app. The context is taken from GlobalHolder at each
 * access, not at construction, so an instance can be built in a static field before the SDK is
 * initialised.
 */
public final class SharedPrefs {
    private final String mName;

    public SharedPrefs(String name) {
        mName = name;
    }

    private SharedPreferences getPrefs() {
        return GlobalHolder.getContext().getSharedPreferences(mName, Context.MODE_PRIVATE);
    }

    public long getLong(String key, long defValue) {
        return getPrefs().getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        getPrefs().edit().putLong(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return getPrefs().getString(key, defValue);
    }

    public void putString(String key, String value) {
        getPrefs().edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return getPrefs().getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        getPrefs().edit().putInt(key, value).apply();
    }
}
