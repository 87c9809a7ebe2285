package com.miui.zeus.pm.joiner;

/**
 * Marker of the interfaces that cross the host/plugin boundary. Each one has a nested
 * Joiner.Proxy that forwards its calls to the object of the other side by reflection.
 */
public interface IJoinerInterface {
}
