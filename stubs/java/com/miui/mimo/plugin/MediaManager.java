package com.miui.mimo.plugin;

import android.text.TextUtils;

import com.xiaomi.ad.api.IMediaManagerProxy;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the ad plugin (the ad service, which is not rebuilt here): the joiner for
 * IMediaManagerProxy. It keeps a play state per media id: play and pause answer whether they
 * changed it, release forgets the id. An empty id is never played.
 */
public class MediaManager implements IMediaManagerProxy {

    private final Map<String, Boolean> mPlaying = new HashMap<String, Boolean>();

    public MediaManager() {
    }

    @Override
    public synchronized boolean play(String id) {
        if (TextUtils.isEmpty(id)) {
            return false;
        }
        Boolean playing = mPlaying.put(id, Boolean.TRUE);
        return playing == null || !playing;
    }

    @Override
    public synchronized boolean pause(String id) {
        if (!Boolean.TRUE.equals(mPlaying.get(id))) {
            return false;
        }
        mPlaying.put(id, Boolean.FALSE);
        return true;
    }

    @Override
    public synchronized void release(String id) {
        mPlaying.remove(id);
    }

    /**
     * Whether the media id is playing.
     */
    public synchronized boolean isPlaying(String id) {
        return Boolean.TRUE.equals(mPlaying.get(id));
    }
}
