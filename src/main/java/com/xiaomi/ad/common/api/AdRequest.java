/*
 * A request that carries an up id and an ad count, read from and written back to JSON.
 */
package com.xiaomi.ad.common.api;

import android.text.TextUtils;

import com.miui.zeus.log.Logger;

import org.json.JSONObject;

public class AdRequest {
    private static final String TAG = "AdRequest";
    private static final String KEY_UP_ID = "upId";
    private static final String KEY_AD_COUNT = "adCount";

    private static final int DEFAULT_AD_COUNT = 1;

    public String upId;
    public int adCount = DEFAULT_AD_COUNT;
    private JSONObject mSource;

    /**
     * Keeps the parsed object so toString returns it unchanged, with any extra keys and regardless
     * of later changes to the public fields. For {"upId":"a"}, upId is "a" and adCount falls back
     * to 1.
     */
    AdRequest(JSONObject source) {
        if (source == null) {
            return;
        }
        this.mSource = source;
        this.upId = this.mSource.optString(KEY_UP_ID);
        this.adCount = this.mSource.optInt(KEY_AD_COUNT, DEFAULT_AD_COUNT);
    }

    public AdRequest() {
    }

    public static AdRequest deserialize(String request) {
        try {
            // Returns null for null, empty or malformed text.
            if (TextUtils.isEmpty(request)) {
                return null;
            }
            return new AdRequest(new JSONObject(request));
        } catch (Exception e) {
            Logger.error(TAG, "deserialize exception:", e);
            return null;
        }
    }

    @Override
    public String toString() {
        if (this.mSource != null) {
            return this.mSource.toString();
        }
        try {
            JSONObject json = new JSONObject();
            // org.json removes a key whose value is null, so a request made with the no-argument
            // constructor serializes as {"adCount":1}.
            json.put(KEY_UP_ID, this.upId);
            json.put(KEY_AD_COUNT, this.adCount);
            return json.toString();
        } catch (Exception e) {
        }
        return null;
    }
}
