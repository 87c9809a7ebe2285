package com.xiaomi.analytics;

import java.util.ArrayList;
import java.util.List;

/**
 * What a Tracker delivers for one tracked action: its own copy of the action's data, so the
 * action may change or be reused once track returns.
 */
public class LogEvent {

    /**
     * Which device id the analytics service reports the event with.
     */
    public enum IdType {
        TYPE_DEFAULT,
        TYPE_GUID
    }

    private final String mConfigKey;
    private final String mAppId;
    private final IdType mIdType;
    private final String mContent;
    private final ArrayList<String> mAdMonitors;

    LogEvent(String configKey, String appId, IdType idType, String content, List<String> adMonitors) {
        mConfigKey = configKey;
        mAppId = appId;
        mIdType = idType;
        mContent = content;
        mAdMonitors = adMonitors == null ? null : new ArrayList<String>(adMonitors);
    }

    String getConfigKey() {
        return mConfigKey;
    }

    String getAppId() {
        return mAppId;
    }

    IdType getIdType() {
        return mIdType;
    }

    /**
     * The JSON text of the action's parameters.
     */
    String getContent() {
        return mContent;
    }

    /**
     * The ad monitor urls, or null for an action that is no AdAction.
     */
    ArrayList<String> getAdMonitors() {
        return mAdMonitors;
    }
}
