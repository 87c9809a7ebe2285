package com.xiaomi.analytics;

import android.util.Log;

import com.xiaomi.analytics.util.AnalyticsLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One analytics event, built from key/value parameters. A Tracker sends it as the JSON of its
 * content.
 */
public class Action {
    private static final String TAG = "Action";

    private JSONObject mContent = new JSONObject();

    public Action() {
    }

    /**
     * A null value removes the key.
     */
    public Action addParam(String key, String value) {
        addContent(key, value);
        return this;
    }

    public Action addParam(String key, long value) {
        try {
            mContent.put(key, value);
        } catch (JSONException e) {
            Log.e(AnalyticsLog.buildTag(TAG), "addParam e", e);
        }
        return this;
    }

    protected void addContent(String key, String value) {
        try {
            mContent.put(key, value);
        } catch (JSONException e) {
            Log.e(AnalyticsLog.buildTag(TAG), "addContent e", e);
        }
    }

    /**
     * The JSON text of the content, as it is at the time of the call.
     */
    String getContentString() {
        return mContent.toString();
    }

    @Override
    public String toString() {
        return mContent.toString();
    }
}
