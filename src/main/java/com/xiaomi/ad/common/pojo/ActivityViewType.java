/*
 * Maps integer view-type codes to two activity view kinds: 0 is a web view and 1 is a download
 * card. Every other code reads as UNKNOWN, whose own code is -1.
 */
package com.xiaomi.ad.common.pojo;

public enum ActivityViewType {
    WEB_VIEW(0),
    DOWNLOAD_CARD(1),
    UNKNOWN(-1);

    private int mValue = 0;

    private ActivityViewType(int value) {
        mValue = value;
    }

    public static ActivityViewType valueOf(int viewType) {
        switch (viewType) {
            case 0:
                return WEB_VIEW;
            case 1:
                return DOWNLOAD_CARD;
            default:
                return UNKNOWN;
        }
    }

    public int value() {
        return mValue;
    }
}
