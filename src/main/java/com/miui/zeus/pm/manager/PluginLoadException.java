package com.miui.zeus.pm.manager;

/**
 * Thrown when no copy of a plugin can be loaded.
 */
public class PluginLoadException extends Exception {

    public PluginLoadException(String message) {
        super(message);
    }
}
