package com.miui.mimo.plugin;

import com.xiaomi.ad.api.IAdEvent;

/**
 * Stand-in for the ad plugin (the ad service, which is not rebuilt here): an ad event that
 * {@link CoreManager} reports to an IAdEventListener.
 */
public class PluginAdEvent implements IAdEvent {

    private final String mEventName;

    PluginAdEvent(String eventName) {
        mEventName = eventName;
    }

    @Override
    public String getEventName() {
        return mEventName;
    }
}
