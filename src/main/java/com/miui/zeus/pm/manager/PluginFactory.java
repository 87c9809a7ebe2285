package com.miui.zeus.pm.manager;

/**
 * Public access to the package-private PluginManager.
 */
public final class PluginFactory {

    private PluginFactory() {
    }

    public static IPluginManager getPluginManager() {
        return PluginManager.getInstance();
    }
}
