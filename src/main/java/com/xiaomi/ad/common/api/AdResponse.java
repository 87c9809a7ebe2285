/*
 * Holds one ad server response: parse copies the trigger id, the ad list, the SDK control object
 * and the cached assets out of the response JSON, keeping the JSON object itself too. The list
 * getters return data only when the inherited isSuccessful() holds and the list is non-empty;
 * otherwise they return null.
 */
package com.xiaomi.ad.common.api;

import com.miui.zeus.log.Logger;
import com.miui.zeus.utils.http.BaseResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdResponse extends BaseResponse {
    private static final String TAG = "AdResponse";
    private static final String KEY_TRIGGERID = "triggerId";
    private static final String KEY_AD_SDK_CONTROL = "adSdkControl";
    private static final String KEY_AD_INFOS = "adInfos";
    private static final String KEY_CACHE_ASSETS = "cacheAssets";

    String mTriggerId;
    JSONObject mAdSdkControl;
    JSONObject mOriginalJson;
    JSONArray mAdInfos;
    JSONArray mCacheAssets;

    protected AdResponse(String source) throws JSONException {
        super(source);
    }

    @Override
    public boolean hasContent() {
        // A missing adInfos key leaves the field null, which counts as no content here, the same
        // as an empty array.
        return mAdInfos != null && mAdInfos.length() > 0;
    }

    public boolean hasCacheAssets() {
        return mCacheAssets != null && mCacheAssets.length() > 0;
    }

    public JSONObject getAdSdkControl() {
        return mAdSdkControl;
    }

    public String getTriggerId() {
        return mTriggerId;
    }

    public JSONObject getOriginalJson() {
        return mOriginalJson;
    }

    /**
     * Returns null rather than an empty array, so callers check for null and not for length.
     */
    public JSONArray getAdInfos() {
        return isSuccessful() && hasContent() ? mAdInfos : null;
    }

    public JSONArray getCacheAssets() {
        return isSuccessful() && hasCacheAssets() ? mCacheAssets : null;
    }

    @Override
    protected void parse(JSONObject jsonObject) {
        try {
            mOriginalJson = jsonObject;
            mTriggerId = mOriginalJson.optString(KEY_TRIGGERID);
            mAdInfos = mOriginalJson.optJSONArray(KEY_AD_INFOS);
            mAdSdkControl = mOriginalJson.optJSONObject(KEY_AD_SDK_CONTROL);
            mCacheAssets = mOriginalJson.optJSONArray(KEY_CACHE_ASSETS);
        } catch (Exception e) {
            Logger.error(TAG, "parse exception", e);
        }
    }

    public static AdResponse parse(String response) throws JSONException {
        return new AdResponse(response);
    }
}
