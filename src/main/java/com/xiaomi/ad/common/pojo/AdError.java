/*
 * Lists ad-loading outcomes with fixed integer codes. 0 means success, 1 to 8 name specific
 * failures, and 1000 is the catch-all.
 */
package com.xiaomi.ad.common.pojo;

public enum AdError {

    STATUS_OK(0),

    ERROR_NO_AD(1),

    ERROR_NETWORK(2),

    ERROR_TIMEOUT(3),

    ERROR_INVALID_RESPONSE(4),

    ERROR_SERVER(5),

    ERROR_SDK_NOT_READY(6),
    ERROR_SPLASH_CONFIG_NOT_READY(7),
    ERROR_CREATE_VIEW(8),

    ERROR_UNKNOWN(1000);

    private int mValue;

    private AdError(int value) {
        mValue = value;
    }

    /**
     * Finds the constant for a code. Any value outside 0 to 8, including 1000 itself, returns
     * ERROR_UNKNOWN, so valueOf(e.value()) gives back e for every constant.
     */
    public static AdError valueOf(int value) {
        switch (value) {
            case 0:
                return STATUS_OK;
            case 1:
                return ERROR_NO_AD;
            case 2:
                return ERROR_NETWORK;
            case 3:
                return ERROR_TIMEOUT;
            case 4:
                return ERROR_INVALID_RESPONSE;
            case 5:
            	return ERROR_SERVER;
            case 6:
            	return ERROR_SDK_NOT_READY;
            case 7:
            	return ERROR_SPLASH_CONFIG_NOT_READY;
            case 8:
                return ERROR_CREATE_VIEW;
            default:
                return ERROR_UNKNOWN;
        }
    }

    public int value() {
        return mValue;
    }
}
