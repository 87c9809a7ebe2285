/*
 * Abstract base for ads built from a JSON object. The constructor copies the "value" string and
 * the "adType" code, and toString echoes the source JSON.
 */
package com.xiaomi.ad.common.pojo;

import org.json.JSONObject;

public abstract class Ad {
    private static final String TAG = "Ad";

    private static final String KEY_AD_JSON = "value";
    private static final String KEY_AD_TYPE = "adType";

    //广告源数据
    private JSONObject mSource;

    public String adJson;

    public AdType adType;

    Ad(JSONObject source) {
        if (null != source) {
            mSource = source;

            adJson = mSource.optString(KEY_AD_JSON);
            // A missing adType defaults to -1, so it reads as AD_UNKNOWN instead of throwing.
            adType = AdType.valueOf(mSource.optInt(KEY_AD_TYPE, -1));
        }
    }

    public String toString() {
        if (null != mSource) {
            return mSource.toString();
        }
        return null;
    }
}
