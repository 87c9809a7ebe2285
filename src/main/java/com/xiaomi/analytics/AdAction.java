package com.xiaomi.analytics;

import java.util.ArrayList;
import java.util.List;

/**
 * An ad event. Besides its parameters it carries the third-party monitor urls of the ad, which are
 * sent with the event.
 */
public class AdAction extends Action {
    private static final String KEY_EVENT = "_event_";

    private List<String> mAdMonitors = new ArrayList<String>();

    public AdAction(String event) {
        addContent(KEY_EVENT, event);
    }

    /**
     * The urls are copied; later changes to the list do not reach the action.
     */
    public AdAction addAdMonitor(List<String> urls) {
        mAdMonitors.addAll(urls);
        return this;
    }

    List<String> getAdMonitors() {
        return mAdMonitors;
    }
}
