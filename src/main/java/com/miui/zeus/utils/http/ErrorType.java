package com.miui.zeus.utils.http;

/**
 * Why a request gave no usable result.
 */
public enum ErrorType {
    EXCEPTION(1),
    NULL_RESPONSE(2),
    INVALID_RESPONSE(3),
    SERVER(4),
    NO_CONTENT(5),
    TIMEOUT(6);

    private final int code;

    ErrorType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
