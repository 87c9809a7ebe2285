/*
 * Base for ad entities that reads the shared id and pass-back string from an ad's JSON body,
 * leaving both at their defaults when the body is null.
 */
package com.xiaomi.ad.entity.contract;

import com.miui.zeus.utils.StringUtils;

import org.json.JSONObject;

/**
 * AdInfoEntityBase
 * 广告实体基类，从JSON中解析通用的广告id与透传字段
 */
public abstract class AdInfoEntityBase implements IAdInfoEntity {
    private long id = 0;
    private String adPassBack;
    private static final String KEY_ID = "id";

    private static final String KEY_AD_PASSBACK = "ex";

    public AdInfoEntityBase(JSONObject body) {
        if (body != null) {
            // Gives 0 when the key is missing.
            id = body.optLong(KEY_ID);
            // A missing key gives an empty string, while a null body leaves the field null.
            adPassBack = body.optString(KEY_AD_PASSBACK);
        }
    }

    /**
     * Final so subclasses cannot change how the shared fields are exposed.
     */
    @Override
    public final long getId() {
        return id;
    }

    @Override
    public final String getAdPassBack(){
        return StringUtils.normalize(adPassBack);
    }
}
