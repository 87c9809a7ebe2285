package com.miui.mimo.plugin;

import android.app.Activity;
import android.os.Bundle;

import com.xiaomi.ad.api.IPluginActivityProxy;

/**
 * Stand-in for the ad plugin (the ad service, which is not rebuilt here): the joiner for
 * IPluginActivityProxy. The SDK's ProxyActivity asks it for the remote activity of its "data"
 * bundle and forwards its own lifecycle to it.
 */
public class PluginActivityProxy implements IPluginActivityProxy {

    public PluginActivityProxy() {
    }

    @Override
    public Activity getRemoteActivity(Bundle launchData) {
        return new RemoteAdActivity(launchData);
    }
}
