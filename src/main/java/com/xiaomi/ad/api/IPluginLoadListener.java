/*
 * Two no-argument callbacks marking a plugin load's success or failure.
 */
package com.xiaomi.ad.api;

public interface IPluginLoadListener {
    void onPluginLoadSuccess();
    void onPluginLoadFailed();
}
