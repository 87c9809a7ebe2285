/*
 * Base for parsed server replies. The constructor reads a JSON object, takes "status" (default -1)
 * and "message", then hands the object to the subclass's parse. Success means status 0, so a reply
 * without a status reads as a failure.
 */
package com.miui.zeus.utils.http;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseResponse {
    private static final int DEFAULT_ERROR_STATUS = -1;
    private static final String KEY_ERROR_MESSAGE = "message";

    protected static final String KEY_STATUS = "status";
    private static final int STATUS_OK = 0;

    protected int status;
    private String errorMessage;

    protected BaseResponse(String responseText) throws JSONException {
        status = DEFAULT_ERROR_STATUS;
        final JSONObject jsonObject = new JSONObject(responseText);
        status = jsonObject.optInt(KEY_STATUS, DEFAULT_ERROR_STATUS);
        errorMessage = jsonObject.optString(KEY_ERROR_MESSAGE, null);
        // parse runs inside this constructor, before the subclass's own field initializers, so any
        // subclass field declared with an initializer overwrites what parse stored in it.
        parse(jsonObject);
    }

    protected abstract void parse(JSONObject jsonObject);

    public abstract boolean hasContent();

    public final boolean isSuccessful() {
        return status == STATUS_OK;
    }

    public final String getErrorMessage() {
        return errorMessage;
    }

    public final int getStatusCode() {
        return status;
    }
}
