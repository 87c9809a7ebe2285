package com.xiaomi.analytics.stub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.xiaomi.analytics.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's analytics service app (com.xiaomi.analytics.core.AnalyticsConstants
 * .PACKAGE_NAME), which is not part of this project and is not rebuilt here. Tracker sends each
 * event to that app as an explicit broadcast; this receiver, registered in-process with
 * {@link #register(Context)}, records every event it receives in a static list that runs and
 * tests read.
 */
public class AnalyticsServiceStub extends BroadcastReceiver {

    /** One received event, as Tracker put it into the broadcast. */
    public static final class Event {
        public final String configKey;
        public final String appId;
        public final String idType;
        /** The JSON text of the action's parameters. */
        public final String content;
        /** The ad monitor urls, or null when the action was no AdAction. */
        public final List<String> adMonitors;

        Event(Intent intent) {
            configKey = intent.getStringExtra(Tracker.EXTRA_CONFIG_KEY);
            appId = intent.getStringExtra(Tracker.EXTRA_APP_ID);
            idType = intent.getStringExtra(Tracker.EXTRA_ID_TYPE);
            content = intent.getStringExtra(Tracker.EXTRA_CONTENT);
            adMonitors = intent.getStringArrayListExtra(Tracker.EXTRA_AD_MONITORS);
        }

        public JSONObject params() throws JSONException {
            return new JSONObject(content);
        }

        @Override
        public String toString() {
            return configKey + " " + appId + " " + idType + " " + content + " " + adMonitors;
        }
    }

    private static final List<Event> EVENTS = new ArrayList<Event>();

    /** Registers a receiver for the track broadcast on the context's application. */
    public static void register(Context context) {
        context.getApplicationContext().registerReceiver(new AnalyticsServiceStub(),
                new IntentFilter(Tracker.ACTION_TRACK), Context.RECEIVER_EXPORTED);
    }

    /** A copy of the events received so far, oldest first. */
    public static List<Event> getEvents() {
        synchronized (EVENTS) {
            return new ArrayList<Event>(EVENTS);
        }
    }

    public static void clear() {
        synchronized (EVENTS) {
            EVENTS.clear();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        synchronized (EVENTS) {
            EVENTS.add(new Event(intent));
        }
    }
}
