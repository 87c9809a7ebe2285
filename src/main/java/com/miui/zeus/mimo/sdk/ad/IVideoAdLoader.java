/*
 * Declares loading, recycling and readiness for a video ad, plus a numeric status where 0 means
 * idle.
 */
package com.miui.zeus.mimo.sdk.ad;

public interface IVideoAdLoader {
    int IDLE_STATUS = 0;
    int CUSTOM_STATUS = 10;

    void load() throws Exception;

    void recycle() throws Exception;

    boolean isReady();

    int getVideoStatus();

}
