/*
 * Exposes plugins in a string-keyed map, loads one from updater info, and toggles updates.
 */
package com.miui.zeus.pm.manager;

import java.util.Map;

public interface IPluginManager {

    Map<String, IPlugin> getPlugins();

    IPlugin loadPluginBlocked(PluginUpdaterInfo pluginUpdaterInfo) throws Exception;

    void setEnableUpdate(boolean enableUpdate);
}
