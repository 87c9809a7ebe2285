package com.miui.mimo.plugin.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad plugin (the ad service, which is not rebuilt here): the tracker that the
 * SDK's TrackerProxy calls by reflection (getInstance, trackMessage, trackException). It records
 * what it is given in a static list, one per plugin class loader.
 */
public class TrackerImpl {

    /** One tracked message or exception. */
    public static final class Record {
        public final String tag;
        public final String message;
        /** Null for a message. */
        public final Throwable throwable;

        Record(String tag, String message, Throwable throwable) {
            this.tag = tag;
            this.message = message;
            this.throwable = throwable;
        }

        @Override
        public String toString() {
            return tag + ": " + message + (throwable == null ? "" : " (" + throwable + ")");
        }
    }

    private static final TrackerImpl INSTANCE = new TrackerImpl();
    private static final List<Record> RECORDS = new ArrayList<Record>();

    private TrackerImpl() {
    }

    public static TrackerImpl getInstance() {
        return INSTANCE;
    }

    public void trackMessage(Context context, String tag, String message) {
        synchronized (RECORDS) {
            RECORDS.add(new Record(tag, message, null));
        }
    }

    public void trackException(Context context, String tag, String message, Throwable t) {
        synchronized (RECORDS) {
            RECORDS.add(new Record(tag, message, t));
        }
    }

    /**
     * A copy of what was tracked so far, oldest first.
     */
    public static List<Record> getRecords() {
        synchronized (RECORDS) {
            return new ArrayList<Record>(RECORDS);
        }
    }
}
