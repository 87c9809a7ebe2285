/*
 * Describes one cached material file parsed from JSON: its URL, a digest string and a material
 * type code. The is* checks compare that code with 1 for picture, 2 for GIF, 3 for video and 4 for
 * music. deserialize builds the object from JSON text, and toString returns that JSON again.
 */
package com.xiaomi.ad.common.pojo;

import android.text.TextUtils;

import com.miui.zeus.log.Logger;

import org.json.JSONObject;

public class CacheAssets {

    private static final String TAG = "CacheAssets";

    private static final int MATERIAL_TYPE_PIC = 1;
    private static final int MATERIAL_TYPE_GIF = 2;
    private static final int MATERIAL_TYPE_VIDEO = 3;
    private static final int MATERIAL_TYPE_MUSIC = 4;

    private static final String KEY_URL = "url";
    private static final String KEY_DIGEST = "digest";
    private static final String KEY_MATERIAL_TYPE = "materialType";

    private JSONObject mSource;
    public String url;
    public String digest;
    public int materialType;

    CacheAssets(JSONObject source) {
        if (null != source) {
            mSource = source;
            // optString gives an empty string, not null, when a key is absent.
            url = mSource.optString(KEY_URL);
            digest = mSource.optString(KEY_DIGEST);
            // A missing materialType gives 0, for which every is* check returns false.
            materialType = mSource.optInt(KEY_MATERIAL_TYPE);
        }
    }

    public String getUrl() {
        return url;
    }

    public boolean isPic() {
        return materialType == MATERIAL_TYPE_PIC;
    }

    public boolean isGif() {
        return materialType == MATERIAL_TYPE_GIF;
    }

    public boolean isVideo() {
        return materialType == MATERIAL_TYPE_VIDEO;
    }

    public boolean isMusic() {
        return materialType == MATERIAL_TYPE_MUSIC;
    }

    /**
     * Returns null for null or empty text. It also returns null for text that is not a JSON
     * object, and logs the parse error in that case.
     */
    public static CacheAssets deserialize(String jsonStr) {
        try {
            if (TextUtils.isEmpty(jsonStr)) {
                return null;
            }
            return new CacheAssets(new JSONObject(jsonStr));
        }catch (Exception e) {
            Logger.error(TAG, "deserialize exception:", e);
        }
        return null;
    }

    /**
     * Returns null only when built from a null object, which deserialize never passes.
     */
    public String toString() {
        if (null != mSource) {
            return mSource.toString();
        }
        return null;
    }
}
