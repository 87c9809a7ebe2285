package com.miui.zeus.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class TimeUtils {
    /**
     * An int, so int constants such as timeouts can be built from it.
     */
    public static final int MILLIS_PER_SECOND = 1000;
    public static final long MILLIS_PER_MINUTE = 60L * MILLIS_PER_SECOND;
    public static final long MILLIS_PER_HOUR = 60L * MILLIS_PER_MINUTE;
    public static final long MILLIS_PER_DAY = 24L * MILLIS_PER_HOUR;

    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private TimeUtils() {
    }

    /**
     * Local time of a millisecond timestamp, e.g. "2024-05-01 13:45:10.250".
     */
    public static String formatTime(long timeMillis) {
        return new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date(timeMillis));
    }

    /**
     * True once at least interval ms have passed since the given time, so a time of 0 (never
     * recorded) counts as timed out.
     */
    public static boolean isTimeout(long since, long interval) {
        return System.currentTimeMillis() - since >= interval;
    }
}
