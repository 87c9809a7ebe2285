/*
 * Names analytics channels, short payload keys and event names for tracking reports.
 */
package com.xiaomi.ad.tracking;

public class AnalyticsConstants {
    /**
     * Identifies the SDK package in reports.
     */
    public static final String SDK_PACKAGE = "sdk.union.mimo";
    /**
     * Three channels: monitoring, sampling analysis and ad feedback.
     */
    public static final String MONITOR_CHANNEL = "mimosdk_monitor";
    public static final String SAMPLING_CHANNEL = "mimosdk_samplinganalysis";
    public static final String FEEDBACK_CHANNEL = "mimosdk_adfeedback";
    /**
     * Keys are shortened to one or a few letters to keep payloads small.
     */
    public static final String KEY_PACKAGE_NAME = "pn";
    public static final String KEY_EXTRA = "ex";
    public static final String KEY_TIMESTAMP = "ts";
    public static final String KEY_ACTION = "action";
    public static final String KEY_PKG = "pkg";
    public static final String KEY_APP_ID = "appid";
    public static final String KEY_CONTEXT = "context";
    public static final String KEY_NETWORK = "n";
    public static final String KEY_ERROR = "e";
    public static final String KEY_EXT = "ext";
    public static final String KEY_VRT = "vrt";
    public static final String KEY_ACO = "aco";
    public static final String KEY_RCO = "rco";
    /**
     * Event names for the outcome of a download.
     */
    public static final String EVENT_DOWNLOAD_FAIL = "DOWNLOAD_FAIL";
    public static final String EVENT_DOWNLOAD_SUCCESS = "DOWNLOAD_SUCCESS";
    public static final String KEY_TIME = "t";
    public static final String KEY_EXCEPTION = "exception";
    public static final String KEY_MESSAGE = "msg";
    /**
     * Action values for ad fetch and activation events.
     */
    public static final String EVENT_FETCH_AD = "fetchAd";
    public static final String EVENT_ACTIVE = "active";
    public static final String KEY_VERSION = "version";
    public static final String KEY_MODULE = "module";

    /**
     * Ad type label for system ads.
     */
    public static final String AD_TYPE_SYSTEM = "SystemAd";

    /**
     * Short keys for system and external ad counts, success and exposure results, and monitor
     * data.
     */
    public static final String KEY_SYSTEM_AD = "sa";
    public static final String KEY_EXTERNAL_AD = "ea";
    public static final String KEY_SYSTEM_SUCCESS = "ss";
    public static final String KEY_EXPOSE_SUCCESS = "es";
    public static final String KEY_SYSTEM_MONITOR = "sm";
    public static final String KEY_EXTERNAL_MONITOR = "em";
    /**
     * Version code and name keys for the ad app and for mimo.
     */
    public static final String KEY_AD_VERSION_CODE = "avc";
    public static final String KEY_AD_VERSION_NAME = "avn";
    public static final String KEY_MIMO_VERSION_CODE = "mvc";
    public static final String KEY_MIMO_VERSION_NAME = "mvn";

    /**
     * Shares the value "msg" with KEY_MESSAGE, so both address the same payload key.
     */
    public static final String KEY_LOG_MESSAGE = "msg";
    public static final String KEY_TAG = "tag";
    /**
     * Shares the value "es" with KEY_EXPOSE_SUCCESS.
     */
    public static final String KEY_EXPOSE_EVENT = "es";

    /**
     * Keys for mimo ad data, SDK version, and H5 success and failure URL lists.
     */
    public static final String KEY_MIMO_ADV = "madv";
    public static final String KEY_SDK_VERSION = "sdkv";
    public static final String KEY_H5_SUCCESS_URLS = "h5SucUrls";
    public static final String KEY_H5_FAIL_URLS = "h5FailUrls";


}
