/*
 * Asks a remote update endpoint whether a newer build of one plugin exists and parses the reply
 * into a download URL, version, checksum and force-stop flag. The request is a signed POST whose
 * query carries the host package name and version code, the plugin name and current version, the
 * SDK and joiner API versions, and a JSON clientInfo string built by PluginUpdaterClientInfo.
 * doUpdate runs the exchange through the inherited connect, and the overrides here supply request
 * building and response parsing to the base class.
 */
package com.miui.zeus.pm.manager;

import android.text.TextUtils;

import com.miui.zeus.log.Logger;
import com.miui.zeus.utils.GlobalHolder;
import com.miui.zeus.utils.device.DeviceInfo;
import com.miui.zeus.utils.http.BaseResponse;
import com.miui.zeus.utils.http.HttpRequest;
import com.miui.zeus.utils.http.RequestResult;
import com.miui.zeus.utils.http.SignedRequest;

import org.json.JSONException;
import org.json.JSONObject;

final class PluginUpdater extends SignedRequest<PluginUpdater.RemotePlugin> {
    private static final String TAG = "PluginUpdater";

    private PluginUpdaterInfo mPluginUpdaterInfo;

    private static final String KEY_API_LEVEL = "apiLevel";
    private static final String KEY_HOST_PACKAGE_NAME = "pn";
    private static final String KEY_HOST_PACKAGE_VERSION = "v";

    /**
     * Total attempts, not extra retries: the loop lets connect run at most twice.
     */
    private static final int MAX_RETRY_COUNT = 2;

    public PluginUpdater(PluginUpdaterInfo pluginUpdaterInfo) {
        super(pluginUpdaterInfo.getUpdateUrl());
        this.mPluginUpdaterInfo = pluginUpdaterInfo;
    }

    /**
     * Returns null when HttpRequest.create gives no request for the URL.
     */
    @Override
    protected HttpRequest buildHttpRequest() {
        HttpRequest request = HttpRequest.create(mUrl);
        if (request == null) {
            return null;
        }
        request.setMethod(HttpRequest.HttpMethod.POST);

        // The apiLevel value is always "1".
        request.addQueryParam(KEY_API_LEVEL, "1");
        request.addQueryParam(KEY_HOST_PACKAGE_NAME, mContext.getPackageName());
        // Version code is sent as decimal text, e.g. 305 becomes "305".
        request.addQueryParam(KEY_HOST_PACKAGE_VERSION, String.valueOf(DeviceInfo.getAppVersionCode(mContext)));

        // The current plugin version must already be set on the info object, because
        // addSdkAndPluginInfo calls toString on it.
        addSdkAndPluginInfo(request);
        addClientInfo(request);
        Logger.debug(getFullTag(), "HttpRequest: " + request.toString());

        return request;
    }

    @Override
    protected RemotePlugin parseHttpResponse(String responseStr) {
        return RemotePlugin.parse(responseStr);
    }

    @Override
    protected String getTagPrefix() {
        return TAG;
    }

    /**
     * Returns null when no info is held or when both attempts throw; any value connect returns,
     * whatever its status, ends the loop at once.
     */
    public RequestResult<RemotePlugin> doUpdate() {
        if (null == mPluginUpdaterInfo) {
            return null;
        }

        int retry = 0;
        // retry is compared before it is incremented, so values 0 and 1 pass and 2 stops the loop.
        while (retry++ < MAX_RETRY_COUNT) {
            try {
                return connect(GlobalHolder.getContext(), mPluginUpdaterInfo.getAppKey(), mPluginUpdaterInfo.getAppToken());
            } catch (Exception e) {
                Logger.error(getFullTag(), "doUpdate exception", e);
            }
        }
        return null;
    }

    /**
     * Each Version goes through toString, so all three must be non-null.
     */
    private void addSdkAndPluginInfo(HttpRequest request) {
        request.addQueryParam("pln", mPluginUpdaterInfo.getPluginName());
        request.addQueryParam("plv", mPluginUpdaterInfo.getCurrentPluginVersion().toString());
        request.addQueryParam("sv", mPluginUpdaterInfo.getSdkVersion().toString());
        request.addQueryParam("jav", mPluginUpdaterInfo.getSdkJoinerApiVersion().toString());
    }

    private void addClientInfo(HttpRequest request) {
        String clientInfo = new PluginUpdaterClientInfo(mContext, mPluginUpdaterInfo).clientInfo();
        request.addQueryParam("clientInfo", clientInfo);
    }

    /**
     * parse maps the JSON keys "url", "v", "md5" and "fs" onto these fields; hasContent needs both
     * a URL and a version.
     */
    public static class RemotePlugin extends BaseResponse {
        public String mPluginUrl;
        public String mVersion;
        public String mMd5;
        public boolean mForceStop;

        private RemotePlugin(String response) throws JSONException {
            super(response);
        }

        @Override
        public boolean hasContent() {
            return !TextUtils.isEmpty(mPluginUrl) && !TextUtils.isEmpty(mVersion);
        }

        @Override
        protected void parse(JSONObject rp) {
            mPluginUrl = rp.optString("url");
            // Falls back to null, which TextUtils.isEmpty treats as empty, so a missing version
            // makes hasContent false.
            mVersion = rp.optString("v", null);
            mMd5 = rp.optString("md5");
            // Only the integer 1 sets the flag; an absent key or any other value means false.
            mForceStop = rp.optInt("fs", 0) == 1;
        }

        /**
         * Returns null instead of throwing when construction fails, e.g. on malformed JSON.
         */
        public static RemotePlugin parse(String response) {
            RemotePlugin result = null;
            try {
                result = new RemotePlugin(response);
            } catch (Exception e) {
                Logger.error(TAG, "parse response exception, response: " + response, e);
            }
            return result;
        }
    }
}
