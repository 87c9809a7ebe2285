/*
 * Runs one signed HTTP call and turns its reply into a RequestResult. A subclass builds the
 * HttpRequest and parses the body text. connect stores the context, app key and token, adds a
 * random nonce query parameter, signs, and executes through an HttpClient. It then passes the
 * elapsed time to trackHttpConnection and checks the parsed reply, and any exception along the way
 * becomes an EXCEPTION failure. connect writes its inputs into instance fields, so concurrent
 * connects on one object share that state.
 */
package com.miui.zeus.utils.http;

import android.content.Context;
import android.text.TextUtils;

import com.miui.zeus.log.Logger;
import com.miui.zeus.utils.RandomUtils;
import com.miui.zeus.utils.file.IoUtils;
import com.miui.zeus.utils.sign.SignatureUtils;

import org.json.JSONObject;

/**
 * 签名网络请求封装, 自动处理日志和签名
 *
 * @param <T> 泛型参数，等于解析返回的结果，不一定包含结果数据
 */
public abstract class SignedRequest<T extends BaseResponse> {
    private static final String TAG = "SV";

    private static final String KEY_APP_KEY = "appKey";
    private static final String KEY_SIGN = "sign";

    protected final String mUrl;
    protected final long mTs;
    private String mAppKey;
    private String mAppToken;
    private JSONObject mExtraData;
    protected Context mContext;

    public SignedRequest(String url) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url can't be null");
        }
        mUrl = url;

        mTs = System.currentTimeMillis();
    }

    protected abstract HttpRequest buildHttpRequest();

    protected abstract T parseHttpResponse(String responseText);

    protected abstract String getTagPrefix();

    protected final RequestResult<T> connect(
            Context context,
            String appKey,
            String appToken) {
        return connect(context, appKey, appToken, null);
    }

    /**
     * Only this overload sets the extra data. The three-argument form passes null here, and the
     * HttpClient form leaves whatever an earlier call stored.
     */
    protected final RequestResult<T> connect(Context context, String appKey,
            String appToken, JSONObject extraData) {
        mExtraData = extraData;
        return connect(new HttpUrlClient(), context, appKey, appToken);
    }

    /**
     * If buildHttpRequest returns null, the nonce and the signing are skipped, and the toString
     * call in the debug log then throws, which ends as an EXCEPTION failure.
     */
    protected final RequestResult<T> connect(HttpClient httpClient,
            Context context, String appKey, String appToken) {
        try {
            mContext = context;
            mAppKey = appKey;
            mAppToken = appToken;
            HttpRequest httpRequest = buildHttpRequest();
            // The nonce is added before signing so that it is covered by the signature.
            httpRequest = addCommonRequest(httpRequest);
            sign(httpRequest);

            Logger.debug(getFullTag(), "HttpRequest: " + httpRequest.toString());
            long startTime = System.currentTimeMillis();
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            long endTime = System.currentTimeMillis();
            long time = endTime - startTime;
            trackHttpConnection(httpResponse, time);
            return parseHttpResponseInternal(httpResponse);
        } catch (Exception e) {
            Logger.error(getFullTag(), "request exception", e);
            return RequestResult.failure(ErrorType.EXCEPTION);
        }
    }

    /**
     * Hook that receives the client's response and the call's duration in milliseconds; it does
     * nothing unless overridden.
     */
    protected void trackHttpConnection(HttpResponse httpResponse, long time) {
    }

    private HttpRequest addCommonRequest(HttpRequest request) {
        if (request == null) {
            return null;
        }
        request.addQueryParam("nonce", nonce());
        return request;
    }

    private String nonce() {
        return RandomUtils.randomUuid();
    }

    protected final JSONObject getExtraData() {
        return mExtraData;
    }

    /**
     * The checks run in order and the first that fails decides the result: an empty body gives
     * NULL_RESPONSE, a null parse gives INVALID_RESPONSE, a parsed status other than 0 (say 3)
     * gives SERVER, and a reply without content gives NO_CONTENT.
     */
    private RequestResult<T> parseHttpResponseInternal(
            HttpResponse httpResponse) {
        String content = getServerResponse(httpResponse);
        if (TextUtils.isEmpty(content)) {
            Logger.warn(getFullTag(), "response null");
            return RequestResult.failure(ErrorType.NULL_RESPONSE);
        }
        T result = parseHttpResponse(content);
        if (result == null) {
            Logger.warn(getFullTag(), "response invalid");
            return RequestResult.failure(ErrorType.INVALID_RESPONSE);
        }
        if (!result.isSuccessful()) {
            Logger.warn(getFullTag(), "response error, message: "
                    + result.getErrorMessage());
            return RequestResult.failure(ErrorType.SERVER);
        }
        if (!result.hasContent()) {
            Logger.warn(getFullTag(), "response no content");
            return RequestResult.failure(ErrorType.NO_CONTENT);
        }
        return RequestResult.success(result);
    }

    private String getServerResponse(HttpResponse httpResponse) {
        if (httpResponse != null) {
            byte[] contentInByte = IoUtils.readBytes(httpResponse
                    .getContent());
            if (contentInByte != null) {
                // The bytes are decoded with the platform default charset.
                final String result = new String(contentInByte);
                Logger.debug(getFullTag(), String.format(
                        "HttpResponse: %s", result));
                return result;
            }
        }
        return null;
    }

    /**
     * Without both an app key and a token, the request is sent unsigned and without appKey.
     * Otherwise appKey is added before the signature is computed, so it is part of the signed
     * query, and the sign parameter is added last, outside its own input.
     */
    private void sign(HttpRequest request) {
        if (request == null) {
            Logger.warn(getFullTag(), "HttpRequest is null, skip sign");
            return;
        }
        if (TextUtils.isEmpty(mAppKey) || TextUtils.isEmpty(mAppToken)) {
            Logger.warn(getFullTag(), "No appKey or appToken, maybe need one");
            return;
        }
        request.addQueryParam(KEY_APP_KEY, mAppKey);
        request.addQueryParam(KEY_SIGN,
                SignatureUtils.getSign(request.getHost(),
                        request.getPath(), request.getQueryParams(),
                        mAppToken));

    }

    /**
     * For a prefix "Ad" the tag is "Ad@SV".
     */
    protected final String getFullTag() {
        return new StringBuilder().append(getTagPrefix()).append('@')
                .append(TAG).toString();
    }
}
