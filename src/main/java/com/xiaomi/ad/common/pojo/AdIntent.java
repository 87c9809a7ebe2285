/*
 * Carries an ad type code and a list of ad JSON strings, converting to and from JSON. deserialize
 * reads the "adType" code and the "adInfoList" array, and toJson writes them back under the same
 * keys. Parsing failures are logged rather than thrown, which leaves an empty or partly filled
 * object.
 */
package com.xiaomi.ad.common.pojo;

import android.text.TextUtils;

import com.miui.zeus.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdIntent {
    public static final String TAG = "AdIntent";

    public static final String KEY_AD_LIST = "adInfoList";
    public static final String KEY_AD_Type = "adType";

    public int mAdType;
    /**
     * Null until parsing finds an adInfoList array, and it stays null when that key is absent.
     */
    public List<String> mAdList;

    /**
     * Empty instance with mAdType 0 and mAdList null. deserialize returns it for null or failing
     * input.
     */
    public AdIntent() {}

    public static AdIntent valueOfNative(AdType type, JSONObject jsonObj){
        //native广告加载
        return new AdIntent(type, jsonObj);
    }

    private AdIntent(AdType type, JSONObject jsonObj){
        this.mAdType = type.value();
        //解析广告信息
        this.parseNativeJson(jsonObj);
    }

    private void parseNativeJson(JSONObject obj){
        try {
            parserAdList(obj);
        }catch (Exception e) {
            Logger.error(TAG, "parseNativeJson", e);
        }
    }

    private void parserAdList(JSONObject obj) throws JSONException {
        JSONArray adInfoArray = obj.optJSONArray(KEY_AD_LIST);
        if (null != adInfoArray) {
            int size = adInfoArray.length();
            // A present but empty array yields an empty list rather than null.
            mAdList = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                // If reading an element throws, the loop stops and parseNativeJson logs the error;
                // strings already added are kept.
                String s = adInfoArray.getString(i);
                if (null != s) {
                    mAdList.add(s);
                }
            }
        }
    }

    public static AdIntent deserialize(JSONObject json){
        try {
            if (null != json) {
                // optInt yields 0 when adType is missing, so such input becomes AD_NATIVE.
                return valueOfNative(AdType.valueOf(json.optInt(KEY_AD_Type)), json);
            }
        }catch (Exception e){
            Logger.error(TAG, "fromJson", e);
        }
        return new AdIntent();
    }

    public JSONObject toJson(){
        JSONObject json = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            if (null != mAdList) {
                int size = mAdList.size();
                for (int i = 0; i < size; i++) {
                    // Null or empty entries are skipped, so a deserialize and toJson round trip
                    // drops them.
                    if (!TextUtils.isEmpty(mAdList.get(i))) {
                        array.put(mAdList.get(i));
                    }
                }
            }
            // A null list still writes an empty array, so the output carries both keys.
            json.put(KEY_AD_Type, mAdType);
            json.put(KEY_AD_LIST, array);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

}
