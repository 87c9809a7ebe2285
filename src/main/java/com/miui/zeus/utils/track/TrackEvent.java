package com.miui.zeus.utils.track;

/**
 * Ad events reported by the plugin as int codes (onOtherEvent), and tracked by name.
 */
public enum TrackEvent {
    VIDEO_START(1),
    VIDEO_PAUSE(2),
    VIDEO_FINISH(3),
    PIC_START(4),
    PIC_FINISH(5),
    UNKNOWN(-1);

    private int mCode;

    private TrackEvent(int code) {
        mCode = code;
    }

    /**
     * Maps a code back to its event. An unknown code gives UNKNOWN, never null.
     */
    public static TrackEvent fromCode(int code) {
        for (TrackEvent event : values()) {
            if (event.mCode == code) {
                return event;
            }
        }
        return UNKNOWN;
    }

    public int getCode() {
        return mCode;
    }
}
