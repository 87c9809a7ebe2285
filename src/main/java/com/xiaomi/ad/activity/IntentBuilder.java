package com.xiaomi.ad.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.xiaomi.ad.common.MimoConstants;

/**
 * Builds the intent that starts a proxy activity. The position id, ad uuid and ad type travel in
 * the "data" bundle extra, which the proxy activity hands to the plugin's remote activity.
 */
public class IntentBuilder {
    private String mPositionId;
    private String mAdUuid;
    private String mAdType;
    private String mProxyActivity;

    public IntentBuilder setPositionId(String positionId) {
        mPositionId = positionId;
        return this;
    }

    public IntentBuilder setAdUuid(String adUuid) {
        mAdUuid = adUuid;
        return this;
    }

    public IntentBuilder setAdType(String adType) {
        mAdType = adType;
        return this;
    }

    /**
     * @param className full class name of the activity to start, in the context's package
     */
    public IntentBuilder setProxyActivity(String className) {
        mProxyActivity = className;
        return this;
    }

    public Intent build(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context, mProxyActivity);
        Bundle data = new Bundle();
        data.putString(MimoConstants.KEY_TAG_ID, mPositionId);
        data.putString(MimoConstants.KEY_AD_UUID, mAdUuid);
        data.putString(MimoConstants.KEY_ACTIVITY_VIEW_TYPE, mAdType);
        intent.putExtra(MimoConstants.KEY_DATA, data);
        // Started from a context that is no Activity, the activity needs a task of its own.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
