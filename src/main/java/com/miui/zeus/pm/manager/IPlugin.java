package com.miui.zeus.pm.manager;

import com.miui.zeus.pm.interfaces.IPluginLauncher;
import com.miui.zeus.utils.Version;

public interface IPlugin {

    /**
     * Load the Plugin Blocked for each plugin type (Asset/Download)
     */
    void loadPluginBlocked();

    /**
     * Get the package name from the plugin file
     * @return PackageName
     */
    String getPackageName();

    /**
     * Get Launcher for the Plugin specified
     * @return  IPluginLauncher is null, if get exception or the Plugin do NOT specify Launcher.
     *          Otherwise a proxy of the plugin's launcher
     */
    IPluginLauncher getLauncher();

    /**
     * Get version for the Plugin specified
     */
    Version getVersion();

    /**
     * Check the load of Plugin success or no.
     * @return true - load success; false - load failed.
     */
    boolean loadSucceeded();

    /**
     * Get the path of the plugin file
     */
    String getPluginFilePath();

    /**
     * Get the ClassLoader of the plugin
     * @return ClassLoader
     */
    ClassLoader getClassLoader();
}
